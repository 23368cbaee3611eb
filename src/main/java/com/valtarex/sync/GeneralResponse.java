/*
 * A result holder of public, mutable fields for many kinds of reply; any field not assigned stays
 * null. Two non-static inner classes, ItemType and IDNumbering, describe the nested objects held
 * in itemTypes and Data.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings({"unused"})
public class GeneralResponse {
    public Production Production;
    public Long RowId;
    public ReaderData reader;
    public List<Reason> reasons;
    public List<TimeSlot> shifts;
    public List<Production> Productions;
    public Contractor subContractor;
    public List<AssetImage> imageList;
    // managers holds Foreman objects while Managers below holds Supervisor objects, so the two
    // names differ only in case but hold unrelated lists.
    public List<Foreman> managers;
    public List<Supervisor> supervisorList;
    public List<Supervisor> Managers;
    public List<Grade> grades;
    public List<Attribute> details;
    public List<Category> itemCategories;
    public List<ItemStatus> itemStatuses;
    public List<Employee> employees;
    public List<Member> items;
    public Item item;
    public List<NoteSubject> noteSubjects;
    public Boolean isAccessCard;
    public Boolean isAutoMemberID;
    public IDNumbering Data;
    public List<MemberSkill> skillList;
    public List<AssignedPerson> data;
    public List<ProjectContact> projectContacts;
    public List<ItemMovement> movements;
    public List<Task> tasks;
    public List<Attachment> attachments;
    public List<ReaderData> allFixedReaders;
    public List<Contractor> contractor;
    public List<AttendanceUpdateResponse> result;
    public ItemType itemTypes;
    public String nextId;
    public String nextNumber;
    public Production ItemInfo;
    public String message;
    // A boxed Integer, so an absent status is null, and unboxing it into an int throws
    // NullPointerException.
    public Integer status;
    public String ProductionId;
    public List<UoM> valueList;
    public List<AttributeValue> specificationValues;
    public List<Attribute> specification;
    public Integer pageSize;
    public List<Project> projects;
    public List<Project> ProjectTree;
    public String DateFormat;
    public String DateTimeFormat;
    public List<inv_Location> Location;


    // Non-static, so creating one in Java needs an enclosing GeneralResponse instance, as in
    // outer.new ItemType().
    public class ItemType {
        public String Company;
        public List<MemberCategory> ItemTypes;
    }

    public class IDNumbering {
        public Boolean IsAuto;
    }

}
