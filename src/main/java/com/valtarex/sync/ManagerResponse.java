/*
 * A list of ManagerItem entries with total_count; ManagerItem is static, so it needs no outer
 * instance.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings("unused")
public class ManagerResponse {
    public Long total_count;
    public List<ManagerItem> Items;

    public static class ManagerItem {
        public String FullName;
        public String ItemId;
        public Long MemberRowId;
        public Long id;
        public String Image;
    }
}
