/*
 * Flat record of one assigned member's category, grade, task, production and activity, with a
 * status enum.
 */
package com.valtarex.sync;

public class AssignedPeople {
    public Long ViewId;
    public Long CategoryId;
    public String Category;
    public Long GradeId;
    public String Grade;
    public Long TaskId;
    public String Operation;
    public Long ProductionId;
    public Long ActivityId;
    public Long MemberId;
    public String FullName;

    public enum PeopleStatus {
        Active(0),
        Idle(1),
        Leave(2),
        Transferred(3);
        private int intValue;

        PeopleStatus(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Returns the code, not the name, so Leave prints as "2"; name() still gives "Leave".
         */
        public String toString() {
            return String.valueOf(this.intValue);
        }
    }
}
