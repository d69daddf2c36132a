/*
 * The camera is opened when the preview surface is created and released when it is destroyed, so
 * it lives only as long as the surface. Every frame is decoded as it arrives, and the first
 * success stops the frames and closes the screen with the result.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Shows the back camera and decodes its preview frames until one holds a QR code, then returns
 * RESULT_OK with the code's text in the "SCAN_RESULT" extra.
 */
public class QRCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * A single reader serves every frame; its hints are set once in onCreate.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private Camera.Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        // Restricting the formats to QR_CODE means other barcode types are never tried.
        mReader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous focus is used only where supported; otherwise the camera's default focus
            // mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // The size is read after any parameter change, so it matches the frames that follow.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Only the on-screen preview is rotated; the frame data still arrives in the sensor's
            // orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // No camera, or it is in use: nothing can be scanned.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The callback is cleared before release, so no frame reaches a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Frames are NV21, whose first width*height bytes are the luminance plane zxing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop region covers the whole frame, and the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
                0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            String text = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Stopping the frames at once means the result is set only once.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } catch (ReaderException e) {
            // No code in this frame; the next one is tried.
        } finally {
            // The reader is reset after every attempt, found or not, so no decoding state carries
            // over to the next frame.
            mReader.reset();
        }
    }
}
