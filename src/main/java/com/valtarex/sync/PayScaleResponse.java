/*
 * Returns pay scales under the field named projects, with a status code and message.
 */
package com.valtarex.sync;

import java.util.List;

public class PayScaleResponse {
    public int status;
    public String message;
    public List<PayScale> projects;
}
