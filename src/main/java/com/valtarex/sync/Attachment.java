/*
 * Describes an attached file: owning table and row, file name, extension, local flag, modified
 * date.
 */
package com.valtarex.sync;

public class Attachment {

    public Long rowId;

    public Long tableRowId;

    public String tableName;

    public String rowDescription;

    public String fileName;

    public String extension;

    public Boolean isLocal;

    public String modifiedDate;
}
