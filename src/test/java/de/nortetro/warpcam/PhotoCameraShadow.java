package de.nortetro.warpcam;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, whose shutter hands the JPEG callback the picture a test made, as a
 * camera hands over the photo it took.
 */
@Implements(Camera.class)
public class PhotoCameraShadow extends ShadowCamera {
	static byte[] s_jpeg;

	@RealObject
	private Camera m_camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		// As a camera, it shoots only while its preview runs, and the shot stops the preview.
		if (!isPreviewing())
			throw new RuntimeException("takePicture failed");
		m_camera.stopPreview();
		jpeg.onPictureTaken(s_jpeg, m_camera);
	}

	@Resetter
	public static void reset() {
		clearCameraInfo();
		s_jpeg = null;
	}
}
