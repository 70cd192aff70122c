/*
 * Runs a portrait camera capture screen. onCreate opens the camera with up to three attempts,
 * picks 4:3 preview and picture sizes, fits a preview box to the screen, and posts message 1 so
 * the handler attaches the preview. Capture sets a JPEG rotation from the last sensor reading and
 * autofocuses; on success it takes a picture whose bytes are copied into pic and shown rotated in
 * photo_view. Save writes pic on a worker thread, registers it with the media store and posts
 * message 2 to finish, while cancel returns to the preview. onPause and onResume release and
 * reopen the camera, sharing mParams, mPreview and previewParams.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorriza.g1230ac.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Capture screen that shows a portrait preview and takes one JPEG after autofocus. On save it
 * writes the JPEG to the "path" extra and returns RESULT_OK, or RESULT_CANCELED when the write
 * fails; back returns RESULT_CANCELED.
 */
public class CameraViewActivity extends Activity
{
	/**
	 * The open camera: null after onPause or back releases it, and read by capture, onPause and
	 * onResume.
	 */
	Camera mCamera = null;
	/**
	 * The settings of the camera released at pause, given to the one opened again at resume.
	 */
	Camera.Parameters mParams = null;
	CameraPreview mPreview;
	FrameLayout previewFrame;

	Button captureButton;
	Button cancelButton;
	Button saveButton;

	/**
	 * JPEG bytes of the last picture. It is set to null before each takePicture, so save does
	 * nothing until the picture callback copies new data in.
	 */
	byte[] pic = null;

	/**
	 * Last known device orientation in degrees from the sensor listener. Unknown readings are
	 * skipped, so the previous value stays.
	 */
	int deviceOrientation = 0;

	Handler mHandler = null;

	/**
	 * Target path from the "path" extra, written by the save thread.
	 */
	String filepath;

	OrientationEventListener orientationListener = null;
	/**
	 * Preview size fitted in onCreate and reused each time message 1 builds a new preview.
	 */
	ViewGroup.LayoutParams previewParams;

	/**
	 * Shows the captured picture while the preview frame is hidden.
	 */
	ImageView photo_view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera);

		// Sensor
		orientationListener = new OrientationEventListener(getApplicationContext())
		{
			public void onOrientationChanged(int orientation)
			{
				if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
					deviceOrientation = orientation;
			}
		};
		// Enabled here and disabled only in onDestroy.
		orientationListener.enable();

		// Handler
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 0 means the camera could not be opened, 1 attaches the preview, 2 finishes with
				// the result in arg1, RESULT_OK once the picture was saved. The handler is created
				// on the main thread, so all three run there even when sent from the save thread.
				switch (msg.what)
				{
					case 0 :
						new AlertDialog.Builder(CameraViewActivity.this).setTitle(getResources().getString(R.string.info))
						                                                .setMessage(getResources().getString(R.string.cameraunavailable))
						                                                .setPositiveButton(getResources().getString(R.string.confirm),
						                                                                   new DialogInterface.OnClickListener()
						                                                                   {
							                                                                   @Override
							                                                                   public void onClick(
							                                                                                       DialogInterface dialog,
							                                                                                       int whichButton)
							                                                                   {
								                                                                   finish();
							                                                                   }
						                                                                   })
						                                                .show();
						break;
					// Handled only after onCreate returns, by which time previewParams holds the fitted
					// size.
					case 1 :
						// A new preview is built each time this runs, both at start and after
						// onResume has removed the old one.
						mPreview = new CameraPreview(CameraViewActivity.this, mCamera);
						previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
						mPreview.setLayoutParams(previewParams);
						previewFrame.addView(mPreview);
						break;
					case 2 :
						Intent i = new Intent();
						CameraViewActivity.this.setResult(msg.arg1, i);
						finish();
						break;
					default :
						break;
				}
			}
		};

		Intent intent = getIntent();
		filepath = intent.getStringExtra("path");

		// View
		Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera cam)
			{
				// The data array is copied so that pic holds its own bytes after the callback
				// returns.
				pic = new byte[data.length];
				System.arraycopy(data, 0, pic, 0, data.length);

				java.lang.System.gc();
				Bitmap bit = BitmapFactory.decodeByteArray(data, 0, data.length);

				photo_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				android.graphics.Matrix m = new android.graphics.Matrix();
				// A 90 degree turn about the centre makes the landscape sensor image upright on
				// the portrait screen; createBitmap then returns a bitmap with width and height
				// swapped.
				m.setRotate(90, bit.getWidth() / 2f, bit.getHeight() / 2f);
				try
				{
					// If the rotated copy cannot be allocated, the catch shows the unrotated
					// bitmap instead.
					Bitmap bit2 = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), m, true);
					bit.recycle();
					photo_view.setImageBitmap(bit2);
				}
				catch (OutOfMemoryError ex)
				{
					ex.printStackTrace();
					photo_view.setImageBitmap(bit);
				}

				// Stopping the preview leaves the screen on the taken picture until cancel
				// restarts it.
				mPreview.stopPreview();
			}
		};

		photo_view = (ImageView) findViewById(R.id.photo_view);
		photo_view.setVisibility(android.view.View.GONE);

		// button
		captureButton = (Button) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Camera.Parameters params = mCamera.getParameters();
				// Rounds the orientation to the nearest quarter turn and adds the 90 the portrait
				// display uses. Example: 100 gives 145/90=1, so 90+90=180; 330 gives 375/90=4, so
				// 90+360=450, and the modulo makes it 90.
				int rot = 90 + (deviceOrientation + 45) / 90 * 90;
				rot = rot % 360;
				params.setRotation(rot);
				mCamera.setParameters(params);

				// Hidden while focusing so that a second capture cannot start; it is shown again
				// if focus fails.
				captureButton.setVisibility(android.view.View.GONE);
				mCamera.autoFocus(new Camera.AutoFocusCallback()
				{
					@Override
					public void onAutoFocus(boolean success, Camera camera)
					{
						if (success)
						{
							pic = null;
							// Only the JPEG callback is passed, so shutter and raw data are not
							// requested.
							mCamera.takePicture(null, null, pictureCallback);
							saveButton.setVisibility(android.view.View.VISIBLE);
							cancelButton.setVisibility(android.view.View.VISIBLE);

							// The views switch before the picture arrives, so save can be pressed
							// while pic is still null, which its guard handles.
							previewFrame.setVisibility(android.view.View.GONE);
							photo_view.setVisibility(android.view.View.VISIBLE);
						}
						else
						{
							captureButton.setVisibility(android.view.View.VISIBLE);
							Toast.makeText(CameraViewActivity.this,
							               getResources().getString(R.string.focusunavailable),
							               Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Until the camera has delivered the new picture there is nothing to save.
				if (pic == null)
					return;
				// Hiding both buttons makes save run only once; message 2 finishes the activity
				// whatever the result.
				saveButton.setVisibility(android.view.View.GONE);
				cancelButton.setVisibility(android.view.View.GONE);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Stays RESULT_CANCELED unless every step through the broadcast completes;
						// caught file errors are still reported through message 2.
						int result = Activity.RESULT_CANCELED;
						try
						{
							File pictureFile = new File(filepath);

							FileOutputStream fos = new FileOutputStream(pictureFile);
							try
							{
								fos.write(pic);
							}
							finally
							{
								// The finally closes the stream even when write throws; a failing
								// close also lands in the IOException catch.
								fos.close();
							}

							Uri uri = Uri.fromFile(pictureFile);

							ContentValues values = new ContentValues();
							// Records the file in the media store by its absolute path, with the
							// app name as title, then asks the media scanner to scan the same URI.
							values.put(MediaStore.Images.Media.DATA, pictureFile.getAbsolutePath());
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							values.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));

							getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
							result = Activity.RESULT_OK;
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						// Posted to the handler so that setResult and finish run on the main
						// thread.
						mHandler.obtainMessage(2, result, 0).sendToTarget();
					}
				}).start();
			}
		});

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				captureButton.setVisibility(android.view.View.VISIBLE);
				saveButton.setVisibility(android.view.View.GONE);
				cancelButton.setVisibility(android.view.View.GONE);
				mPreview.startPreview();
				photo_view.setVisibility(android.view.View.GONE);
				previewFrame.setVisibility(android.view.View.VISIBLE);
			}
		});

		saveButton.setVisibility(android.view.View.GONE);
		cancelButton.setVisibility(android.view.View.GONE);

		try
		{
			// Up to three tries, 20 ms and then 30 ms apart. After the third failure message 0
			// shows the dialog and onCreate returns before any parameters are set, so message 1 is
			// never sent.
			if (mCamera == null)
				mCamera = Camera.open();
		}
		catch (Exception e)
		{
			try
			{
				// Wait briefly before retrying
				Thread.sleep(20);
			}
			catch (InterruptedException e1)
			{
			}

			try
			{
				if (mCamera == null)
					mCamera = Camera.open();
			}
			catch (Exception e1)
			{
				try
				{
					Thread.sleep(30);
				}
				catch (InterruptedException e2)
				{
				}

				try
				{
					if (mCamera == null)
						mCamera = Camera.open();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();

					mHandler.sendEmptyMessage(0);
					return;
				}
			}
		}

		Camera.Parameters params = mCamera.getParameters();

		// preview
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		// Keeps the widest preview size with exactly 4:3 width to height; index 0 stays if none
		// matches. Example: 640x480 passes (1920 equals 1920), and 1280x720 fails (2160 against
		// 2880).
		int previewIndex = 0;
		int wLargest = 0;
		for (int i = 0; i < previewSizes.size(); i++)
		{
			if (previewSizes.get(i).width * 3 != previewSizes.get(i).height * 4)
				continue;
			if (wLargest >= previewSizes.get(i).width)
				continue;

			wLargest = previewSizes.get(i).width;
			previewIndex = i;
		}

		params.setPreviewSize(previewSizes.get(previewIndex).width, previewSizes.get(previewIndex).height);

		// photo
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
		int photoIndex = 0;
		wLargest = 0;
		for (int i = 0; i < pictureSizes.size(); i++)
		{
			if (pictureSizes.get(i).width * 3 != pictureSizes.get(i).height * 4)
				continue;
			if (wLargest >= pictureSizes.get(i).width)
				continue;
			// The same 4:3 rule applies to the picture, but widths of 1800 or more are skipped, so
			// 1600x1200 can win while 2048x1536 cannot.
			if (pictureSizes.get(i).width >= 1800)
				continue;

			wLargest = pictureSizes.get(i).width;
			photoIndex = i;
		}

		params.setPictureSize(pictureSizes.get(photoIndex).width, pictureSizes.get(photoIndex).height);
		// The JPEG image format, matching the "image/jpeg" type recorded on save.
		params.setPictureFormat(ImageFormat.JPEG);

		// Set
		mCamera.setParameters(params);
		// Turns the preview 90 degrees for the portrait layout. The same base 90 appears in the
		// capture rotation and the bitmap rotation.
		mCamera.setDisplayOrientation(90);

		// position
		int targetWidth = pictureSizes.get(photoIndex).width;
		int targetHeight = pictureSizes.get(photoIndex).height;

		// Picture width over height, for example 1600/1200, about 1.333. Because the preview is
		// turned, it serves as the height-to-width ratio of the box.
		float ratio = ((float) targetWidth) / targetHeight;

		int width = 0;
		int height = 0;

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		// Swaps so that w is the short side and h the long side, whatever the current screen
		// orientation.
		if (w > h)
		{
			width = w;
			w = h;
			h = width;
		}

		width = w;
		height = h;

		// Fits the largest box of that ratio in the screen. Example: a 1080x1920 screen gives 1.78
		// > 1.333, so height becomes 1440 and width stays 1080; otherwise height stays and width
		// shrinks.
		if (h / (float) w > ratio)
			height = (int) (width * ratio);
		else
			width = (int) (height / ratio);

		previewParams = new ViewGroup.LayoutParams(width, height);

		mHandler.sendEmptyMessage(1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The camera is released whenever the activity leaves the foreground; onResume opens it
		// again.
		if (mCamera != null)
		{
			mPreview.stopPreview();
			// Parameters are read before release because the Camera object cannot be queried
			// afterwards.
			mParams = mCamera.getParameters();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// After a pause the camera is opened again with the settings onCreate chose, on a new
		// preview (message 1).
		if (mCamera == null && mPreview != null)
		{
			try
			{
				mCamera = Camera.open();
			}
			catch (Exception e)
			{
				mHandler.sendEmptyMessage(0);
				return;
			}
			// Reapplies the saved sizes, format and the last capture rotation to the new camera.
			mCamera.setParameters(mParams);
			mCamera.setDisplayOrientation(90);
			// The old preview is removed so that message 1 can add one bound to the reopened
			// camera.
			previewFrame.removeView(mPreview);
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDestroy()
	{
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		java.lang.System.gc();

		orientationListener.disable();

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// On back the camera is released here at once, and onPause then finds mCamera null.
		if (mCamera != null)
		{
			mPreview.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		Intent i = new Intent();
		CameraViewActivity.this.setResult(Activity.RESULT_CANCELED, i);
		finish();
	}
}
