/*
 * Holds an asset's image as data, URL or Uri plus a sync flag; toString yields the raw ImageData.
 */
package com.valtarex.sync;

import android.net.Uri;

public class AssetImage {

    public long RowId;

    public String AssetId;

    public String ImageData;

    public String ImgUrl;

    public Uri ImageUri;

    public Boolean IsSync;

    @Override
    public String toString() {
        return ImageData;
    }
}
