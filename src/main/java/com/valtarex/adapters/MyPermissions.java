/*
 * Gives activities one call per runtime permission (fine location, camera, microphone, outgoing
 * calls and external storage) that reports whether the permission is already granted and, if not,
 * starts a request. All five methods follow the same path: they check the permission, and when it
 * is missing they either show an explanation dialog whose OK button asks for it, or ask at once.
 * In both cases they return false right away. The user's answer arrives later in the activity's
 * permission result callback, tagged with this class's request code for that permission. The
 * context passed in must be an Activity, because it is cast to one for the request.
 */
package com.valtarex.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class MyPermissions {

    /**
     * Request codes echoed back to the activity's result callback, where they tell the five
     * requests apart; they must stay distinct.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int MY_PERMISSIONS_REQUEST_MICROPHONE = 101;
    public static final int MY_PERMISSIONS_REQUEST_CALL = 102;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 103;

    /**
     * Returns true only when fine location is granted now; false means a request is pending, not
     * that the user refused, so callers must wait for the result callback.
     */
    public static boolean checkLocationPermission(final Context context)
    {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, which is when an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("This app needs location access");
                alertBuilder.setMessage("Please grant location access so this app can detect peripherals.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is made only if the user taps OK; closing the dialog any
                        // other way leaves no request pending.
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                // On a first request, or after the user chose not to be asked again, either the
                // system dialog or an immediate denial follows.
                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Same flow as the location check, applied to the camera with request code 100.
     */
    public static boolean checkCameraPermission(final Context context)
    {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    android.Manifest.permission.CAMERA)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("This app needs camera access");
                alertBuilder.setMessage("Please grant camera access so this app can capture images.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{android.Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                // No explanation is due, so the camera request goes straight to the system.
                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
            return false;
        }
        return true;
    }

    /**
     * Same flow for audio recording, tagged with request code 101.
     */
    public static boolean checkMicrophonePermission(final Context context)
    {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    android.Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("This app needs microphone access");
                alertBuilder.setMessage("Please grant microphone access so this app can record audio.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_MICROPHONE);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_MICROPHONE);
            }
            // Returned before the user answers; whether the permission was granted shows only in
            // the callback.
            return false;
        }
        return true;
    }

    /**
     * Same flow for the outgoing-calls permission, tagged with request code 102.
     */
    public static boolean checkCallPermission(final Context context)
    {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    android.Manifest.permission.PROCESS_OUTGOING_CALLS)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("This app needs call access");
                alertBuilder.setMessage("Please grant call access so this app can dial numbers.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                                MY_PERMISSIONS_REQUEST_CALL);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                        MY_PERMISSIONS_REQUEST_CALL);
            }
            return false;
        }
        return true;
    }

    /**
     * Same flow for writing to external storage, tagged with request code 103.
     */
    public static boolean checkStoragePermission(final Context context)
    {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("This app needs storage access");
                alertBuilder.setMessage("Please grant storage access so this app can store data.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_STORAGE);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions((Activity)context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
            // As in the other checks, false here means only that the storage permission is not
            // granted yet.
            return false;
        }
        return true;
    }
}
