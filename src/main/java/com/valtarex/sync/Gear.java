/*
 * An id-value pair with system-setting and manager flags.
 */
package com.valtarex.sync;

public class Gear {
    public String Id;
    public String Value;
    public Boolean IsSystemSetting;
    public Boolean IsManager;
}
