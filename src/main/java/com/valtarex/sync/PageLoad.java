/*
 * Bundles the lookup lists a screen needs at load time, such as categories, grades, employees,
 * managers, contractors, reasons, note subjects, item statuses and time slots. It also carries the
 * next number, two feature flags, status, message and page size.
 */
package com.valtarex.sync;

import java.util.List;

public class PageLoad {
    public List<Category> itemCategories;
    public List<Grade> grades;
    public List<Employee> employees;
    public List<Supervisor> managers;
    public List<Contractor> contractor;
    public List<Reason> reasons;
    public List<NoteSubject> noteSubjects;
    public List<ItemStatus> itemStatuses;
    public List<TimeSlot> timeSlot;
    public String nextNumber;
    public Boolean isAccessCard;
    public Boolean isAutoMemberID;
    public String message;
    public Integer status;
    public Integer pageSize;
}
