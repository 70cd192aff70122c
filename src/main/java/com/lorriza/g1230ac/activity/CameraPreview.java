/*
 * Shows the camera's live image on a surface view. The camera is handed in and never opened or
 * released here. The preview starts only once the surface has been created, and startPreview and
 * stopPreview let the screen pause and resume it.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live picture of the camera: it starts the preview on its surface once the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void startPreview() {
		mCamera.startPreview();
	}

	public void stopPreview() {
		mCamera.stopPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display can only be attached after the surface exists; an I/O failure leaves the
		// preview off.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
