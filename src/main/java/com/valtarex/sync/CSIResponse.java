/*
 * Message and status text with a list of CSIProduction entries.
 */
package com.valtarex.sync;

import java.util.List;

public class CSIResponse {

    public String message;

    public String status;

    public List<CSIProduction> Data;
}
