/*
 * Shows an animated menu anchored to a punch button that offers single or multiple punch in/out.
 * After an access check, it starts the matching screen or shows an access toast.
 */
package com.valtarex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.PunchInOut;
import com.valtarex.people.PunchInOutMultiple;
import com.valtarex.people.R;

public class PunchInOutDialog {
    /**
     * Assigned near the end of create. The button handlers read it only when clicked, which
     * happens after the menu has been shown.
     */
    public MenuDialog menu;
    DatabaseHelper dbHelper;
    boolean init;

    OnHandleClickListener mClickListener;

    /**
     * The context must be an Activity because of the inflater cast, and btnPunch is the view the
     * menu is positioned against.
     */
    public void create(final Context context, View btnPunch) {
        dbHelper = new DatabaseHelper(context);

        View menuView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_punch_in_out_type, null);

        Button btnSingle = (Button) menuView.findViewById(R.id.btnSingle);
        btnSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice closes the menu first and then opens the single or multiple punch
                // screen, when the user has access to it.
                menu.dismiss();

                // When access is denied, a toast with the InvalidAccess text is shown and no
                // screen starts.
                if (!AppSecurity.hasPunchInOutAccess(dbHelper)) {
                    Utils.ShowToast(context, context.getString(R.string.InvalidAccess));
                    return;
                }
                Intent punchInOut = new Intent(context, PunchInOut.class);
                context.startActivity(punchInOut);
            }
        });

        Button btnMultiple = (Button) menuView.findViewById(R.id.btnMultiple);
        btnMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();

                if (!AppSecurity.hasPunchInOutMultipleAccess(dbHelper)) {
                    Utils.ShowToast(context, context.getString(R.string.InvalidAccess));
                    return;
                }
                Intent punchInOut = new Intent(context, PunchInOutMultiple.class);
                context.startActivity(punchInOut);
            }
        });

        // The menu layout takes the full width and wraps its height, and the margins set on the
        // dialog below inset it on both sides.
        menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu = new MenuDialog(context);
        menu.setLayout(menuView)
                .setBackgroundColor(context.getResources().getColor(R.color.gray))
                .setLocationByAttachedView(btnPunch)
                .setGravity(1)
                .setAnimationTranslationShow(0, 1000, -600f, 100f, -50f, 50f, 0f)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(0, 500, -50f, 800f)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(context.getResources().getColor(R.color.background_color_dimmed))
                .show();
    }
}
