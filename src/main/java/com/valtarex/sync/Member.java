/*
 * Room entity storing one record per row, keyed by the non-null Long RowId. It carries identity,
 * location, grade and status columns, plus a nested MemberStatus enum with numeric codes.
 */
package com.valtarex.sync;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess"})
@Entity
public class Member {
    @PrimaryKey
    @NonNull
    public Long RowId;
    public String ItemId;
    public String FirstName;
    public String LastName;
    public String Location;
    // Declares 0 as this column's SQLite default in the generated table schema.
    @ColumnInfo(defaultValue = "0")
    public Integer ViewStatus;
    public Long ItemTypeRowId;
    public Long MemberRowId;
    public Long VendorId;
    public String ItemUPC;
    public String ItemABCCode;
    public String ItemDescription;
    public String RowDescription;
    public String ItemTag;
    // Item_RowId, MemberRowId and RowId are separate columns despite their similar names.
    public Long Item_RowId;
    public String ItemEPC;
    public String ItemWeight;
    public String TagWeight;
    public Long StockingTypeId;
    public String ItemTypeName;
    public Long UOMTypeId;
    public Long CompanyStructureId;
    public Long LocationRowId;
    public Long CurrentLocationRowId;
    public Long PersonEmployeeRowId;
    public Long GradeRowId;
    public String GradeName;
    public String CurrentLocation;
    public String LocationName;
    public Long ItemCategoryId;
    public Long AssemblyPointLocationRowId;
    // Nested enums are implicitly static; each constant keeps an int code, from Absent at 0
    // through Search at 3.
    public enum MemberStatus {
        Absent(0),
        Present(1),
        Missing(2),
        Search(3);
        private int intValue;

        MemberStatus(int value) {
            intValue = value;
        }

        /**
         * Returns the code as text, so Missing prints as "2", while name() still gives "Missing".
         */
        @NonNull
        @Override
        public String toString() {
            return String.valueOf(intValue);
        }

    }

    public Date ActionDate;
    public Date ModifiedDate;
    public String AccessCardId;
    public Long AlertRowId;
    public Long ViewId;
    public String ImageSource;
    public Boolean IsFacilityOut;
    public Boolean IsMustering;
    // This is an Integer here, whereas Item.ItemStatusId is a Long.
    public Integer ItemStatusId;

}
