/*
 * Shows a full-screen dialog that previews the rear camera and decodes QR codes from preview
 * frames. Each new label's text goes to the OnLabel callback, and the string it returns is shown.
 * Frames are taken one at a time: nextFrame registers a one-shot preview callback, the frame is
 * decoded on a single background thread, and the result comes back on the UI thread, which
 * schedules the next nextFrame. The camera is opened in surfaceCreated and released in
 * surfaceDestroyed. Dismissing sets closed, releases the camera and stops the decoder for good,
 * and each callback checks closed first so late frames do nothing.
 */
package com.lorvanex.customer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ParcelScanner extends Dialog implements SurfaceHolder.Callback {
    /**
     * Called on the UI thread with the decoded text; whatever it returns replaces the on-screen
     * message.
     */
    interface OnLabel { String accept(String value); }
    private final Activity activity;
    private final OnLabel onLabel;
    private final TextView message;
    /**
     * A single thread, so at most one frame is decoded at a time; the one-shot callback chain also
     * keeps only one frame in flight.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private Camera camera;
    /**
     * Set only by closeCamera and never cleared, so a dismissed scanner cannot restart; a new
     * instance is needed.
     */
    private boolean closed = false;
    /**
     * previous and lastRead are read and written only on the UI thread, inside the repeat filter
     * below.
     */
    private String previous = "";
    private long lastRead = 0L;

    ParcelScanner(Activity activity, OnLabel onLabel) {
        super(activity);
        this.activity = activity; this.onLabel = onLabel;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 24, 20, 24); root.setBackgroundColor(0xffffffff);
        message = new TextView(activity); message.setText("Point the camera at a numbered Lorvanex parcel QR label.");
        message.setTextSize(18); message.setTextColor(0xff000000); message.setPadding(0,0,0,20);
        // A polite live region lets screen readers announce each status message set after a scan.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message);
        SurfaceView view = new SurfaceView(activity); view.getHolder().addCallback(this);
        // Height 0 with weight 1 gives the preview all the space left between the message and the
        // button.
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(activity); close.setText("Done scanning"); root.addView(close);
        close.setOnClickListener(v -> dismiss());
        setContentView(root);
        // Runs on every way the dialog closes, including the Done button and back press, so the
        // camera and decoder are freed either way.
        setOnDismissListener(v -> closeCamera());
    }

    /**
     * The layout is set after super.show() so it is not replaced by the dialog's default size;
     * keep-screen-on stops the display sleeping while the camera is aimed.
     */
    @Override public void show() { super.show(); getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // A surface created after dismissal must not reopen the camera.
        if (closed) return;
        try {
            int index = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop breaks right after a match, so info still holds the chosen camera's data,
            // which the orientation step below relies on.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { index = i; break; } }
            if (index < 0) throw new IllegalStateException("No rear camera");
            camera = Camera.open(index);
            Camera.Parameters parameters = camera.getParameters();
            // NV21 starts with a full-resolution luminance plane, which is what
            // PlanarYUVLuminanceSource reads in the decoder.
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Largest preview size up to 1280 pixels wide
            Camera.Size best = null;
            // For example, among 1920x1080, 1280x720 and 640x480, the first is skipped for width
            // and 1280x720 wins on area; if every size is wider than 1280, best stays null and the
            // camera's default size is kept.
            for (Camera.Size size : sizes) if (size.width <= 1280 && (best == null || size.width * size.height > best.width * best.height)) best = size;
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            // Continuous focus is set only when listed as supported, so an unknown mode does not
            // reach setParameters.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            // For example, a sensor mounted at 90 with the display at ROTATION_90 gives
            // (90 - 90 + 360) % 360 = 0.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation(); int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
            // Adding 360 before the modulo keeps the result in 0..359 when degrees exceeds the
            // sensor angle; e.g. sensor 0 at ROTATION_90 gives 270. This turns only the on-screen
            // preview, not the frame bytes given to the decoder.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            // The decode loop starts only once the preview runs, since one-shot callbacks deliver
            // preview frames.
            camera.setPreviewDisplay(holder); camera.startPreview(); nextFrame();
        } catch (Exception e) { closeCamera(); message.setText("Camera unavailable. Close the scanner and enter the numbered labels manually."); }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * The surface goes when the app leaves the screen: the camera is released while the scanner
     * stays open, and surfaceCreated opens it again when the surface comes back.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { releaseCamera(); }

    private void nextFrame() {
        // camera is null after surfaceDestroyed, so a delayed call while the surface is gone ends
        // the loop until surfaceCreated starts it again.
        if (closed || camera == null) return;
        try {
            camera.setOneShotPreviewCallback((data, source) -> {
                if (closed) return;
                Camera.Size size;
                // The frame size is read from the camera that produced the frame; if that fails
                // the frame is dropped and no further frame is requested from here.
                try { size = source.getParameters().getPreviewSize(); } catch (RuntimeException e) { return; }
                decoder.submit(() -> {
                    // A fresh reader per frame keeps all decoding state inside this task, and the
                    // hint limits the search to QR codes.
                    String found = null; MultiFormatReader reader = new MultiFormatReader();
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                    reader.setHints(hints);
                    try {
                        // The crop is the whole frame, so data must hold at least width*height
                        // luminance bytes, which an NV21 frame of this preview size does.
                        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
                        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance));
                        // decodeWithState keeps the hints set above, whereas decode would replace
                        // them; any ReaderException, such as no code found, leaves found null.
                        found = reader.decodeWithState(bitmap).getText();
                    } catch (ReaderException ignored) {
                    } finally { reader.reset(); }
                    String finalRead = found;
                    // message, previous and lastRead are only touched on the UI thread, and the
                    // next frame is requested even when nothing was found.
                    activity.runOnUiThread(() -> {
                        if (closed) return;
                        long now = android.os.SystemClock.elapsedRealtime();
                        // The same label is reported again only after 2.5 seconds
                        if (finalRead != null && (!finalRead.equals(previous) || now - lastRead > 2500)) { previous = finalRead; lastRead = now; message.setText(onLabel.accept(finalRead)); }
                        // The 180 ms pause plus decode time keeps requests to about five frames a
                        // second at most.
                        message.postDelayed(this::nextFrame, 180);
                    });
                });
            });
        } catch (RuntimeException e) { closeCamera(); message.setText("Camera stopped. Close and reopen the scanner, or enter labels manually."); }
    }

    /**
     * closed is set first so callbacks already queued return early; shutdownNow drops any decode
     * task still waiting.
     */
    private void closeCamera() { closed = true; releaseCamera(); decoder.shutdownNow(); }
    /**
     * Errors from stopping an already-failed camera are ignored so release still runs, and nulling
     * the field feeds the null checks in nextFrame.
     */
    private void releaseCamera() { if (camera != null) { try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (RuntimeException ignored) {} camera.release(); camera = null; } }
}
