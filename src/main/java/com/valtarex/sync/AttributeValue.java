/*
 * One allowed value of a specification, with its row id.
 */
package com.valtarex.sync;

public class AttributeValue {
    public Long RowId;
    public String SpecificationValue;
}
