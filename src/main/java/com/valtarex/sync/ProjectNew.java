/*
 * Groups static nested types that model a project hierarchy. A Project holds child Projects,
 * contacts, images, attachments and Productions, and each Production holds Tasks. Members describe
 * workforce people. Because the types are static, each can be created without an outer ProjectNew
 * instance. They overlap with the top-level Project, Production and Task classes but differ from
 * them in field names and types.
 */
package com.valtarex.sync;

import java.util.List;

public class ProjectNew {
    /**
     * A workforce member with name parts, category, grade, trade, assigned and current locations,
     * tag ids, images, and contractor and foreman links.
     */
    public static class Member {
        public Long ItemRowId;
        public Long MemberRowId;
        public String MemberId;
        public String FirstName;
        public String LastName;
        public String FullName;
        public String CategoryName;
        public String GradeName;
        public String AssignedLocationName;
        public Long AssignedLocationRowId;
        public Long GradeId;
        public Long CategoryId;
        public String MemberTradeName;
        public Long CurrentLocationRowId;
        public String CurrentLocationName;
        /**
         * TagIds and Images have no initializer, so they are null until assigned.
         */
        public List<String> TagIds;
        public List<String> Images;
        public String ProductivityStatus;
        public Long MemberTradeRowId;
        public Long HistoryTradeRowId;
        public Long TaskRowId;
        public Long ParentRowID;
        public Long SubContractorId;
        /**
         * FormanRowId and the ForemanRowId below are two separate fields, so code that reads one
         * will not see a value set in the other.
         */
        public Long FormanRowId;
        public String SubContractorName;
        public Long ForemanRowId;
        /**
         * This is a primitive boolean, so it defaults to false.
         */
        public boolean ExcludeTracking;
    }

    public static class Image {
        public String ImgUrl;
        public Long RowId;
    }

    /**
     * Project contact. ContactId is a String here, while the top-level ProjectContact uses a Long.
     */
    public static class Contact {
        public Long RowId;
        public Long ProjectId;
        public Long TitleId;
        public String ContactId;
        public String ContactName;
        public String TitleName;
        public Boolean ExcludeFromNotifications;
        public String Email;
        public String Mobile;
    }

    /**
     * An attachment linked to a row in a named table through TableName and TableRowId.
     */
    public static class Attachment {
        public Long RowId;
        public String RowDescription;
        public Long TableRowId;
        public String FileName;
        /**
         * FileExtention and Extension are separate fields, and nothing here keeps them in sync.
         */
        public String FileExtention;
        public String Extension;
        public String ModifiedDate;
        public String TableName;
    }

    /**
     * A task that carries copies of its parent project's and production's ids, names and location
     * ids alongside its own.
     */
    public static class Task {
        public Long RowId;
        public String RefId;
        public String ProjectId;
        public String ProjectName;
        public String ProjectRefId;
        public Long ProjectRowId;
        public String ProductionId;
        public String ProductionName;
        public String ProductionRefId;
        public String ProductionLocationRowId;
        public Long ProductionRowId;
        public String OrderId;
        public Long OrderType;
        /**
         * This field and PeopleWorkForceLocalCount further down differ only in letter case and are
         * distinct fields.
         */
        public Long PeopleWorkforceLocalCount;
        public String TaskId;
        public String TaskName;
        public String ProjectLocationRowId;
        public String StartDate;
        public String EndDate;
        public List<Long> WorkForceMemberIds;
        public Long CostCodeRowId;
        public Long LocationRowId;
        public Long ManagerRowId;
        public String UOMId;
        public Double TargetQty;
        public String TargetCost;
        public String TargetHours;
        public Integer TaskStatus;
        public String FinishedDate;
        public String PercentOfProduction;
        public Long PeopleWorkForceLocalCount;
        public Double PercentOfCompletion;
        public Long SubcontractorRowId;
        public String LastGeneratedDate;
        public List<Attachment> Attachments;
        public String ActualCost;
        public String ActualHours;
        public Double CapturedQty;
        public Long CSIRowId;
        public String ActualProductivity;
        public String DeviationCost;
        public String DeviationHour;
        public Long DaysRemaining;
        public String PlannedProductivity;
        public String DeviationProductivity;
        public String DeviationQuantity;
        /**
         * TaskEVM holds a list of EVM entries for this task.
         */
        public List<EVM> TaskEVM;
        public Long RowOrder;
    }

    /**
     * A production inside a project. It has Integer schedule fields, cost code and unit ids,
     * attachments, progress and deviation figures, and its Tasks.
     */
    public static class Production {
        public Long RowId;
        public String RefId;
        public Long LocationId;
        public Long OrderId;
        public Long ProjectId;
        public Long OrderType;
        public String ProductionId;
        public String ProductionName;
        public Integer ProductionStatus;
        public String StartDate;
        public String EndDate;
        public String LastGeneratedDate;
        public Long CostCodeRowId;
        public Long UoMId;
        public Integer week_no;
        public Integer hour_day;
        public Long SupervisorId;
        public Integer day_no;
        /**
         * EVM here is a nullable Boolean flag, not a list of EVM entries.
         */
        public Boolean EVM;
        public Boolean UseWP;
        public Integer manpower_day;
        public Long CostCode;
        public List<Attachment> Attachments;
        public String Hours;
        public Double TargetQty;
        public String TargetCost;
        public Long ContractorId;
        public String FinishedDate;
        /**
         * AllowedShifts is a Long here, while the top-level Production keeps it as a String.
         */
        public Long AllowedShifts;
        public Double PercentOfProject;
        public Double PercentOfCompletion;
        public String ActualCost;
        public String ActualHours;
        public Double CapturedQty;
        public Long CSIRowId;
        public String ActualProductivity;
        public String DeviationCost;
        public String DeviationHour;
        public Long DaysRemaining;
        public String PlannedProductivity;
        public String DeviationProductivity;
        public List<Task> Tasks;
        public String DeviationQty;
        public Long RowOrder;
    }

    /**
     * A project with nested Children, contacts, images, attachments and Productions. Unlike in the
     * top-level Project, these lists have no initializer and start as null.
     */
    public static class Project {
        public Long RowId;
        public Long ManagerRowId;
        public String ProjectId;
        public String ProjectName;
        public List<Project> Children;
        public List<Contact> Contacts;
        public List<Image> Images;
        public List<Attachment> Attachments;
        public Long BaseProjectCodeRowId;
        public String StartDate;
        public String EndDate;
        public Integer ProjectStatus;
        /**
         * TargetHours and TargetCosts are Strings here but Doubles in the top-level Project.
         */
        public String TargetHours;
        public String TargetCosts;
        public Long LocationRowId;
        public String FinishedDate;
        public Double PercentOfCompletion;
        public Double PercentOfParent;
        public String LastGeneratedDate;
        public Long ParentProjectRowId;
        public String ActualHours;
        public String ActualCost;
        public String RefId;
        public List<Production> Productions;
    }
}
