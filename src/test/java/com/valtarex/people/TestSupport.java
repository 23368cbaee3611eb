package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import dalvik.system.CloseGuard;

import com.atid.lib.ATRfidManager;
import com.uk.tsl.rfid.TSLBluetoothDeviceApplication;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.imagepicker.CropImageActivity;
import com.valtarex.sync.Contractor;
import com.valtarex.sync.CostCode;
import com.valtarex.sync.Foreman;
import com.valtarex.sync.ProjectNew;
import com.valtarex.sync.Supervisor;
import com.valtarex.sync.Title;
import com.valtarex.sync.Trade;
import com.valtarex.sync.TypeStatus;
import com.valtarex.sync.UoM;
import com.valtarex.sync.sharedRespository;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pl.polidea.treeview.TreeViewList;
import stubs.server.StubServer;

/** Shared steps of the tests: the stand-in server, the app's settings, waiting, screen hops. */
final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server with the sample data; start(0) puts it on a free port. */
    static StubServer server() throws Exception {
        return new StubServer(Paths.get("stubs/server/data.json"));
    }

    /**
     * The stand-in server of each test, as a rule ({@code @Rule public final TestSupport.Server
     * server = new TestSupport.Server();}): started on the sample data with the app pointed at it
     * before the test, stopped after it. Also the calls a test makes to it as another device would.
     */
    static final class Server extends ExternalResource {
        private final boolean startedBefore;
        StubServer stub;
        int port;

        Server() {
            this(true);
        }

        /** With false the test starts it itself, on its own data (start(json)). */
        Server(boolean startedBefore) {
            this.startedBefore = startedBefore;
        }

        @Override
        protected void before() throws Exception {
            if (startedBefore) {
                start(server());
            }
        }

        @Override
        protected void after() {
            if (stub != null) {
                stub.stop();
            }
        }

        void stop() {
            stub.stop();
        }

        private void start(StubServer server) throws Exception {
            stub = server;
            port = server.start(0);
            pointAt(RuntimeEnvironment.getApplication(), port);
        }

        /** Starts it on these data (data.json's form) and points the app at it. */
        void start(String json) throws Exception {
            Path data = Files.createTempFile("data", ".json");
            data.toFile().deleteOnExit();
            Files.writeString(data, json);
            start(new StubServer(data));
        }

        /** Restarts it on the sample data with each "from" text replaced by the next "to". */
        void useData(String... fromTo) throws Exception {
            stub.stop();
            String json = Files.readString(Paths.get("stubs/server/data.json"));
            for (int i = 0; i + 1 < fromTo.length; i += 2) {
                json = json.replace(fromTo[i], fromTo[i + 1]);
            }
            start(json);
        }

        /** A POST to the server as another device of the foreman would make it; the answer. */
        String call(String path, String body) throws Exception {
            return call("POST", path, body);
        }

        /** The server's answer to a call as another device of the foreman would make it. */
        String call(String method, String path, String body) throws Exception {
            String key = send("POST", "/api/login/login/", "{\"Username\":\"foreman\",\"Password\":\"foreman\"}", null);
            key = key.replaceAll(".*\"apiKey\":\"([^\"]+)\".*", "$1");
            return send(method, path, body, key);
        }

        String send(String method, String path, String body, String key) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null) c.setRequestProperty("ApiKey", key);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** A plain GET, without a key: the bytes the server answers. */
        byte[] get(String path) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }

        /** The attachment's file as the server hands it out. */
        String download(long rowId) throws Exception {
            return new String(get("/apiv2/Uploader/Download?rowId=" + rowId), StandardCharsets.UTF_8);
        }
    }

    /**
     * Clears the static state that the app keeps for its process, as a new process would have
     * it; Robolectric keeps static fields from one test to the next.
     */
    static void reset() throws Exception {
        for (Field f : sharedRespository.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
        sharedRespository.SSLEnabled = true;
        Field shared = DatabaseHelper.class.getDeclaredField("dbHelper");
        shared.setAccessible(true);
        shared.set(null, null);
        Application.mConnectedReader = null;
        Application.mEventListener = null;
        // The ATID reader keeps the listeners of every screen that used it; each test has a new one.
        Field atid = ATRfidManager.class.getDeclaredField("sReader");
        atid.setAccessible(true);
        atid.set(null, null);
        // Cursors the app leaves open would each log their allocation's stack trace when
        // collected (hundreds of MB of output that stalls the run); a one-line warning is kept.
        CloseGuard.setEnabled(false);
    }

    /** FileProvider keeps the folders of the first test's device; each test has new ones. */
    static void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Points the app at the server (the setting SyncSetup writes) and accepts the licence. */
    static void pointAt(Context context, int port) throws Exception {
        reset();
        DatabaseHelper db = new DatabaseHelper(context);
        db.initialiseDatabase();
        db.setValue(DatabaseHelper.SettingKey.ServerURL, "http://127.0.0.1:" + port);
        db.setValue(DatabaseHelper.SettingKey.EULA, "true");
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the screen that the activity starts next and creates it (system requests such as
     * permission prompts are passed over). */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // The screen is laid out before the network answers of its onCreate come back, as on a
        // device: its background tasks are held until it is set up.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity;
        try {
            activity = Robolectric.buildActivity(screen, started[0]).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable task : held) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
        return activity;
    }

    /**
     * The screen started for a result with this component class or action; other screens started
     * before are passed over.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity from, String screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent i = started.intent;
            if (screen.equals(i.getAction()) || (i.getComponent() != null && screen.equals(i.getComponent().getClassName())))
                return started;
        }
        throw new AssertionError("not started: " + screen);
    }

    // ---- what the screens show ----

    /** Text of the latest toast, shown with Toast.makeText or with Utils.ShowToast's own view. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        if (toast.getView() instanceof TextView)
            return ((TextView) toast.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The title of the tab (its caption and count) of the screen's TabHost. */
    static String tabTitle(Activity screen, int tab) {
        TabHost tabs = screen.findViewById(R.id.tabHost);
        return text(tabs.getTabWidget().getChildAt(tab), android.R.id.title);
    }

    /** The first view below root (itself included) that is a TextView with the text, or null. */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // ---- dialogs ----

    /** The showing dialog holding the view, the latest first. */
    static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    /** The latest dialog when it is the app's alert (or progress) dialog, else null. */
    static CustomAlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof CustomAlertDialog ? (CustomAlertDialog) d : null;
    }

    /** Title and content of the latest alert dialog, "title: content". */
    static String alertText() {
        CustomAlertDialog d = alert();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.title)).getText() + ": "
                + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    /** Answers the confirmation dialog showing: Yes or No. */
    static void confirm(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomAlertDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(yes ? android.R.id.button1 : android.R.id.button2).performClick();
        waitFor(() -> true);
    }

    /** True while a dialog of the app (a progress dialog) shows. */
    static boolean busy() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof CustomAlertDialog && d.isShowing())
                return true;
        return false;
    }

    /** Waits for the screen's server call to end (its progress dialog closes). */
    static void settled() {
        waitFor(() -> alert() == null || !alert().isShowing());
    }

    // ---- input ----

    /** A finger put down on the view (the pickers open on ACTION_DOWN). */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Selects the spinner row whose text is the label. */
    static void pickSpinner(Spinner spinner, String label) {
        // The spinner shows (is laid out, and reports its first selection) before the user picks.
        waitFor(() -> spinner.isShown() && spinner.getHeight() > 0);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
            if (text != null && text.getText().toString().equals(label)) {
                spinner.setSelection(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("No spinner row " + label);
    }

    /**
     * Selects the spinner item shown as the name: statuses, titles, supervisors, units, trades,
     * cost codes, subcontractors, foremen, work packages and tasks by their names, other items by
     * their text.
     */
    static void select(Spinner spinner, String name) {
        waitFor(() -> spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            String label = item instanceof TypeStatus ? ((TypeStatus) item).Name
                    : item instanceof Title ? ((Title) item).Value
                    : item instanceof Supervisor ? ((Supervisor) item).FullName
                    : item instanceof UoM ? ((UoM) item).Value
                    : item instanceof Trade ? ((Trade) item).Value
                    : item instanceof CostCode ? ((CostCode) item).Name
                    : item instanceof Contractor ? ((Contractor) item).ContractorName
                    : item instanceof Foreman ? ((Foreman) item).FullName
                    : item instanceof ProjectNew.Production ? ((ProjectNew.Production) item).ProductionName
                    : item instanceof ProjectNew.Task ? ((ProjectNew.Task) item).TaskName
                    : String.valueOf(item);
            if (name.equals(label)) {
                spinner.setSelection(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * In the tree dialog shown (once no progress dialog shows), opens the rows named before the
     * last and checks the last; rows below the dialog's height are scrolled into view first.
     */
    static void pickTreeNode(String... path) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mainTreeView) != null
                && !busy());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TreeViewList tree = dialog.findViewById(R.id.mainTreeView);
        for (int step = 0; step < path.length; step++) {
            String name = path[step];
            final View[] row = new View[1];
            final int[] position = new int[1];
            // Rows below the dialog's height are not laid out: scroll the row into view first.
            for (int p = 0; p < tree.getAdapter().getCount(); p++) {
                View v = tree.getAdapter().getView(p, null, tree);
                if (((TextView) v.findViewById(R.id.tree_view_item_description)).getText().toString().equals(name))
                    tree.setSelection(p);
            }
            waitFor(() -> {
                for (int i = 0; i < tree.getChildCount(); i++) {
                    View child = tree.getChildAt(i);
                    TextView text = child.findViewById(R.id.tree_view_item_description);
                    if (text != null && text.getText().toString().equals(name)) {
                        row[0] = child;
                        position[0] = tree.getFirstVisiblePosition() + i;
                        return true;
                    }
                }
                return false;
            });
            if (step < path.length - 1) {
                tree.performItemClick(row[0], position[0], tree.getItemIdAtPosition(position[0]));
            } else {
                ((CheckBox) row[0].findViewById(R.id.tree_view_item_checkbox)).performClick();
            }
        }
        waitFor(() -> !dialog.isShowing());
    }

    /** Adds a photo through the picker (gallery file or camera capture) and the crop screen. */
    static void addPhoto(Activity screen, boolean camera) throws Exception {
        screen.findViewById(R.id.btnAddImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        File photo = new File(screen.getCacheDir(), camera ? "pickImageResult.jpeg" : "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                camera ? null : new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        viewWithText(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    // ---- readers and scanners ----

    /** Puts these lines ("tag EPC", "barcode text") into the stand-in readers' field. */
    static void readerField(String... lines) throws Exception {
        File file = File.createTempFile("reader-tags", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("reader.tags.file", file.getAbsolutePath());
    }

    static AsciiCommander tslCommander() {
        return ((TSLBluetoothDeviceApplication) RuntimeEnvironment.getApplication()).getCommander();
    }

    /** Connects the TSL reader through the screen's reader button and the device picker. */
    static void connectTslReader(Activity screen) {
        connectReader(screen, com.uk.tsl.rfid.DeviceListActivity.class.getName(),
                com.uk.tsl.rfid.DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:AA:BB:CC");
    }

    /**
     * Connects a reader through the screen's reader button: the picker it starts answers with the
     * address (under the picker's extra); waits for the button to show the reader on.
     */
    static void connectReader(Activity screen, String picker, String extra, String address) {
        View button = screen.findViewById(R.id.btnReaderState);
        button.performClick();
        Intent started = startedForResult(screen, picker).intent;
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, address));
        waitFor(() -> "ON".equals(button.getTag()));
    }

    /**
     * The camera barcode scan through zxing: a scanner app is installed, the button starts it and
     * it answers the scan intent with the contents.
     */
    static void cameraScan(Activity screen, View button, String contents) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);

        button.performClick();
        ShadowActivity.IntentForResult scan = startedForResult(screen, "com.google.zxing.client.android.SCAN");
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }

    /** The BLE scan screen finds the devices; all are checked and returned with Done. */
    static void bleScan(Activity screen, String... addresses) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        screen.findViewById(R.id.btnScanBle).performClick();
        ShadowActivity.IntentForResult started = startedForResult(screen, BLEScan.class.getName());
        assertEquals(49375, started.requestCode);
        BLEScan ble = Robolectric.buildActivity(BLEScan.class, started.intent).setup().get();

        // Bluetooth is off: the user lets the system turn it on, and the scan starts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowActivity.IntentForResult enable = startedForResult(ble, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        shadowOf(adapter).setEnabled(true);
        shadowOf(ble).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        for (String address : addresses)
            for (ScanCallback callback : scanner.getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
        ListView devices = ble.findViewById(R.id.lvDevices);
        waitFor(() -> devices.getAdapter().getCount() == addresses.length);
        for (int i = 0; i < addresses.length; i++)
            devices.setItemChecked(i, true);
        ble.findViewById(R.id.btnDone).performClick();
        assertTrue(ble.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(ble).getResultCode(), shadowOf(ble).getResultIntent());
    }
}
