/*
 * Wraps a list of top-level Task objects under the field data.
 */
package com.valtarex.sync;

import java.util.List;

public class TasksResponse {
    public List<Task> data;
}
