/*
 * Lists Attachment items as swipeable rows showing a file-type icon, the file name and a formatted
 * date, and opens or downloads the file behind a row. Taps on a local item open its stored path
 * through ShowFile, and taps on a remote item go to DownloadAttachment, which enqueues a
 * DownloadManager request, records the download id in pendingRowIds and pendingItems, and shows a
 * loading dialog. The onComplete receiver, registered when the first pending download starts,
 * matches finished ids against those maps, and openDownloadedAttachment writes the local path to
 * AttachmentRepository and to the item before opening it. Deletion is checked with AppSecurity and
 * a confirmation dialog, then forwarded to the OnHandleClickListener with code 1051.
 */
package com.valtarex.adapters;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.apis.AppSecurity;
import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentsAdapter extends ArrayAdapter<Attachment> {
    List<Attachment> attachments;
    Context context;
    DatabaseHelper dbHelper;
    AttachmentRepository attachRepo;
    /**
     * Set once in the constructor and called without a null check on confirmed deletes.
     */
    OnHandleClickListener mClickListener;
    private final LayoutInflater mInflater;
    private final ViewBinderHelper binderHelper;
    /**
     * Used to enqueue downloads and to remove one when the loading dialog is cancelled.
     */
    DownloadManager dm;
    /**
     * Each DownloadAttachment call overwrites downloadId, rowId and mPosition. The pending maps
     * keep the row id and item of every running download, keyed by download id.
     */
    long downloadId;
    long rowId;
    Map<Long, Long> pendingRowIds = new HashMap<>();
    Map<Long, Attachment> pendingItems = new HashMap<>();
    /**
     * Item of the download the receiver is handling. It is null when no item was stored for that
     * download id.
     */
    Attachment completedItem;
    /**
     * Holds the newest loading dialog. Each download replaces it, and the receiver dismisses only
     * this one once nothing is pending.
     */
    CustomAlertDialog dialog;
    /**
     * -1 means no row has been chosen. Click handlers set it just before DownloadAttachment, which
     * stores the item only for an index inside attachments.
     */
    int mPosition = -1;
    /**
     * Icon colours read once from resources: R.color.label for audio, yellow for images, orange
     * for text and gray for everything else.
     */
    int ColorBlue;
    int ColorYellow;
    int ColorOrange;
    int ColorGray;

    public AttachmentsAdapter(Context context,  List<Attachment> data, OnHandleClickListener onHandleTouchListener) {
        super(context, R.layout.datarow_attachment, data);
        this.context = context;
        this.attachments = data;
        this.mClickListener = onHandleTouchListener;
        this.binderHelper = new ViewBinderHelper();
        this.mInflater =  LayoutInflater.from(context);
        this.dbHelper = new DatabaseHelper(context);
        this.attachRepo = new AttachmentRepository(dbHelper);
        this.dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.ColorBlue = context.getResources().getColor(R.color.label);
        this.ColorYellow = context.getResources().getColor(R.color.yellow);
        this.ColorOrange = context.getResources().getColor(R.color.orange);
        this.ColorGray = context.getResources().getColor(R.color.gray);


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so the listeners capture only this row's views
        // and position.
        View rowView = mInflater.inflate(R.layout.datarow_attachment, parent, false);

        final View layoutView = rowView.findViewById(R.id.layoutView);

        final TextView lblfileType = (TextView) rowView.findViewById(R.id.lblfileType);
        TextView lblColumn1 = (TextView) rowView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView) rowView.findViewById(R.id.lblColumn2);

        TextView lblAction  = (TextView) rowView.findViewById(R.id.lblAction);
        LinearLayout layoutSwipe = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
        TextView deleteLabel = (TextView) rowView.findViewById(R.id.lblDelete);
        TextView downloadLabel = (TextView) rowView.findViewById(R.id.lblDownload);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);


        String pos = String.valueOf(position);
        if (pos != null) {
            // The swipe layout is registered under the position as text, for example "2" for the
            // third row.
            binderHelper.bind(swipeLayout, pos);
        }

        // Read once when the row is built, and the listeners use this captured value; isLocal must
        // be non-null because it is unboxed there.
        final Boolean IsLocal = attachments.get(position).isLocal;

        // Items with a negative rowId hide the download label.
        if(attachments.get(position).rowId < 0) {
            downloadLabel.setVisibility(View.GONE);
        }

        // Dots are stripped before the lookup, so ".jpg" becomes "jpg", which MimeTypeMap maps to
        // image/jpeg.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachments.get(position).extension.replace(".",""));
        // Unknown extensions have no MIME type and fall through to the generic icon
        if(mime == null) mime = "";
        // The checks run in the order image, text, audio and match anywhere in the MIME string.
        // For example, "text/plain" gets the orange text icon, and "application/pdf" falls through
        // to the gray generic icon.
        if(mime.contains("image")) {
            lblfileType.setText("" + context.getString(R.string.icon_file_image));
            lblfileType.setTextColor(ColorYellow);
            Utils.SpanTextView(lblfileType);
        }
        else if(mime.contains("text")) {
            lblfileType.setText("" + context.getString(R.string.icon_file_text));
            lblfileType.setTextColor(ColorOrange);
            Utils.SpanTextView(lblfileType);
        }
        else if(mime.contains("audio")) {
            lblfileType.setText("" + context.getString(R.string.icon_file_audio));
            lblfileType.setTextColor(ColorBlue);
            Utils.SpanTextView(lblfileType);
        }
        else {
            lblfileType.setText("" + context.getString(R.string.icon_file_other));
            lblfileType.setTextColor(ColorGray);
            Utils.SpanTextView(lblfileType);

        }

        lblColumn1.setText( attachments.get(position).fileName);
        // The date column starts empty and stays empty when modifiedDate is null or empty or
        // cannot be parsed, because the exception is swallowed.
        lblColumn2.setText("");
        String dtAttachment = attachments.get(position).modifiedDate;
        if(dtAttachment != null && !dtAttachment.equals("")) {
            try {
                lblColumn2.setText(Utils.parseDate(dbHelper, dtAttachment));
            } catch (Exception e) {

            }

        }

        // The action label and the swipe area both toggle the swipe open or closed with animation.
        lblAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                } else {
                    swipeLayout.open(true);
                }
            }
        });

        layoutSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                } else {
                    swipeLayout.open(true);
                }
            }
        });

        downloadLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                }
                // A local item with a negative rowId opens from the path held in rowDescription;
                // every other item is downloaded by its rowId.
                if(IsLocal && attachments.get(position).rowId < 0) {

                    Uri outputFileUri = Uri.fromFile(new File(attachments.get(position).rowDescription));
                    ShowFile(outputFileUri);
                }
                else {
                    // mPosition must be set before DownloadAttachment so that the item is stored
                    // under its download id.
                    mPosition = position;
                    DownloadAttachment(attachments.get(position).rowId,attachments.get(position).fileName);
                }
            }
        });

        deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                }

                // Without delete access a toast is shown and no dialog opens.
                if(!AppSecurity.hasDeleteAttachmentAccess(dbHelper)) {
                    Utils.ShowToast(context,context.getString(R.string.InvalidAccess));
                    return;
                }

                new CustomAlertDialog(context, 3).setTitleText("Are you sure?")
                        .setContentText("Delete this attachment?")
                        .showCancelButton(true)
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                List<String> extras = new ArrayList<>();
                                // The extras are rowId and then rowDescription, both as text; a
                                // null rowDescription is sent as "null".
                                extras.add(String.valueOf(attachments.get(position).rowId));
                                extras.add(String.valueOf(attachments.get(position).rowDescription));

                                // The adapter removes nothing itself; code 1051 is sent only after
                                // Yes is pressed.
                                mClickListener.handleItem(1051,extras);
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(CustomAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.close(true);
                // View items which were already downloaded locally
                if(IsLocal){

                    Uri outputFileUri = Uri.fromFile(new File(attachments.get(position).rowDescription));
                    ShowFile(outputFileUri);
                }
                else { // Download attachment
                    // Remote items also download on a body tap, with the same mPosition handoff as
                    // the download label.
                    mPosition = position;
                    DownloadAttachment(attachments.get(position).rowId,attachments.get(position).fileName);
                }

            }
        });

        return rowView;
    }

    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);

    }

    /**
     * Handles the completion broadcast of each pending download and unregisters itself once none
     * remain, so DownloadAttachment registers it again when no download is pending. The toast
     * shows for each handled broadcast, whatever the download's status.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
                // The id defaults to -1 when absent. Ids not in pendingRowIds, including -1 and
                // downloads started elsewhere, are dropped before any toast is shown.
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(!pendingRowIds.containsKey(referenceId)) return;
                // rowId and completedItem are taken from this download's own entries before
                // openDownloadedAttachment reads them, so several running downloads each update
                // their own item.
                rowId = pendingRowIds.remove(referenceId);
                completedItem = pendingItems.remove(referenceId);
                openDownloadedAttachment(ctxt, referenceId);
            }

            Utils.ShowToast(ctxt,"Download Completed");

            // The receiver stays registered while other downloads are still pending.
            if(!pendingRowIds.isEmpty()) return;
            ctxt.unregisterReceiver(this);

            // The loading dialog closes only after the last pending download has been handled.
            if(dialog != null && dialog.isShowing()) dialog.dismiss();

        }
    };

    public void DownloadAttachment(Long rowId, String fileName) {

        // The receiver is registered only when nothing is pending, which matches its unregistering
        // once the maps are empty, so it is never registered twice at once.
        if(pendingRowIds.isEmpty()) context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The URL is the stored ServerURL setting followed by the download path; for example,
        // rowId 42 ends the URL with "?rowId=42".
        final String url = dbHelper.getValue(DatabaseHelper.SettingKey.ServerURL) + "/apiv2/Uploader/Download?rowId=" + rowId;
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The file is saved under its fileName in the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the id that the completion broadcast later carries, and that id keys
        // both pending maps.
        downloadId = dm.enqueue(request);
        this.rowId = rowId;
        pendingRowIds.put(downloadId, rowId);
        if(mPosition >= 0 && mPosition < attachments.size()) pendingItems.put(downloadId, attachments.get(mPosition));

        // Each call builds a new loading dialog, and the dialog field then points at it.
        dialog = new CustomAlertDialog(context, 5);
        dialog.setTitleText("Loading");
        dialog.setContentText("Please wait...");
        dialog.setCancelable(true);
        dialog.setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(CustomAlertDialog sweetAlertDialog) {
                // Cancelling removes the download held in downloadId at that moment, which is the
                // most recently enqueued one.
                dm.remove(downloadId);
            }
        });

        dialog.show();

    }

    /**
     * Opens a file URI in an app that handles its MIME type; it is reached for local items, and
     * the path is not checked before use.
     */
    void ShowFile(Uri outputFileUri) {

        // The MIME type comes from the text after the last dot; for example, a path ending
        // "scan.png" gives "png" and image/png, while a path without a dot is looked up as a
        // whole.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(outputFileUri.getPath().substring(outputFileUri.getPath().lastIndexOf(".") + 1));
        // Cached images are opened through the FileProvider
        if(!Utils.GetSyncMode(dbHelper) && mime != null && mime.contains("image") && outputFileUri.getPath().contains("cache"))
        {
            // The file is found by its name in the app cache directory and exposed through the
            // FileProvider authority com.valtarex.people, because other apps cannot read the app's
            // cache path directly.
            File imageFile = new File(context.getCacheDir(), outputFileUri.getPath().substring(outputFileUri.getPath().lastIndexOf("/") + 1));
            outputFileUri = FileProvider.getUriForFile(context,"com.valtarex.people", imageFile);
        }
        Intent fileIntent = new Intent();
        fileIntent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags, and read permission lets the viewer open a content
        // URI.
        fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileIntent.setDataAndType(outputFileUri,mime);
        try {
            // If no app handles the type, a toast is shown instead of the activity error
            // propagating.
            context.startActivity(fileIntent);
        } catch (ActivityNotFoundException e) {
            Utils.ShowToast(context, "Unable to open file");
        }
    }

    /**
     * Looks up the finished download by id and goes on only when its status is successful and a
     * local URI is recorded; otherwise neither the repository nor the item is updated.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, for example for a download that was removed, skips straight to close.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed on both paths, whether or not a row was found.
        cursor.close();
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Uses rowId and completedItem, set from the broadcast's download id. The repository
            // and the in-memory item both get the downloaded file's path, and marking the item
            // local makes the next tap open it instead of downloading.
            attachRepo.Update(rowId,attachmentUri.getPath());
            if (completedItem != null) {
                completedItem.rowDescription = attachmentUri.getPath();
                completedItem.isLocal = true;
            }
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, "com.valtarex.people", file);
            }
            String filePath = attachmentUri.getPath();
            // The MIME type is taken from the extension after the last dot of the possibly
            // converted URI, not from attachmentMimeType.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf(".") + 1));

            // The refresh makes rows rebuild from the updated item, so it now counts as local and
            // the next tap opens it.
            AttachmentsAdapter.this.notifyDataSetChanged();
            // Open downloaded attachment and set flags to read.
            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
            fileIntent.setDataAndType(attachmentUri, mime);
            // Read permission lets the viewing app open the FileProvider content URI.
            fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(fileIntent);
            } catch (ActivityNotFoundException e) {
                Utils.ShowToast(context, "Unable to open file");
            }
        }
    }
}
