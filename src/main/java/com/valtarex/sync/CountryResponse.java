/*
 * Status and message text with the list of countries.
 */
package com.valtarex.sync;

import java.util.List;

public class CountryResponse {

    public String status;

    public String message;

    public List<CountryName> CountryList;
}
