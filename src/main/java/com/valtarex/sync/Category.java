/*
 * Category name with its row id, held here as a String.
 */
package com.valtarex.sync;

public class Category {

    public String CategoryName;

    public String RowId;
}
