/*
 * Collects attachments for one record, named by the ROW_ID and TABLE_NAME intent extras: cropped
 * images, typed notes and voice recordings. Each new attachment is appended to an in-memory list,
 * shown through an adapter that Rebind rebuilds, and uploaded in the background by
 * UploadAttachment when ROW_ID is set. SetState switches between list, note and voice views, and
 * the stored _state also drives the back and save buttons. Images go pick, then optional read
 * permission, then crop, then onActivityResult. Recording wraps MediaRecorder in
 * startRecording/stopRecording while a 100 ms tick updates the timer, and the activity result
 * always carries the URI of the latest attachment.
 */
package com.valtarex.people;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarex.adapters.AttachmentsCaptureAdapter;
import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.MyPermissions;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.imagepicker.CropImage;
import com.valtarex.imagepicker.CropImageView;
import com.valtarex.sync.NewAttachment;
import com.valtarex.sync.WebService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttachmentCapture extends BaseActivity implements View.OnClickListener {

    /**
     * Non-null only while a recording is running; the record button and onStop test it to decide
     * between starting and stopping.
     */
    MediaRecorder mRecorder;
    /**
     * Holds the path last built by getOutputFile.
     */
    private String AudioSavePathInDevice;
    /**
     * Written by doInBackground and read by onPostExecute; it is shared by every UploadAttachment
     * task and holds "OK" on success or a message to show.
     */
    String serverStatus;
    /**
     * Both come from the intent in onCreate; when ROW_ID is null, attachments are only listed and
     * never uploaded.
     */
    String ROW_ID = null;
    String TABLE_NAME = null;

    /**
     * Picked image kept while the read-permission request is pending.
     */
    private Uri mCropImageUri;
    Button btnRecord;
    TextView mTimerTextView;
    EditText txtNote;
    AttachmentsCaptureAdapter attachmentAdapter;
    List<NewAttachment> attachments;
    ListView lstAttachments;
    LinearLayout layoutNote, layoutVoice, layoutActions;
    /**
     * onBackPressed tests `_state > 0`, so VIEW_LIST must stay the lowest value.
     */
    public static final int VIEW_LIST = 0;
    public static final int VIEW_NOTE = 1;
    public static final int VIEW_VOICE = 2;
    int _state = 0;
    /**
     * Elapsed-realtime instant when recording started; reset to 0 on stop.
     */
    private long mStartTime = 0;
    /**
     * File of the latest recording, deleted when stopRecording is called with false.
     */
    private File mOutputFile;

    /**
     * Ring buffer of the last 100 amplitude samples; amplitudeIndex is the next slot to write.
     */
    private int[] amplitudes = new int[100];
    private int amplitudeIndex = 0;

    // Recorder update handler
    private Handler mHandler = new Handler();
    /**
     * Each run reposts itself 100 ms later, so the chain keeps going until stopRecording removes
     * it.
     */
    private Runnable mTickExecutor = new Runnable() {
        @Override
        public void run() {
            tick();
            mHandler.postDelayed(mTickExecutor, 100);
        }
    };

    /**
     * Supplies the server URL and API key read by UploadAttachment.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * Passed to every adapter built by Rebind.
     */
    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int vType, List<String> arrIDs) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before SetState, which touches all four layouts and the timer
        // label.
        setContentView(R.layout.activity_attachments_capture);
        // Set UNCaughtExceptionHandler
        ExceptionHandler.Set(this);
        // Either extra may be absent, leaving the field null.
        ROW_ID = getIntent().getStringExtra("ROW_ID");
        TABLE_NAME = getIntent().getStringExtra("TABLE_NAME");

        mTimerTextView = (TextView) findViewById(R.id.lblTimer);
        txtNote = (EditText) findViewById(R.id.txtNote);
        lstAttachments = (ListView) findViewById(R.id.lstAttachments);
        Button btnAddImage = (Button) findViewById(R.id.btnAddImage);
        btnAddImage.setOnClickListener(this);
        Button btnAddNote = (Button) findViewById(R.id.btnAddNote);
        btnAddNote.setOnClickListener(this);
        Button btnAddVoice = (Button) findViewById(R.id.btnAddVoice);
        btnAddVoice.setOnClickListener(this);
        btnRecord = (Button) findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        layoutNote = (LinearLayout) findViewById(R.id.layoutNote);
        layoutVoice = (LinearLayout) findViewById(R.id.layoutVoice);
        layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

        SetState(VIEW_LIST);

        // Created before Rebind so the adapter gets a non-null, empty list.
        attachments = new ArrayList<NewAttachment>();

        Rebind();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Passing false deletes the partial file, so leaving the screen mid-recording adds no
        // attachment.
        if (mRecorder != null)
            stopRecording(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Note and voice views return to the list; only the list view closes the activity.
        if (_state > 0) {
            _state = VIEW_LIST;
            SetState(_state);
        } else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddImage) {
            SetState(VIEW_LIST);
            // The list view is set first, so it is what shows when the picker returns.
            CropImage.startPickImageActivity(this);
        } else if (v.getId() == R.id.btnAddNote) {
            txtNote.setText("");
            SetState(VIEW_NOTE);
        } else if (v.getId() == R.id.btnAddVoice) {
            mTimerTextView.setText("0:00.0");
            SetState(VIEW_VOICE);
        } else if (v.getId() == R.id.btnRecord) {
            // One button toggles: a null recorder starts recording, otherwise the current one is
            // stopped and saved.
            if (mRecorder == null) {
                btnRecord.setText(getResources().getString(R.string.icon_stop));
                btnRecord.setTextColor(getResources().getColor(R.color.red_btn_bg_color));
                Utils.SpanButton(btnRecord);
                mTimerTextView.setText("0:00.0");
                startRecording();
            } else {
                btnRecord.setText(getResources().getString(R.string.icon_record));
                btnRecord.setTextColor(getResources().getColor(R.color.greenyellow));
                Utils.SpanButton(btnRecord);
                stopRecording(true);

                Uri fileUri = Uri.parse("file://" + mOutputFile.getAbsolutePath());

                // Asks the media scanner to index the new file.
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanFileIntent.setData(fileUri);
                sendBroadcast(scanFileIntent);

                // The activity result carries the URI of the most recent capture only.
                this.setResult(RESULT_OK, new Intent().setData(fileUri));

                NewAttachment attachment = new NewAttachment();
                attachment.rowDescription = fileUri;
                attachment.modifiedDate = new Date();
                attachment.fileName = attachment.rowDescription.toString().substring(attachment.rowDescription.toString().lastIndexOf('/') + 1);
                attachments.add(attachment);
                // The attachment stays in the list whatever the upload's outcome.
                if (ROW_ID != null) new UploadAttachment().execute(attachment.rowDescription);
                Rebind();

                SetState(VIEW_LIST);
            }
        } else if (v.getId() == R.id.btnSave) {
            // In the list view Save just closes; in the note view it writes the note as a new
            // attachment.
            if (_state == VIEW_LIST) {
                this.finish();
            }
            if (_state == VIEW_NOTE) {
                Date dt = new Date();
                // The name carries a timestamp to the second, pattern yyyy-MM-dd_HH-mm-ss.
                String fileName = "Note_" + (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(dt) + ".txt";
                String txt = txtNote.getText().toString().trim();

                // Text that is empty after trimming is rejected and the note view stays open.
                if (txt.equals("")) {
                    Utils.ShowToast(this, "Please enter some comments");
                    return;
                }

                SetState(VIEW_LIST);

                // Writes the note text to a file whose path becomes the attachment URI.
                File path = Utils.generateNoteOnSD(this, fileName, txt);
                NewAttachment attachment = new NewAttachment();
                attachment.rowDescription = Uri.fromFile(path);
                this.setResult(RESULT_OK, new Intent().setData(attachment.rowDescription));
                attachment.modifiedDate = new Date();
                attachment.fileName = attachment.rowDescription.toString().substring(attachment.rowDescription.toString().lastIndexOf('/') + 1);
                attachments.add(attachment);
                if (ROW_ID != null) new UploadAttachment().execute(attachment.rowDescription);
                Rebind();
            }
        }
    }

    /**
     * VIEW_NOTE also clears the note text and VIEW_VOICE resets the timer label; any other value
     * is stored in _state but changes no visibility.
     */
    public void SetState(int state) {
        _state = state;

        switch (_state) {
            case VIEW_LIST:
                layoutNote.setVisibility(View.GONE);
                layoutVoice.setVisibility(View.GONE);
                lstAttachments.setVisibility(View.VISIBLE);
                layoutActions.setVisibility(View.VISIBLE);
                break;
            case VIEW_NOTE:
                txtNote.setText("");
                layoutNote.setVisibility(View.VISIBLE);
                layoutVoice.setVisibility(View.GONE);
                lstAttachments.setVisibility(View.GONE);
                layoutActions.setVisibility(View.VISIBLE);
                break;
            case VIEW_VOICE:
                mTimerTextView.setText("0:00.0");
                layoutNote.setVisibility(View.GONE);
                layoutVoice.setVisibility(View.VISIBLE);
                lstAttachments.setVisibility(View.GONE);
                layoutActions.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Result of the pick started by btnAddImage. The crop starts at once when no read
            // permission is still needed, otherwise once it is granted.
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Picked image: keep the URI if read permission is still needed, otherwise crop it
                    Uri imageUri = CropImage.getPickImageResultUri(this, data);
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                        // The URI is kept for onRequestPermissionsResult, which crops it.
                        mCropImageUri = imageUri;
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MyPermissions.MY_PERMISSIONS_REQUEST_STORAGE);
                    } else {
                        // No permissions required or already granted, can start crop image activity
                        startCropImageActivity(imageUri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before resultCode is checked, since it supplies both the cropped URI and
                // the error.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {

                    String fileName = result.getUri().toString().substring(result.getUri().toString().lastIndexOf('/') + 1);
                    NewAttachment attachment = new NewAttachment();
                    attachment.rowDescription = result.getUri();
                    this.setResult(RESULT_OK, new Intent().setData(attachment.rowDescription));
                    attachment.modifiedDate = new Date();
                    attachment.fileName = attachment.rowDescription.toString().substring(attachment.rowDescription.toString().lastIndexOf('/') + 1);
                    attachments.add(attachment);
                    if (ROW_ID != null) new UploadAttachment().execute(attachment.rowDescription);
                    Rebind();

                } else if (resultCode == 204) {
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
                break;
        }
        // The superclass still sees every result, including request codes not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The read permission asked for a picked image: its crop starts once it is granted.
        if (requestCode == MyPermissions.MY_PERMISSIONS_REQUEST_STORAGE && mCropImageUri != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A denied permission or empty grantResults drops the picked image without any
            // message.
            startCropImageActivity(mCropImageUri);
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // Starts the crop screen with guidelines, multi-touch and a padding ratio of 0; its result
        // comes back as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setInitialCropWindowPaddingRatio(0)
                .start(this);
    }

    void Rebind() {
        // A fresh adapter over the same list is set after each addition so the new item shows.
        attachmentAdapter = new AttachmentsCaptureAdapter(this, attachments, mClickListener);
        lstAttachments.setAdapter(attachmentAdapter);
    }

    private void startRecording() {
        // MediaRecorder needs source and output format set before the encoder and output file, and
        // prepare before start; this order keeps that.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // CUPCAKE is API 3, so the AMR_NB branch at 48000 bps is taken from API 3 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioEncodingBitRate(48000);
        } else {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(64000);
        }
        mRecorder.setAudioSamplingRate(16000);

        mOutputFile = getOutputFile();
        // Creates the "Voice Recorder" folder if it does not exist yet.
        mOutputFile.getParentFile().mkdirs();
        mRecorder.setOutputFile(mOutputFile.getAbsolutePath());

        // Handle IOException
        try {
            mRecorder.prepare();
            mRecorder.start();
            // The start time is taken after start(), and the first tick fires 100 ms later.
            mStartTime = SystemClock.elapsedRealtime();
            mHandler.postDelayed(mTickExecutor, 100);
            Log.d("Voice Recorder", "started recording to " + mOutputFile.getAbsolutePath());
        } catch (IOException exception) {
            Log.e("Voice Recorder", "prepare() failed " + exception.getMessage());
            // On failure the recorder is released and nulled, so the next record press tries
            // again.
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Requires a non-null mRecorder; both callers check this before calling.
     */
    protected void stopRecording(boolean saveFile) {

        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;

        mStartTime = 0;

        // Ends the tick chain; the timer label keeps its last value.
        mHandler.removeCallbacks(mTickExecutor);

        if (!saveFile && mOutputFile != null) {
            mOutputFile.delete();
        }
    }

    public File getOutputFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // Path is RECORDING_<timestamp>.m4a in "Voice Recorder" under the external storage root.
        AudioSavePathInDevice = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Voice Recorder/" + "RECORDING_" + sdf.format(new Date()) + ".m4a";
        return new File(AudioSavePathInDevice);
    }


    private void tick() {
        // Worked example: time 75300 ms gives minutes 1, seconds 75 % 60 = 15 and tenths 753 % 10
        // = 3, shown as "1:15.3"; seconds below 10 get a leading zero, e.g. "0:05.0".
        long time = (mStartTime < 0) ? 0 : (SystemClock.elapsedRealtime() - mStartTime);
        int minutes = (int) (time / 60000);
        int seconds = (int) (time / 1000) % 60;
        int tenMili = (int) (time / 100) % 10;
        mTimerTextView.setText("" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds) + "." + tenMili);

        // Keep track of the last 100 amplitudes
        if (mRecorder != null) {
            // After writing slot 99 the index wraps to 0, so older samples are overwritten in
            // turn.
            amplitudes[amplitudeIndex] = mRecorder.getMaxAmplitude();
            if (amplitudeIndex >= amplitudes.length - 1) {
                amplitudeIndex = 0;
            } else {
                amplitudeIndex++;
            }
        }
    }

    /**
     * onPreExecute shows a non-cancelable dialog, doInBackground uploads params[0],
     * onProgressUpdate retitles the dialog, and onPostExecute shows any error and dismisses it.
     */
    private class UploadAttachment extends AsyncTask<Uri, Integer, Void> {
        private final CustomAlertDialog dialog = new CustomAlertDialog(AttachmentCapture.this, 5);

        @Override
        protected void onPreExecute() {
            dialog.setTitleText("Connecting to server");
            dialog.setContentText("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Every path through doInBackground assigns serverStatus, so it is non-null here.
            if (!serverStatus.equals("OK")) {
                Utils.ShowToast(AttachmentCapture.this, serverStatus);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // getSystemService and getString are the enclosing activity's.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Upload is tried when Wi-Fi or mobile data is connected.
                if (wifiNetwork.isConnected() || (mobileNetwork != null && mobileNetwork.isConnected())) {
                    // Value 1 makes onProgressUpdate switch the dialog title to "Uploading".
                    publishProgress(1);
                    serverStatus = "";
                    // The endpoint is the stored server URL plus a fixed path; the API key also
                    // comes from settings.
                    WebService info = new WebService(dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/apiv2/Uploader/Attachement");
                    info.ApiKey = dbHelper.getValue(DatabaseHelper.SettingKey.APIKey);
                    String errorVal = info.uploadFile(ROW_ID, TABLE_NAME, params[0]);
                    // An empty string means success; any other return is replaced by the generic
                    // no-communication message, and its text is discarded.
                    if (!errorVal.equals("")) {
                        serverStatus = getString(R.string.no_server_communication);
                        return null;
                    } else {
                        serverStatus = "OK";
                    }
                } else {
                    serverStatus = getString(R.string.no_internet_connection);
                    return null;
                }
            } catch (Exception ex) {
                // Any exception thrown in the block ends up as the invalid-response message.
                serverStatus = getString(R.string.invalid_server_response);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 1) {
                dialog.setTitleText("Uploading");
                dialog.setContentText("Please wait...");
            }
        }
    }
}
