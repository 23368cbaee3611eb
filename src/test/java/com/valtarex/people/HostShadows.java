package com.valtarex.people;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host settings for the app under Robolectric (named in robolectric.properties): Robolectric's
 * own TabHost shadow keeps the tabs in a list of its own and leaves the TabWidget empty, so the
 * screens that style the TabWidget's children would stop in onCreate; these empty shadows put the
 * framework's TabHost back.
 */
public final class HostShadows {

    private HostShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
