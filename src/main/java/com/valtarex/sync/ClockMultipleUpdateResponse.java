/*
 * Overall status and message plus per-member results, each with its own status, message and token.
 */
package com.valtarex.sync;

import java.util.List;

public class ClockMultipleUpdateResponse {

    public String message;
    public Integer status;

    public List<UpdatedMember> list;

    public class UpdatedMember {

        public String tagId;

        public Long itemRowId;

        public Integer status;

        public String message;

        public String token;

    }
}
