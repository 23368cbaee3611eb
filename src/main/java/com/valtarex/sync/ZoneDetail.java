/*
 * Public-field record of a location zone, its ids, antenna row id and port number.
 */
package com.valtarex.sync;

public class ZoneDetail
{
	public String Location;
	public String LocationZone;
	public Integer PortNo;
	public Long LocationRowId;
	public Long LocationZoneId;
	public Long AntennaRowId;
	public Long LocationZoneRowId;
}
