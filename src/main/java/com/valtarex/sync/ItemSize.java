/*
 * A three-field holder: size text, a boxed Integer state and an ItemId.
 */
package com.valtarex.sync;

public class ItemSize {
    public String size;
    public Integer state;
    public String ItemId;
}
