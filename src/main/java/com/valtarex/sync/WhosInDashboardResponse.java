/*
 * Shape of a dashboard reply: status and message wrap ResponseData, which holds present totals,
 * per-location chart counts split by entrance, and a member list with location, trade, shift and
 * occupancy details.
 */
package com.valtarex.sync;

import java.util.List;

public class WhosInDashboardResponse
{
	/**
	 * A primitive int, so it reads 0 when absent, unlike the boxed counts below, which stay null.
	 */
	public int status;
	public String message;
	public ResponseData Data;

	public class ResponseData
	{
		public Long TotalPresent;
		public Long TotalWithEntrance;
		public Long TotalWithoutEntrance;
		public List<ResponseDataChart> DataChart;
		public List<ResponseMember> DataList;
	}

	public class ResponseDataChart
	{
		public String LocationName;
		public Long LocationRowId;
		public Long WithEntrance;
		public Long WithoutEntrance;
		public Boolean ProductivityZone;
	}

	public class ResponseMember
	{
		public Long MemberRowId;
		public Long LocationRowId;	 
		public String FullName;
		public String FirstName;
		public String LastName;
		public String LocationName;
		public String CategoryName;
		public String TradeId;
		public String TradeName;
		public String OccupancyDateTime;
		public Long ShiftID;
		public String ShiftName;
		public String ItemID;
		public Boolean Status;
	}
}
