/*
 * Checks what a user meets on launch: the camera screen with its controls, an AdView and an open
 * camera, a page hit sent to the tracker, and a what's-new dialog that appears on the first launch
 * but not the next. It also checks that the help screen loads the help URL, and that the picture
 * screen, opened with no picture, starts the camera screen and finishes.
 */
package de.nortetro.warpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		// With false, the device has one camera; the switch test in CameraScreenTest adds a second
		// with true.
		TestSupport.addCameras(false);
	}

	@Test
	public void launchShowsCameraScreenAndWhatsNewOncePerVersion() {
		WarpCamActivity activity = TestSupport.launch().get();
		assertTrue(TestSupport.trackerHits().contains("UA-XXXXXXXX-X page /WarpCamApp"));
		// TestSupport.field finds a member by its name as a string, so renaming m_controlsView or
		// m_ad breaks these checks.
		ControlsView controls = TestSupport.field(activity, "m_controlsView");
		assertNotNull(controls.findViewById(R.id.camera_button));
		assertTrue(TestSupport.field(controls, "m_ad") instanceof AdView);
		assertNotNull(TestSupport.camera(activity));

		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(whatsNew.isShowing());
		assertEquals(activity.getString(R.string.whatsnew_text),
				shadowOf(whatsNew).getMessage().toString());
		// The negative button of the what's-new dialog opens help; idle runs the posted work so
		// the started activity can be read.
		whatsNew.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());

		// Clearing the latest dialog makes the null check refer only to the second launch, which
		// must not show what's new again.
		ShadowAlertDialog.reset();
		TestSupport.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void helpScreenLoadsHelpPage() {
		WebViewActivity help = Robolectric.setupActivity(WebViewActivity.class);
		WebView webView = (WebView) help.findViewById(R.id.webview);
		assertEquals(help.getString(R.string.warpcam_url), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pictureScreenWithoutPictureStartsCameraScreen() {
		// The free edition's class is named in full because this package has a class of the same
		// simple name that it extends.
		de.nortetro.warpcam.free.PictureDisplayActivity activity = Robolectric
				.setupActivity(de.nortetro.warpcam.free.PictureDisplayActivity.class);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(de.nortetro.warpcam.free.WarpCamActivity.class.getName(),
				started.getComponent().getClassName());
		assertNull(activity.findViewById(R.id.picture_view));
		assertTrue(activity.isFinishing());
	}
}
