/*
 * Static Android helpers used across the app: custom toasts and text spans, soft keyboard control,
 * view layout and bitmap capture, cache and gallery file work, and many date and time conversions.
 * Most date methods read the user's date pattern from DatabaseHelper settings on each call and
 * build a new SimpleDateFormat in Locale.ENGLISH. They pin UTC except where a comment says
 * otherwise. Server timestamps are normalized to the 23-character "yyyy-MM-dd'T'HH:mm:ss.SSS" form
 * before parsing. The mutable state shared between calls is the static Canvas used by
 * createBitmapFromView, which is locked while in use, and the server Date header that SetDateTime
 * reads from sharedRespository. Methods that cast their Context to Activity must be given an
 * Activity.
 */
package com.valtarex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.fileSelector.FileUtils;
import com.valtarex.sync.SortLevel;
import com.valtarex.sync.sharedRespository;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Computed once at class load from the system display metrics rather than from any Activity's
     * configuration; dp2Px is the only reader.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    /**
     * One Canvas is reused for every view capture. setBitmap changes its target, so all use
     * happens inside a synchronized block on this object.
     */
    private static final Canvas sCanvas = new Canvas();

    /**
     * Returns the versionName of the app's own package. On NameNotFoundException the trace is
     * printed and the empty string is returned.
     */
    public static String getVersionInfo(Context context) {
        String version = "";
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * The toast uses a custom view: 30sp white text on the platform toast frame, centred
     * vertically, shown for LENGTH_SHORT.
     */
    public static void ShowToast(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(android.R.drawable.toast_frame);
        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(tv);
        toast.show();
    }

    /**
     * Shows the same toast as the overload above and schedules a cancel after delay milliseconds.
     * The duration is still LENGTH_SHORT, so delay can only end the toast sooner, never keep it
     * longer.
     */
    public static void ShowToast(Context context, String text, final int delay) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(android.R.drawable.toast_frame);
        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(tv);
        toast.show();

        // new Handler() binds to the calling thread's Looper, so this overload must be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, delay);
    }

    /**
     * Doubles the size of the whole message and colours all of it. An empty message gets spans
     * over the range 0..0.
     */
    public static SpannableString ResizeText(String message) {
        SpannableString spanString = new SpannableString(message);
        spanString.setSpan(new RelativeSizeSpan(2f), 0, spanString.length(), 0);
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#3300CC")), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Any failure falls to defValue: the hidden method being absent, access being refused, or
     * invoke returning null, because toString on null throws and that exception is caught.
     */
    public static String getHostName(String defValue) {
        // Reads the "net.hostname" system property through the hidden Build.getString
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            return getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Any exception, including a missing WifiManager or a null connection info, gives the empty
     * string instead of a failure.
     */
    @SuppressLint("NewApi")
    public static String getMACAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            return wInfo.getMacAddress();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The context must be an Activity, or the cast throws. The keyboard is hidden only when some
     * view has focus, because the focused view's window token is passed on.
     */
    public static void hideSoftKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity
                    .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Uses the given view's window token with flags 0, so it does not depend on which view has
     * focus and works for any Context that supplies the input method service.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
     * showing can hide it.
     */
    public static void showSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The view is focused first because showSoftInput targets the view that is receiving input.
     */
    public static void showSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Equality test used by group. It is only ever called with an element and the first member of
     * an existing group.
     */
    public static interface GroupFunction<E> {
        boolean sameGroup(E elem1, E elem2);
    }

    /**
     * Groups elements in encounter order. Each element joins the first group whose first member
     * matches it; otherwise it starts a new group. With parity as the test, [1,2,3,4] gives
     * [[1,3],[2,4]]. Groups are created with one element, so nl.get(0) never fails. An empty list
     * gives an empty result.
     */
    public static <E> List<List<E>> group(List<E> list, GroupFunction<E> func) {
        List<List<E>> newList = new ArrayList<List<E>>();
        for (E elem : list) {
            boolean matched = false;
            for (List<E> nl : newList) {
                if (func.sameGroup(elem, nl.get(0))) {
                    nl.add(elem);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                List<E> nl = new ArrayList<E>();
                nl.add(elem);
                newList.add(nl);
            }
        }
        return newList;
    }

    /**
     * Multiplies each pixel's alpha by opacity/255 using DST_IN. A mutable input is changed in
     * place and returned. An immutable one is first copied to ARGB_8888.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap mutableBitmap = bitmap.isMutable() ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the low 8 bits count. Opacity 128 gives colour 0x80000000, and a fully opaque pixel
        // ends near alpha 128. An opacity of 300 acts like 44.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, android.graphics.PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Flows views into rows. viewParentRow is cleared and made vertical, and a new horizontal row
     * starts once the running width reaches the display width minus 20 px. The context must be an
     * Activity because the display is read through its WindowManager.
     */
    public static void adjustViews(
            LinearLayout viewParentRow,
            View[] viewsToAdd,
            Context context) {
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        viewParentRow.removeAllViews();

        // The running total below adds only measured view widths. The 10 px left and right margins
        // of each wrapper are not counted.
        int deviceWidth = display.getWidth() - 20;
        int itemWidthTemp = 0;
        viewParentRow.setOrientation(LinearLayout.VERTICAL);

        LinearLayout viewParentRowNew = new LinearLayout(context);
        viewParentRowNew.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewParentRowNew.setGravity(Gravity.LEFT);
        viewParentRowNew.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < viewsToAdd.length; i++) {
            LinearLayout childLayout = new LinearLayout(context);
            childLayout.setOrientation(LinearLayout.HORIZONTAL);
            childLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            childLayout.setLayoutParams(new android.widget.AbsListView
                    .LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // measure(0, 0) passes the UNSPECIFIED spec, so the view reports its preferred size.
            // Without this call getMeasuredWidth would still be 0.
            viewsToAdd[i].measure(0, 0); // must call measure!
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    viewsToAdd[i].getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            childLayout.addView(viewsToAdd[i], params);

            // The wrapper is measured so that its width, including the child's margins, is known
            // if it has to open a new row.
            childLayout.measure(0, 0);
            itemWidthTemp = itemWidthTemp + viewsToAdd[i].getMeasuredWidth();
            // Example with deviceWidth 700 and three views 300 px wide: the totals are 300, 600,
            // then 900. The third view closes the row holding the first two and opens a new row,
            // and the total restarts at the wrapper width 320.
            if (itemWidthTemp >= deviceWidth) {
                viewParentRow.addView(viewParentRowNew);
                viewParentRowNew = new LinearLayout(context);
                viewParentRowNew.setLayoutParams(
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                viewParentRowNew.setOrientation(LinearLayout.HORIZONTAL);
                viewParentRowNew.setGravity(Gravity.LEFT);
                viewParentRowNew.addView(childLayout, new LayoutParams(
                        childLayout.getMeasuredWidth(), childLayout.getMeasuredHeight()));
                itemWidthTemp = childLayout.getMeasuredWidth();

            } else {
                viewParentRowNew.addView(childLayout);
            }
        }
        // Adds the last row, which has not been flushed yet. With an empty array this adds a
        // single empty row.
        viewParentRow.addView(viewParentRowNew);
    }

    /**
     * Doubles the first character of the button text. The text must be non-empty, because setSpan
     * over 0..1 throws IndexOutOfBoundsException otherwise.
     */
    public static void SpanButton(Button control) {
        SpannableString spanString = new SpannableString(control.getText());
        spanString.setSpan(new RelativeSizeSpan(2f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        control.setText(spanString);
    }

    /**
     * Doubles the single character at start, so start must lie in 0..length-1 of the current text.
     */
    public static void SpanButton(Button control, int start) {
        SpannableString spanString = new SpannableString(control.getText());
        spanString.setSpan(new RelativeSizeSpan(2f), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        control.setText(spanString);
    }

    /**
     * TextView form of the first-character enlargement. The same non-empty precondition applies.
     */
    public static void SpanTextView(TextView control) {
        SpannableString spanString = new SpannableString(control.getText());
        spanString.setSpan(new RelativeSizeSpan(2f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        control.setText(spanString);
    }

    /**
     * Doubles length characters from start. start + length must not exceed value.length().
     */
    public static SpannableString SpanString(String value, int start, int length) {
        SpannableString spanString = new SpannableString(value);
        spanString.setSpan(new RelativeSizeSpan(2f), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * The view's current LayoutParams must be LinearLayout.LayoutParams, or the cast throws.
     * Setting them again makes the view request a new layout with the new weight.
     */
    public static void SetWeight(Button control, float weightVal) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) control
                .getLayoutParams();
        layoutParams.weight = weightVal;
        control.setLayoutParams(layoutParams);
    }

    /**
     * Same weight update for a TextView. The parent must be a LinearLayout so that the cast holds.
     */
    public static void SetWeight(TextView control, float weightVal) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) control
                .getLayoutParams();
        layoutParams.weight = weightVal;
        control.setLayoutParams(layoutParams);
    }

    /**
     * Same weight update for a nested LinearLayout. It is its parent's params type that must be
     * LinearLayout.LayoutParams.
     */
    public static void SetWeight(LinearLayout layout, float weightVal) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout
                .getLayoutParams();
        layoutParams.weight = weightVal;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Rounds to the nearest pixel: density 2.75 and 10 dp give 27.5, which rounds to 28.
     */
    public static int dp2Px(int dp) {
        return Math.round(DENSITY * dp);
    }

    /**
     * An ImageView holding a BitmapDrawable returns that drawable's bitmap without drawing
     * anything. Any other view is drawn at its current laid-out size, so it must already have a
     * non-zero width and height, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap createBitmapFromView(View v) {
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
        }
        v.clearFocus();
        Bitmap bitmap = createBitmapSafely(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888, 1);
        if (bitmap != null) {
            // The shared canvas is locked for the whole attach, draw and detach sequence.
            // setBitmap(null) stops the canvas from keeping a reference to the result.
            synchronized (sCanvas) {
                Canvas c = sCanvas;
                c.setBitmap(bitmap);
                v.draw(c);
                c.setBitmap(null);
            }
        }
        return bitmap;
    }

    /**
     * Only OutOfMemoryError is retried. It requests a GC and tries again up to retryCount more
     * times, then returns null. retryCount 1 means at most two attempts. Other errors, such as a
     * zero size, propagate to the caller.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

    /**
     * The context must be an Activity. An ExplosionField is attached to its window and the effect
     * runs on the view.
     */
    public static void explode(Context context, View view) {
        final ExplosionField field = ExplosionField.attach2Window((Activity) context);
        field.explode(view);
    }

    /**
     * The current window attributes are copied before show(), given MATCH_PARENT in both
     * directions, and written back once the dialog is showing.
     */
    public static void showFullScreen(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Deletes the app cache directory recursively, the directory included. Exceptions and the
     * boolean result are both ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, so later entries stay. Null or
     * a path that does not exist returns false. A directory is deleted only after all of its
     * children succeed.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * Returns two ascending levels: first on moduleName, then on the literal column "SELECT".
     */
    public static List<SortLevel> initSort(String moduleName) {
        List<SortLevel> sortList = new ArrayList<>();
        SortLevel sortLevel = new SortLevel();
        sortLevel.Content = moduleName;
        sortLevel.Order = CODES.SORT_ASCENDING;
        sortList.add(sortLevel);
        sortLevel = new SortLevel();
        sortLevel.Content = "SELECT";
        sortLevel.Order = CODES.SORT_ASCENDING;
        sortList.add(sortLevel);
        return sortList;
    }

    /**
     * Returns filterCount empty strings, one slot per filter. Zero or a negative count gives an
     * empty list.
     */
    public static List<String> initFilter(int filterCount) {

        List<String> filterList = new ArrayList<>();

        for (int i = 0; i < filterCount; i++) {
            filterList.add("");
        }

        return filterList;
    }

    public static Uri getUriFromUrl(String url) {
        URL finalURL = null;
        Uri.Builder uriBuilder = null;
        try {
            finalURL = new URL(url);
            uriBuilder = new Uri.Builder().scheme(finalURL.getProtocol())
                    .authority(finalURL.getAuthority()).encodedPath(finalURL.getPath());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return uriBuilder.build();
    }

    /**
     * flag true disables and false enables, so flag must not be null when it is unboxed. Spinner
     * is tested before ViewGroup because a Spinner is itself a ViewGroup. It is toggled as a whole
     * rather than walked into. Other containers are walked into but never toggled.
     */
    public static void recursiveLoopChildren(ViewGroup parent, Boolean flag) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);

            if (child instanceof Spinner) {
                child.setEnabled(!flag);
            } else if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup) child, flag);
            } else if (child != null) {
                // EditText and Button are subclasses of TextView, so the three branches all end in
                // the same setEnabled call.
                if (child instanceof EditText) {
                    child.setEnabled(!flag);
                } else if (child instanceof Button) {
                    child.setEnabled(!flag);
                } else if (child instanceof TextView) {
                    child.setEnabled(!flag);
                }

            }

        }
    }

    /**
     * Copies the file into the public Pictures directory as JPEG_<yyyyMMdd_HHmmss>_.jpg and
     * broadcasts a media scan of that path. The time stamp uses the default locale and zone, and
     * two calls within the same second produce the same name.
     */
    public static void AddFileToGallery(Context context, String
            sourcePath) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_.jpg";

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        FileUtils.copyFile(sourcePath, mediaStorageDir.getAbsolutePath(), imageFileName);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(mediaStorageDir.getAbsolutePath() + "/" + imageFileName));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Same copy and scan, but the caller picks the file name. Returns the file Uri that was sent
     * to the scanner.
     */
    public static Uri AddFileToGallery(Context context, String
            fileName, String sourcePath) {

        File mediaStorageDir = new File(Environment.
                getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath());
        FileUtils.copyFile(sourcePath,
                mediaStorageDir.getAbsolutePath(), fileName);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(mediaStorageDir.getAbsolutePath() + "/" + fileName));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        return contentUri;
    }

    /**
     * Adds 0.5 so that a later int cast rounds. Density 1.5 and 3 dp give 5.0, which casts to 5.
     * Unlike dp2Px, the result stays a float.
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * scaledDensity includes the user's font scale. The result is not rounded.
     */
    public static float sp2px(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Gson adapter that accepts either an ISO "T" timestamp or the "/Date(millis±offset)/" form.
     * Any parse failure yields null instead of a JsonParseException.
     */
    public static class JsonDateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context)
                throws JsonParseException {
            String jsonString = json.getAsJsonPrimitive().getAsString();
            try {
                // The ISO branch parses as UTC. SimpleDateFormat.parse(String) ignores text after
                // the seconds, so fractions and zone suffixes are skipped.
                if (jsonString.contains("T")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return sdf.parse(jsonString);
                } else {
                    // "/Date(millis+offset)/" form: take the milliseconds part
                    String subString = jsonString.substring(jsonString.indexOf("(") + 1,
                            jsonString.contains("+") ? jsonString.indexOf("+")
                                    : jsonString.indexOf("-", jsonString.indexOf("(") + 2) > 0
                                    ? jsonString.indexOf("-", jsonString.indexOf("(") + 2)
                                    : jsonString.indexOf(")"));
                    // The end index is the "+" if there is one. Otherwise it is the first "-" at
                    // least two characters after "(", which keeps a leading minus sign, and
                    // failing that the ")". So "/Date(1500-0700)/" gives 1500 and "/Date(-1500)/"
                    // gives -1500. Any offset is dropped.
                    long test = Long.parseLong(subString);
                    return new Date(test);
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Returns the whole days from the later of now and fromDate up to toDate, as a string clamped
     * at 0. On an exception it returns "0". The three set calls write back each field's current
     * value, so now keeps its time of day.
     */
    public static String dateDiff(Date fromDate, Date toDate) {
        String daydiff = "";
        try {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.DATE, today.get(Calendar.DATE));
            today.set(Calendar.MONTH, today.get(Calendar.MONTH) + 0);
            today.set(Calendar.YEAR, today.get(Calendar.YEAR));
            if (today.getTime().before(fromDate)) {
                today = Calendar.getInstance();
                today.setTime(fromDate);
            }
            Calendar birthDate = Calendar.getInstance();
            birthDate.setTime(toDate);
            // Integer division truncates, so 36 hours gives "1". A toDate earlier than the start
            // gives a negative count, which is then clamped to 0.
            long x = ((birthDate.getTimeInMillis() - today.getTimeInMillis()) / (1000L * 60 * 60 * 24)) + 0;

            if (x < 0) x = 0;
            daydiff = String.valueOf(x);
        } catch (Exception e) {
            e.printStackTrace();
            daydiff = "0";
        }
        return daydiff;
    }

    /**
     * Returns every descendant whose class is clazz or a subclass of it, in depth-first pre-order.
     * viewGroup itself is never tested.
     */
    public static <V extends View> List<V> findChildrenByClass(
            ViewGroup viewGroup, Class<V> clazz) {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

    /**
     * Every call adds to the same list. A matching child that is also a ViewGroup is still
     * searched.
     */
    private static <V extends View> List<V> gatherChildrenByClass(
            ViewGroup viewGroup, Class<V> clazz, List<V> childrenFound) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            if (clazz.isAssignableFrom(child.getClass())) {
                childrenFound.add((V) child);
            }
            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }

        return childrenFound;
    }

    /**
     * Writes sBody to Notes/sFileName under the external storage root, replacing any existing
     * file. The result of mkdirs is not checked. The writer is closed in finally even if append
     * fails. Returns null on IOException.
     */
    public static File generateNoteOnSD(Context context, String sFileName, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            try {
                writer.append(sBody);
                writer.flush();
            } finally {
                writer.close();
            }
            return gpxfile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins with commas and no escaping, working on a copy of the input. An empty list gives "",
     * and a null element is written as "null".
     */
    public static String JoinValues(List<String> values) {
        List<String> inlist = new ArrayList<>(values);
        StringBuilder out = new StringBuilder();
        String sep = new String(",");
        for (int i = 0; i < inlist.size(); i++) {
            if (i == 0) {
                out.append(inlist.get(i));
            } else {
                out.append(sep);
                out.append(inlist.get(i));
            }
        }
        return out.toString();
    }

    /**
     * Left-justifies to width n: PadRight("ab", 4) gives "ab  ". Longer strings are returned
     * whole.
     */
    public static String PadRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies to width n: PadLeft("7", 3) gives "  7". Longer strings are not cut.
     */
    public static String PadLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }


    /**
     * Seconds are multiplied by 1000 as a long. The result is formatted in UTC with the stored
     * date pattern, so the device zone does not shift the day.
     */
    public static String getDate(DatabaseHelper dataObj, long epochSeconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(epochSeconds * 1000L));
    }

    /**
     * Parses with the stored date pattern in UTC. Text that does not match throws ParseException.
     */
    public static Date getDate(DatabaseHelper dataObj, String value)
            throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value);
    }

    /**
     * Each call returns a new formatter, so callers do not share one SimpleDateFormat instance.
     */
    public static SimpleDateFormat getDateFormat(DatabaseHelper dataObj) {
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Joins the stored date and time patterns with a space. Unlike the date-only helpers, it uses
     * the device default zone.
     */
    public static SimpleDateFormat getDateTimeFormat(DatabaseHelper dataObj, Boolean appDateTime) {
        String dateFormat = dataObj.getValue(DatabaseHelper.SettingKey.DateFormat);
        String timeFormat = dataObj.getValue(DatabaseHelper.SettingKey.DateTimeFormat);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat + " " + timeFormat,
                Locale.ENGLISH);
        format.setTimeZone(TimeZone.getDefault());
        return format;
    }

    /**
     * Keeps the first 23 characters, or the first 19 plus ".000", so longer fractions and zone
     * suffixes are cut. The value must have at least 19 characters. The parse and the output in
     * the stored date pattern both use UTC.
     */
    public static String parseDate(DatabaseHelper dataObj, String value)
            throws ParseException {
        Date date = null;
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (value.length() >= 23) {
            date = sourceDateFormat.parse(value.substring(0, 23));
        } else {
            date = sourceDateFormat.parse(value.substring(0, 19) + ".000");
        }
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Parses the stored-pattern date as UTC midnight and returns ISO milliseconds plus "0000",
     * which gives seven fractional digits such as ".0000000".
     */
    public static String formatDate(DatabaseHelper dataObj, String value)
            throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = format.parse(value);
        SimpleDateFormat formatDateTime = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        formatDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatDateTime.format(date) + "0000";
    }

    /**
     * Appends the start (00:00:00) or end (23:59:00) of the day. The parser keeps the device
     * default zone while the output is UTC with "Z", so on a UTC+2 device the start of a day comes
     * out as 22:00 on the day before.
     */
    public static String formatDayBoundaryUtc(DatabaseHelper dataObj, String value, boolean from)
            throws ParseException {
        String time = from ? "T00:00:00" : "T23:59:00";
        Date dtObj = new SimpleDateFormat(dataObj.getValue(DatabaseHelper.SettingKey.DateFormat) + "'T'HH:mm:ss",
                Locale.ENGLISH).parse(value + time);
        SimpleDateFormat formatDateTime = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        formatDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatDateTime.format(dtObj) + "Z";
    }

    /**
     * Same 19- or 23-character normalization and UTC parsing as parseDate, returning the Date
     * itself.
     */
    public static Date parseIsoUtc(DatabaseHelper dataObj, String value)
            throws ParseException {
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (value.length() >= 23) {
            return sourceDateFormat.parse(value.substring(0, 23));
        } else {
            return sourceDateFormat.parse(value.substring(0, 19) + ".000");
        }
    }

    public static Date parseIsoWithOffset(DatabaseHelper dataObj, String value)
            throws ParseException {
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        // Only a "+" offset is read. "...+05:30" gives zone "GMT+05:30". Without "+", the
        // formatter keeps the device default zone, not UTC as in parseIsoUtc.
        if (value.contains("+")) {
            sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + value.substring(value.indexOf("+"))));
            value = value.substring(0, value.indexOf("+"));
        }
        // The offset has already been cut off, so the usual 23-character or ".000" normalization
        // applies. A "-hh:mm" suffix is not read as an offset and is cut with the rest of the
        // text.
        if (value.length() >= 23) {
            return sourceDateFormat.parse(value.substring(0, 23));
        } else {
            return sourceDateFormat.parse(value.substring(0, 19) + ".000");
        }
    }

    public static String formatIsoAsDateTime12h(DatabaseHelper dataObj, String value)
            throws ParseException {
        Date date = null;
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        // Same offset rule as parseIsoWithOffset. The result below is formatted in the device default zone
        // with a 12-hour clock.
        if (value.contains("+")) {
            sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + value.substring(value.indexOf("+"))));
            value = value.substring(0, value.indexOf("+"));
        }
        if (value.length() >= 23) {
            date = sourceDateFormat.parse(value.substring(0, 23));
        } else {
            date = sourceDateFormat.parse(value.substring(0, 19) + ".000");
        }
        // Stored date pattern plus a 12-hour time such as "03:45 PM". No zone is set, so the
        // output uses the device zone.
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat) + " hh:mm a", Locale.ENGLISH);
        return format.format(date);
    }

    /**
     * Formats the Date in the device default zone with the stored date pattern and a 12-hour
     * clock.
     */
    public static String formatDateTime12h(DatabaseHelper dataObj, Date value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(
                dataObj.getValue(DatabaseHelper.SettingKey.DateFormat) + " hh:mm a", Locale.ENGLISH);
        return format.format(value);
    }

    /**
     * Returns only the time of day on a 12-hour clock in UTC, so "…T15:45:00" gives "03:45 PM".
     */
    public static String parseTime(DatabaseHelper dataObj, String value)
            throws ParseException {
        Date date = null;
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (value.length() >= 23) {
            date = sourceDateFormat.parse(value.substring(0, 23));
        } else {
            date = sourceDateFormat.parse(value.substring(0, 19) + ".000");
        }

        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }


    /**
     * The context must be an Activity. It is finished, then the package's launch intent is started
     * with CLEAR_TOP.
     */
    public static void restart(Context context) {
        Activity activity = (Activity) context;
        activity.finish();
        Intent mStartActivity = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mStartActivity);
    }

    /**
     * Boolean.valueOf(String) is true only for "true" in any letter case. A null or any other
     * value gives false.
     */
    public static boolean GetSyncMode(DatabaseHelper db) {
        return Boolean.valueOf(db.getValue(DatabaseHelper.SettingKey.SyncMode));
    }

    /**
     * Shows a dialog with one "Ok" button and no cancel button. The button's listener dismisses
     * it.
     */
    public static void showMessage(Context context, String title, String body) {
        new CustomAlertDialog(context, 0)
                .setTitleText(title)
                .setContentText(body)
                .showCancelButton(false)
                .setConfirmText("Ok")
                .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(CustomAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Converts decimal hours to "HH:MM": "1.5" gives "01:30". "2.999" gives 59.94 minutes, which
     * rounds to 60 and carries over to "03:00".
     */
    public static String convertTimeToString(String strTime) {
        double input = Double.parseDouble(strTime);
        int iNumber = (int) input;
        double afterDecimal = input - iNumber;
        int minutes = (int) Math.round(afterDecimal * 60);
        if (minutes == 60) {
            iNumber++;
            minutes = 0;
        }
        return format(iNumber) + ":" + format(minutes);
    }

    /**
     * Zero-pads values below 10 to two digits, so 7 gives "07" and 42 gives "42".
     */
    public static String format(int value) {
        if (value < 10)
            return "0" + value;
        else
            return value + "";
    }

    /**
     * Inverse of convertTimeToString: "01:30" gives "1.5" and "2" gives "2.0". With more than two
     * parts, only the hours are used.
     */
    public static String convertStringToTime(String strTime) {
        String[] arrValues = strTime.split(":");

        double result = Double.parseDouble(arrValues[0]);
        if (arrValues.length == 2) result += Double.parseDouble(arrValues[1]) / 60.0;
        return String.valueOf(result);
    }

    /**
     * Returns "OK" when the server and device clocks differ by at most 5 whole minutes and
     * "Incorrect System Time" beyond that. Any exception leaves "Invalid Server Response".
     */
    public static String SetDateTime() {
        // Compares the server's Date header with the device clock, allowing 5 minutes of drift
        String strSystemTime = "";
        try {
            strSystemTime = "Invalid Server Response";
            // The header is read as "EEE, dd MMM yyyy HH:mm:ss" once " GMT" is removed, then
            // parsed as UTC. A null header throws here and the result stays "Invalid Server
            // Response".
            String strDate = sharedRespository.mDateHeader.replace(" GMT", "");
            SimpleDateFormat sdf =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",
                            Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date serverDate = sdf.parse(strDate);
            Date currentDate = new Date();

            // Truncating to whole minutes means 5 min 59 s counts as 5 and passes, while 6 min
            // fails. The sign is dropped before the comparison.
            long x = ((serverDate.getTime() - currentDate.getTime()) / 1000) / 60;
            long y = (x / 60) / 24;
            strSystemTime = "OK";
            if (x < 0)
                x = x * -1;
            if (x > 5)
                strSystemTime = "Incorrect System Time";
        } catch (Exception ex) {
        }
        return strSystemTime;
    }
}
