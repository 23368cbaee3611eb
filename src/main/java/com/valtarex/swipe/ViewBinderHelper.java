package com.valtarex.swipe;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which rows of a list are swiped open, keyed by the id the adapter gives each row,
 * so a row view built again (scrolling, redraw) comes back open or closed as the user left it.
 * saveStates/restoreStates carry the open ids across an activity restart.
 */
public class ViewBinderHelper {

    private static final String BUNDLE_KEY = "ViewBinderHelper_openIds";

    private final Set<String> openIds = new HashSet<>();
    /** Row views bound so far; weak, because adapters drop row views all the time. */
    private final Map<SwipeRevealLayout, String> layoutIds = new WeakHashMap<>();

    private final SwipeRevealLayout.OnStateChangeListener stateListener =
            new SwipeRevealLayout.OnStateChangeListener() {
                @Override
                public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
                    String id = layoutIds.get(layout);
                    if (id == null) return;
                    if (opened) {
                        openIds.add(id);
                    } else {
                        openIds.remove(id);
                    }
                }
            };

    /**
     * Ties layout to the row id and puts it in the remembered state without animation. A
     * layout bound before to another id is moved to this one, and an older view of the same
     * row stops reporting.
     */
    public void bind(SwipeRevealLayout layout, String id) {
        // Untie first so that setting the state below does not touch the old id.
        layout.setOnStateChangeListener(null);
        layoutIds.remove(layout);
        Iterator<Map.Entry<SwipeRevealLayout, String>> it = layoutIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SwipeRevealLayout, String> entry = it.next();
            if (entry.getValue().equals(id)) {
                entry.getKey().setOnStateChangeListener(null);
                it.remove();
            }
        }
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layoutIds.put(layout, id);
        layout.setOnStateChangeListener(stateListener);
    }

    public void saveStates(Bundle outState) {
        outState.putStringArray(BUNDLE_KEY, openIds.toArray(new String[0]));
    }

    public void restoreStates(Bundle inState) {
        if (inState == null) return;
        String[] ids = inState.getStringArray(BUNDLE_KEY);
        if (ids == null) return;
        openIds.clear();
        for (String id : ids) {
            openIds.add(id);
        }
    }
}
