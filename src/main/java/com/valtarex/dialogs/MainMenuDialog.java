package com.valtarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Untitled dialog showing the given layout. It shows itself on construction, so the caller can
 * look up the layout's buttons right away and later close it with dismiss().
 */
public class MainMenuDialog extends Dialog {

    public MainMenuDialog(Context context, int layoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
        show();
    }
}
