/*
 * Apache HttpPost, keeping its request-body support but reporting PATCH as its method instead of
 * POST.
 */
package com.valtarex.sync;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {

    public HttpPatch(String url) {
        super(url);
    }

    @Override
    public String getMethod() {
        return METHOD_PATCH;
    }

    public static final String METHOD_PATCH = "PATCH";
}
