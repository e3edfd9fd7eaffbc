package de.nortetro.warpcam;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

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

	/** Starts the launcher activity as Android does, the manifest's application first. */
	static ActivityController<de.nortetro.warpcam.free.WarpCamActivity> launch() {
		return Robolectric.buildActivity(de.nortetro.warpcam.free.WarpCamActivity.class).setup();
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
}
