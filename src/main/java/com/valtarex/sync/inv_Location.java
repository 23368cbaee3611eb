/*
 * Public-field location node: parent id, branch and map flags, coordinates and a mustering flag.
 */
package com.valtarex.sync;

import java.util.List;

public class inv_Location
{
	public Long rowId;
	public Long Id;
	public String Name;
	public Long Parentid;
	public Boolean isBranch;
	public Boolean assignedToMap;
	public List<Double> Coordinates;
	public Boolean IsMustering;
}
