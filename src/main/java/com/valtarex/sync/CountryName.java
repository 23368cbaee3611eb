/*
 * A country's row id and name.
 */
package com.valtarex.sync;

public class CountryName {
    public Long RowId;
    public String CountryName;
}
