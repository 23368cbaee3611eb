package com.valtarex.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Message, confirmation and "please wait" dialog with a title, a content text and up to two
 * buttons. The views are built in code and carry fixed ids: title android.R.id.title, content
 * android.R.id.message, confirm android.R.id.button1, cancel android.R.id.button2 and the
 * PROGRESS_TYPE spinner android.R.id.progress.
 * The setters return the dialog so that calls can be chained and ended with show().
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    /**
     * Called when the confirm or cancel button is pressed, with the dialog that holds it.
     */
    public interface OnSweetClickListener {
        void onClick(CustomAlertDialog sweetAlertDialog);
    }

    private final TextView mTitleView;
    private final TextView mContentView;
    private final Button mConfirmButton;
    private final Button mCancelButton;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;

    public CustomAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public CustomAlertDialog(Context context, int alertType) {
        super(context);
        // Without this the window decor adds its own title view, which also has android.R.id.title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        int pad = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setMinimumWidth(dp(280));

        if (alertType == PROGRESS_TYPE) {
            ProgressBar progress = new ProgressBar(context);
            progress.setId(android.R.id.progress);
            progress.setIndeterminate(true);
            root.addView(progress, wrap(0));
        }

        mTitleView = new TextView(context);
        mTitleView.setId(android.R.id.title);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setVisibility(View.GONE);
        root.addView(mTitleView, wrap(dp(8)));

        mContentView = new TextView(context);
        mContentView.setId(android.R.id.message);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mContentView.setVisibility(View.GONE);
        root.addView(mContentView, wrap(dp(8)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        root.addView(buttons, wrap(dp(16)));

        mCancelButton = new Button(context);
        mCancelButton.setId(android.R.id.button2);
        mCancelButton.setText("Cancel");
        mCancelButton.setOnClickListener(this);
        mCancelButton.setVisibility(View.GONE);
        buttons.addView(mCancelButton);

        mConfirmButton = new Button(context);
        mConfirmButton.setId(android.R.id.button1);
        mConfirmButton.setText("OK");
        mConfirmButton.setOnClickListener(this);
        // A wait dialog is closed by the code that showed it, not by the user.
        mConfirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        buttons.addView(mConfirmButton);

        setContentView(root);
    }

    /**
     * A null or empty text hides the title.
     */
    public CustomAlertDialog setTitleText(String text) {
        mTitleView.setText(text);
        mTitleView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * A null or empty text hides the content line.
     */
    public CustomAlertDialog setContentText(String text) {
        mContentView.setText(text);
        mContentView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * The cancel button is hidden until this is called with true.
     */
    public CustomAlertDialog showCancelButton(boolean show) {
        mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public CustomAlertDialog setConfirmText(String text) {
        mConfirmButton.setText(text);
        return this;
    }

    public CustomAlertDialog setCancelText(String text) {
        mCancelButton.setText(text);
        return this;
    }

    public CustomAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public CustomAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * Closes the dialog at once; the window plays the dialog exit animation as it goes, so it is
     * safe to finish the activity right after this call.
     */
    public void dismissWithAnimation() {
        getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        dismiss();
    }

    /**
     * Without a listener, confirm closes the dialog and cancel cancels it (which runs any
     * OnCancelListener).
     */
    @Override
    public void onClick(View v) {
        if (v == mConfirmButton) {
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        } else if (v == mCancelButton) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(this);
            } else {
                cancel();
            }
        }
    }

    private LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
