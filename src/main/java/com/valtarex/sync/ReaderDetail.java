/*
 * A reader model with its antenna port count, input port, brand and reader type code.
 */
package com.valtarex.sync;

public class ReaderDetail {
    public Long RowId;
    public String Model;
    public Integer AntennaPorts;
    public Integer InputPort;
    public Long BrandRowId;
    public String BrandName;
    public Integer ReaderType;
}
