/*
 * Pairs a trade row id with a member row id.
 */
package com.valtarex.sync;

public class AssignMember {
    public Long TradeRowId;
    public Long MemberRowId;
}
