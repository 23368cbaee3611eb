/*
 * One sort level: the content to sort by, the order as text, and its position in Index.
 */
package com.valtarex.sync;

public class SortLevel {
    public String Content;
    public String Order;
    public int Index;
}
