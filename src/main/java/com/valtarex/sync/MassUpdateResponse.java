/*
 * A message and status with per-row Validation results, each giving item, validation id and
 * message.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings("unused")
public class MassUpdateResponse {
    public List<Validation> result;
    public String message;
    public Integer status;

    public class Validation {
        public Long ItemRowId;
        public Long RowId;
        public Integer ValidationId;
        public String ValidationMessage;
        public String ItemId;

    }
}
