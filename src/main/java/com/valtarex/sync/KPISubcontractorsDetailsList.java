/*
 * Wraps a list of member rows naming category, title, grade, pay scale and subcontractor, all held
 * as text.
 */
package com.valtarex.sync;

import java.util.List;

public class KPISubcontractorsDetailsList {

    public List<Member> data;


    public class Member {
        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String GradeName;
        public String PayscaleName;
        public String SubcontractorName;
    }
}
