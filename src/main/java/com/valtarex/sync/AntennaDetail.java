/*
 * Describes one antenna of a fixed reader, with its number and dBm as text.
 */
package com.valtarex.sync;

public class AntennaDetail {
    public Long RowId;
    public String FixedReaderId;
    public Long AntennaId;
    public String AntennaName;
    public Long AntennaNo;
    public String dBm;
}
