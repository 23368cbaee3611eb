/*
 * One skill or training record for an item: level, duration in days and hours, Date start and end,
 * location, attachment and notes.
 */
package com.valtarex.sync;

import java.util.Date;

public class MemberSkill {
    public Long RowId;
    public Long ItemRowId;
    public Long SkillLevelRowId;
    public String SkillLevelName;
    public Long Days;
    public Long Hours;
    public Date StartDate;
    public Date EndDate;
    public String TrainingTitle;
    public Long LocationRowId;
    public String LocationName;
    public Long AttachmentRowId;
    public String Notes;

}
