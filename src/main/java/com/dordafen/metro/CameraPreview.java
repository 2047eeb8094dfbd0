/*
 * Shows the live picture of the first back-facing camera on this SurfaceView. onAttachedToWindow
 * finds and opens that camera into the shared camera field. The surface callbacks, registered in
 * the constructor, start the preview when the surface is created and stop it when the surface is
 * destroyed. onDetachedFromWindow stops and releases the camera. Every step checks camera for
 * null, so a device without a usable back camera shows an empty view and does not crash.
 */
package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Live picture of the back camera. The camera is opened when the view is attached to a window
 * and released when it is detached; camera stays null when it cannot be opened.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public Camera camera;
    /**
     * Index of the first back-facing camera, or -1 while none is found. displayOrientation reads
     * this camera's info, and it is only reached after camera was opened from this index.
     */
    private int cameraId = -1;

    public CameraPreview(Context context) {
        super(context);
        // Hooks this view into its own surface's lifecycle, which is what starts and stops the
        // preview.
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                // The break keeps the lowest matching index, so with two back cameras the first
                // one is used.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            camera = cameraId >= 0 ? Camera.open(cameraId) : null;
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "camera not available", e);
            camera = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so that a later
            // surfaceDestroyed or a second detach does nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // Orientation is set before the preview is started on the holder.
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CameraPreview", "preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Turns the picture so it stands upright on the screen, whichever way the display is turned. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // The screen's rotation is subtracted from the sensor's mounting angle; adding 360 keeps
        // the result from going negative. Example: with a sensor at 90 and the display at
        // ROTATION_90, (90 - 90 + 360) % 360 = 0; with the display at ROTATION_0 it is 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
