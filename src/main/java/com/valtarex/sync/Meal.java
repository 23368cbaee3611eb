/*
 * One meal definition with an active flag and a date range held as text.
 */
package com.valtarex.sync;

public class Meal {
    public Long RowId;
    public String MealID;
    public String MealName;
    public Boolean IsActive;
    public String DateFrom;
    public String DateTo;
}
