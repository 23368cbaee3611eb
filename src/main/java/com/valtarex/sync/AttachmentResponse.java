/*
 * Status and message with a list of ProjectNew.Attachment, not the sibling Attachment type.
 */
package com.valtarex.sync;

import java.util.List;

public class AttachmentResponse {
    public String message;
    public Integer status;
    public List<ProjectNew.Attachment> AttachmentList;
}
