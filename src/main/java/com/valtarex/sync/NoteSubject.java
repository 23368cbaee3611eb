/*
 * Pairs a note subject's display name with its row id, both as strings.
 */
package com.valtarex.sync;

public class NoteSubject {
    public String subjectName;
    public String rowId;
}
