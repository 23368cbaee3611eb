/*
 * Describes a file picked for upload: its content Uri, file name, extension and last-modified
 * date.
 */
package com.valtarex.sync;

import android.net.Uri;

import java.util.Date;

public class NewAttachment {
    public Uri rowDescription;
    public String fileName;
    public String extension;
    public Date modifiedDate;
}
