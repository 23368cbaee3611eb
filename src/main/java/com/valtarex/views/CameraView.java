package com.valtarex.views;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valtarex.adapters.OnHandleClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live camera preview. takePicture() saves a JPEG into the app's pictures folder and reports
 * it with listener.handleItem(0, [absolute file path]).
 * When no camera is passed in, the view opens one itself (the front camera if there is one,
 * otherwise the first camera) and releases it when the preview goes away.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    private final OnHandleClickListener listener;
    private Camera camera;
    private boolean ownCamera;
    private int cameraId = -1;
    private boolean capturing;

    public CameraView(Context context, Camera camera, OnHandleClickListener listener) {
        super(context);
        this.camera = camera;
        this.listener = listener;
        getHolder().addCallback(this);
    }

    /**
     * Takes one JPEG picture. A call made while the previous picture is still being saved is
     * ignored.
     */
    public void takePicture() {
        if (capturing) return;
        if (camera == null) openCamera();
        capturing = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                capturing = false;
                // The preview stops when a picture is taken, so it is restarted for the next one.
                cam.startPreview();
                File file = savePicture(data);
                if (file != null) {
                    List<String> params = new ArrayList<>();
                    params.add(file.getAbsolutePath());
                    listener.handleItem(0, params);
                }
            }
        });
    }

    private File savePicture(byte[] data) {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = getContext().getFilesDir();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Saving the picture failed", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void openCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0 && count > 0) cameraId = 0;
        camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        ownCamera = true;
    }

    private void releaseCamera() {
        if (camera != null && ownCamera) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraId = -1;
            capturing = false;
        }
    }

    /**
     * Turns the preview and the saved picture upright for the current display rotation. Only
     * possible for a camera this view opened, because the camera id is needed.
     */
    private void applyOrientation() {
        if (cameraId < 0 || getDisplay() == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplay().getRotation() * 90;
        int preview;
        int picture;
        // The display rotation turns the other way from the device, so the picture takes the
        // device's angle as 360 - degrees.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so its rotation is counted the other way.
            preview = (360 - (info.orientation + degrees) % 360) % 360;
            picture = (info.orientation + degrees) % 360;
        } else {
            preview = (info.orientation - degrees + 360) % 360;
            picture = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(preview);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(picture);
        camera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) openCamera();
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Starting the preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) return;
        camera.stopPreview();
        applyOrientation();
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Restarting the preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) return;
        camera.stopPreview();
        releaseCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseCamera();
        super.onDetachedFromWindow();
    }
}
