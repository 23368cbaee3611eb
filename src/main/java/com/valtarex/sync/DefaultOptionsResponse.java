/*
 * Status and message with a projects list typed as PayScale.
 */
package com.valtarex.sync;

import java.util.List;

public class DefaultOptionsResponse {

    public Integer status;

    public String message;

    public List<PayScale> projects;
}
