/*
 * Callback type whose subclasses receive a Location through getCurrentLocation.
 */
package com.valtarex.adapters;

import android.location.Location;

abstract public class LocationValue {

    public abstract void getCurrentLocation(Location location);


}
