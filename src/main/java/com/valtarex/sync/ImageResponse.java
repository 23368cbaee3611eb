/*
 * Reply holder for a message, a list of image strings and an int status that defaults to 0.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings("unused")
public class ImageResponse {
    public String message;
    public List<String> imageList;
    public int status;
}
