package de.nortetro.warpcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Helpers shared by the tests: the device's cameras, the app's start and its private state. */
final class TestSupport {
	static final String TRACKER_TAG = "GoogleAnalyticsTracker";

	/** Gives the device a back camera (id 0) and, if asked, a front camera (id 1). */
	static void addCameras(boolean front) {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		if (front)
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * Starts the launcher activity as Android does, the manifest's application first, and hands it
	 * its new preview surface once it shows.
	 */
	static ActivityController<de.nortetro.warpcam.free.WarpCamActivity> launch() {
		ActivityController<de.nortetro.warpcam.free.WarpCamActivity> controller = Robolectric
				.buildActivity(de.nortetro.warpcam.free.WarpCamActivity.class).setup();
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface(new SurfaceTexture(0));
			}

			@Override
			public boolean isCreating() {
				return true;
			}
		};
		controller.get().surfaceChanged(holder, PixelFormat.OPAQUE, 320, 240);
		return controller;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("No field " + name);
	}

	static Camera camera(WarpCamActivity activity) {
		return field(activity, "m_camera");
	}

	/** The hits the analytics tracker logged since the last call. */
	static List<String> trackerHits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TRACKER_TAG))
			hits.add(item.msg);
		ShadowLog.clear();
		return hits;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An NV21 frame, bright (white) left of column edge and dark (black) from there on. */
	static byte[] frame(int width, int height, int edge) {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < width * height; i++)
			frame[i] = (byte) (i % width < edge ? 235 : 16);
		return frame;
	}

	/** Delivers a frame through the camera's preview callback; returns what the screen shows. */
	static Bitmap showFrame(WarpCamActivity activity, byte[] frame) {
		shadowOf(camera(activity)).invokePreviewCallback(frame);
		return field(field(activity, "m_pictureView"), "m_Bitmap");
	}

	static boolean isBright(int color) {
		return Color.red(color) > 200 && Color.green(color) > 200 && Color.blue(color) > 200;
	}

	/** A JPEG of the given size, bright on the left half and dark on the right. */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				bitmap.setPixel(x, y, x < width / 2 ? Color.WHITE : Color.BLACK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/**
	 * Presses the shutter; the camera delivers a 80x60 JPEG. Waits for the warped picture and
	 * opens the picture screen with the intent the camera screen started.
	 */
	static ActivityController<de.nortetro.warpcam.free.PictureDisplayActivity> takePhoto(
			WarpCamActivity activity) throws InterruptedException {
		PhotoCameraShadow.s_jpeg = jpeg(80, 60);
		activity.findViewById(R.id.camera_button).performClick();
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(50);
			idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		if (started == null)
			throw new AssertionError("No picture screen started");
		assertEquals(de.nortetro.warpcam.free.PictureDisplayActivity.class.getName(),
				started.getComponent().getClassName());
		return Robolectric.buildActivity(de.nortetro.warpcam.free.PictureDisplayActivity.class,
				started).setup();
	}
}
