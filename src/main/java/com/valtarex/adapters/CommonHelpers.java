/*
 * Static UI helpers: a large toast centred on the screen, a span-styled string, and a lookup from
 * a colour name to an app colour resource that falls back to white.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class CommonHelpers {

    public static void ShowToast(Context ctx, String title) {

        TextView tv = new TextView(ctx);
        tv.setText(title);
        // The text is 30sp and white on the system toast frame drawable, centred vertically and
        // shown for the short duration.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(android.R.drawable.toast_frame);
        Toast t = new Toast(ctx);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.setDuration(Toast.LENGTH_SHORT);
        t.setView(tv);
        t.show();
    }

    public static SpannableString ResizeText(String title) {
        SpannableString text = new SpannableString(title);
        // Both spans cover the whole string, doubling its size and setting a fixed colour; an
        // empty title gets zero-length spans.
        text.setSpan(new RelativeSizeSpan(2f), 0, text.length(), 0);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#3300CC")), 0, text.length(), 0);
        return text;
    }

    public static int getcolor(Context context, String color) {
        int colorInt = 0;
        if (color == null) {
            color = "white";
        }
        // Turns the name into a resource key, e.g. "Light Blue" becomes "lightblue"; null is
        // treated as "white".
        color = color.toLowerCase().replace(" ", "");
        int resID = context.getResources().getIdentifier(color, "color", context.getPackageName());
        if (resID != 0) {
            // The resource's string value is parsed, so it must be in a format Color.parseColor
            // accepts, or an IllegalArgumentException is thrown; an unknown name yields white.
            String sColor = context.getString(resID);
            colorInt = Color.parseColor(sColor);
        } else {
            colorInt = Color.parseColor("#ffffff");
        }
        return colorInt;
    }

}
