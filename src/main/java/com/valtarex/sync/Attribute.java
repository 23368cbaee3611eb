/*
 * A named, typed specification with its allowed values and the chosen value's row id.
 */
package com.valtarex.sync;

import java.util.List;

public class Attribute {
    public Long RowId;
    public String SpecificationName;
    public String SpecificationType;
    public Long SelectedValueRowId;
    public List<AttributeValue> SpecificationValues;
}
