/*
 * Wraps a list of top-level Production objects under the field Productions.
 */
package com.valtarex.sync;

import java.util.List;

public class ProductionsResponse {
    public List<Production> Productions;
}
