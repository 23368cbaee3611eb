/*
 * Wraps a list of Meal with a message and a boxed status.
 */
package com.valtarex.sync;

import java.util.List;

public class MealResponse {
    public List<Meal> Data;
    public String message;
    public Integer status;

}
