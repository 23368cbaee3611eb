/*
 * Wraps a status code and message around a list of TypeStatus entries.
 */
package com.valtarex.sync;

import java.util.List;

public class StatusResponse {
    public Integer status;
    public String message;
    public List<TypeStatus> data;
}
