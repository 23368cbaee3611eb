/*
 * Like Attribute, with the captured SpecificationValue text added alongside the selected value row
 * id.
 */
package com.valtarex.sync;

import java.util.List;

public class CapturedAttribute {
    public Long RowId;

    public String SpecificationName;

    public String SpecificationType;

    public String SpecificationValue;

    public Long SelectedValueRowId;

    public List<AttributeValue> SpecificationValues;
}
