/*
 * Looks up optional Camera and Camera.Parameters methods by name once, in the static initializer,
 * and stores them as Method fields. Each public call then runs the stored method through
 * tryInvocation. If the method is null or the call fails, it falls back to an older Camera call or
 * a fixed default. Opening a camera tries the indexed open first, then a vendor-specific
 * front-camera factory, then Camera.open(). Argument and access errors during a call are printed
 * and treated as failure. An exception thrown by the camera method itself is rethrown wrapped in a
 * RuntimeException.
 */
package de.nortetro.warpcam;

import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *	Uses reflection to use 2.2 and 2.3 specific methods in older versions
 */
public class CameraWrapper {
	private static final String TAG = "CameraWrapper";

	private static Method m_setPreviewWithCallbackBuffer;
	private static Method m_addCallbackBuffer;
	private static Method m_isZoomSupported;
	private static Method m_setZoom;
	private static Method m_getMaxZoom;

	private static Method m_open;
	private static Method m_getCameraInfo;
	private static Method m_getNumberOfCameras;
	private static Method m_motorolaCamera;
	private static Class<?> m_cameraInfoClass;

	static {
		initCompatibility();
	}

	/**
	 * Each try block loads one group of methods. If any member of a group is missing, the whole
	 * group is set to null, so a half-loaded group is never used.
	 */
	private static void initCompatibility() {
		try {
			m_setPreviewWithCallbackBuffer = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
			m_addCallbackBuffer = Camera.class.getMethod("addCallbackBuffer", byte[].class);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "Failed loading 2.2 API, using old API");
			m_setPreviewWithCallbackBuffer = null;
			m_addCallbackBuffer = null;
		}

		try {
			m_isZoomSupported = Camera.Parameters.class.getMethod("isZoomSupported");
			m_setZoom = Camera.Parameters.class.getMethod("setZoom", int.class);
			m_getMaxZoom = Camera.Parameters.class.getMethod("getMaxZoom");
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "Failed loading 2.2 API, using old API");
			m_isZoomSupported = null;
			m_setZoom = null;
			m_getMaxZoom = null;
		}

		try {
			m_open = Camera.class.getMethod("open", int.class);
			m_getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
			try {
				m_cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			} catch (ClassNotFoundException e) {
				// A missing CameraInfo class is turned into NoSuchMethodException so that the same
				// catch clears the whole indexed-camera group.
				throw new NoSuchMethodException();
			}
			m_getCameraInfo = Camera.class.getMethod("getCameraInfo", int.class, m_cameraInfoClass);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "Failed loading 2.3 API, using old API");
			m_open = null;
			m_getNumberOfCameras = null;
			m_getCameraInfo = null;
			m_cameraInfoClass = null;

			// The vendor factory is looked up only when the indexed API is absent. Any exception
			// here leaves m_motorolaCamera null.
			try {
				Class<?> cls = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
				m_motorolaCamera = cls.getDeclaredMethod("getFrontCamera");
			} catch (Exception ex) {
				Log.d(TAG, "Failed to load Motorola API");
				m_motorolaCamera = null;
			}
		}
	}

	/**
	 * A null method returns FAILED without invoking anything, so callers can pass fields that
	 * failed to load. A method that returns null or is void still counts as a success, with m_obj
	 * set to null.
	 */
	private static MethodResult tryInvocation(Method method, Object recv, Object... args) {
		if (method == null) {
			return MethodResult.FAILED;
		} else {
			try {
				Object obj = method.invoke(recv, args);
				return new MethodResult(true, obj);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			return MethodResult.FAILED;
		}
	}

	private static MethodResult tryStaticInvocation(Method method, Object... args) {
		return tryInvocation(method, null, args);
	}
	
	/**
	 * Example: with the indexed API present, open(1) returns camera 1. Without it, an id equal to
	 * CAMERA_FACING_FRONT (1) uses the vendor factory if that loaded. Every other case falls back
	 * to Camera.open(), which ignores cameraId.
	 */
	public static Camera open(int cameraId) {
		MethodResult res = tryStaticInvocation(m_open, cameraId);
		if (res.m_success) {
			return (Camera) res.m_obj;
		} else if (m_motorolaCamera != null && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			res = tryStaticInvocation(m_motorolaCamera);
			if (res.m_success) {
				return (Camera) res.m_obj;
			}
		}
		return Camera.open();
	}
	
	@Deprecated
	public static int getCameraOrientation(int cameraId) {
		if (m_cameraInfoClass != null) {
			try {
				// 90 is also the result when CameraInfo is unavailable, when getCameraInfo fails,
				// or when one of the swallowed reflection exceptions occurs.
				int rotation = 90;
				// Creates an empty CameraInfo for getCameraInfo to fill in. The orientation field
				// is read back from it by name.
				Object info = m_cameraInfoClass.newInstance();
				MethodResult res = tryStaticInvocation(m_getCameraInfo, cameraId, info);
				if (res.m_success) {
					Field field = info.getClass().getField("orientation");
					rotation = field.getInt(info);
					return rotation;
				}
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			}
		}
		return 90;
	}
	
	public static boolean isFrontFacing(int cameraId) {
		if (m_cameraInfoClass != null) {
			try {
				Object info = m_cameraInfoClass.newInstance();
				MethodResult res = tryStaticInvocation(m_getCameraInfo, cameraId, info);
				if (res.m_success) {
					Field field = info.getClass().getField("facing");
					return field.getInt(info) == Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			}
		}
		// Without CameraInfo, a camera counts as front-facing only when the vendor factory loaded
		// and the id equals the front constant.
		return m_motorolaCamera != null && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
	
	public static int getNumberOfCameras() {
		MethodResult res = tryStaticInvocation(m_getNumberOfCameras);
		// The fallback reports 2 cameras when the vendor front camera is available, and 1
		// otherwise.
		if (res.m_success)
			return (Integer) res.m_obj;
		else
			return (m_motorolaCamera != null) ? 2 : 1;
	}

	public static void setPreviewCallback(Camera camera, Camera.PreviewCallback callback) {
		// When the buffered callback API is missing, the plain per-frame callback is used instead.
		// In that case addCallbackBuffer does nothing.
		if (!tryInvocation(m_setPreviewWithCallbackBuffer, camera, callback).m_success)
			camera.setPreviewCallback(callback);
	}

	public static void addCallbackBuffer(Camera camera, byte[] buffer) {
		tryInvocation(m_addCallbackBuffer, camera, buffer);
	}

	public static boolean isZoomSupported(Camera.Parameters params) {
		// When the zoom group failed to load, zoom reads as unsupported with a maximum of 0, and
		// setZoom is silently ignored.
		MethodResult res = tryInvocation(m_isZoomSupported, params);
		if (res.m_success)
			return (Boolean) res.m_obj;
		else
			return false;
	}

	public static int getMaxZoom(Camera.Parameters params) {
		MethodResult res = tryInvocation(m_getMaxZoom, params);
		if (res.m_success)
			return (Integer) res.m_obj;
		else
			return 0;
	}

	public static void setZoom(Camera.Parameters params, int zoom) {
		tryInvocation(m_setZoom, params, zoom);
	}
	
	/**
	 * FAILED is one shared instance. The m_success flag tells a real null return apart from a
	 * failed or missing method.
	 */
	private static class MethodResult {
		public static final MethodResult FAILED = new MethodResult(false, null);
		private final boolean m_success;
		private final Object m_obj;

		MethodResult(boolean success, Object obj) {
			m_success = success;
			m_obj = obj;
		}
	}
}
