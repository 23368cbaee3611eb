/*
 * A site's id and name.
 */
package com.valtarex.sync;

public class Site {
    public Long id;
    public String name;
}
