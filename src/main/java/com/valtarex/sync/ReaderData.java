/*
 * Configuration of a reader device: network addresses, serial number, credentials and operating
 * mode, plus its model details and lists of antennas and port zones.
 */
package com.valtarex.sync;

import java.util.List;

public class ReaderData {
    public Long RowId;
    public String RowDescription;
    public String WiFiMacAddress;
    public String SerialNo;
    public String IP;
    public String MacAddress;
    public String Password;
    public String DeviceAccessID;
    public String AccessCode;
    public String IpV6;
    public Boolean IsPortal;
    public Integer Port;
    public String PowerValued;
    public String Description;
    public String Brand;
    public String OperatingMode;
    public String DeviceUID;
    public Long FixedReaderId;
    public String FixedReaderName;
    public Long ModelRowId;
    /**
     * ModelDTO holds the model as a ReaderDetail object, next to the plain ModelRowId id.
     */
    public ReaderDetail ModelDTO;
    public List<AntennaDetail> AntennaDTOs;
    public List<ZoneDetail> PortZone;
}
