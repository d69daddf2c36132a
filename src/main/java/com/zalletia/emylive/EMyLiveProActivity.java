/*
 * The camera lives from onResume, or from a granted permission, to onPause, while the preview
 * surface has its own lifetime. Preview starts from whichever of openCamera and surfaceCreated
 * runs second, since it needs both. Every frame replaces mFrame, and the capture button converts
 * the latest one using the camera's preview size.
 */
package com.zalletia.emylive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.zalletia.hisenseshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The capture screen: shows the camera and, on the capture button, saves the picture on screen
 * (the latest preview frame) as a JPEG in the Pictures folder. It then finishes with result code
 * 10 and the saved path in the extra "saved_file_name".
 */
public class EMyLiveProActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	public static final int RESULT_SAVED = 10;
	public static final String EXTRA_SAVED_FILE_NAME = "saved_file_name";

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private byte[] mFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_capture_camera);
		((SurfaceView) findViewById(R.id.remote_camera_preview)).getHolder().addCallback(this);
		findViewById(R.id.remote_capture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePicture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, because the camera is released in every onPause.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as when the request is cancelled, counts as a refusal and closes the
		// screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			finish();
		}
	}

	private void openCamera() {
		// onResume and the permission result can both reach this, so a camera already open is
		// kept.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Both a null result (no camera to open) and a thrown error end up here, so either one
		// shows the toast and closes the screen.
		if (mCamera == null) {
			Toast.makeText(this, R.string.remote_camera_unavailable, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mCamera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated starts the preview later.
		if (mHolder != null) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release, so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// If the camera is not open yet, for example while permission is pending, openCamera
		// starts the preview later.
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the reference is kept, and each new frame replaces the last one.
		mFrame = data;
	}

	private void savePicture() {
		// Before the first frame arrives, or after onPause, the button does nothing.
		if (mFrame == null || mCamera == null) {
			return;
		}
		// The conversion needs the frame's exact size to find where the chroma plane starts.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		Bitmap picture = nv21ToBitmap(mFrame, size.width, size.height);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "EMyLive_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// The stream is closed even when compress throws.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.remote_capture_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// The result code is 10 rather than RESULT_OK, and callers must check for that value.
		setResult(RESULT_SAVED, new Intent().putExtra(EXTRA_SAVED_FILE_NAME, file.getAbsolutePath()));
		finish();
	}

	/** The camera's preview format, NV21 (a Y plane, then interleaved V/U at half resolution), to RGB. */
	private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			// The V/U plane starts after width*height luma bytes, and each chroma row serves two
			// picture rows. For example, with width 4 and height 2, rows 0 and 1 both read chroma
			// from index 8.
			int uv = width * height + (j >> 1) * width;
			for (int i = 0; i < width; i++) {
				int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
				// Clearing the low bit makes columns 2k and 2k+1 share the pair at 2k (V) and 2k+1
				// (U). For example, i=5 reads V at uv+4 and U at uv+5.
				int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
				int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
				// These are fixed-point weights scaled by 1024 and shifted back down. For example,
				// white luma 235 gives y=219, and 1192*219>>10 = 254 for each channel when u and v
				// are 0.
				int r = clamp((1192 * y + 1634 * v) >> 10);
				int g = clamp((1192 * y - 833 * v - 400 * u) >> 10);
				int b = clamp((1192 * y + 2066 * u) >> 10);
				// Alpha is always opaque, and the channels are packed as ARGB.
				argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		// Keeps each channel within 0..255 so it cannot spill into its neighbours' bits when
		// packed.
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
