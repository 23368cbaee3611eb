/*
 * Public-field bundle of update values: lists of item and meal row ids plus single ids, flags and
 * strings, every field a reference type so each can stay null.
 */
package com.valtarex.sync;

import java.util.List;

public class UpdateRequest
{
	
	public List<Long> ItemRowId;
	public List<String> MealRowId;
	public Boolean ForceUpdate;
	public String AllowedShiftIds;
	public Long TimeSlotId;
	public Long CostCodeId;
	public Long CurrentLocationRowId;
	public Long AssignedLocationRowId;
	public Boolean Exclude;
	public Long TaskId;
	public Long TitleId;
	public Long TradeId;
	public Long GradeId;
	public Long ContractId;
	public Long PayScaleId;
	public String MemberStatus;
	public String ManagerId;
	public Long ActivityId;
	public Long ProductionId;
	
}
