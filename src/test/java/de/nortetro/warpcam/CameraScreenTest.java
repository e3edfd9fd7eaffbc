/*
 * Drives the free edition's camera screen through its controls: effect arrows and the effect
 * picker, the Pro lock on the shutter, the back key's offer of the Pro edition, flash, camera
 * switch, zoom, turning with the device, and taking a photo that decodes or fails. Each test
 * starts with the screen launched, the what's-new dialog dismissed and the effects at Zoom /
 * Normal. Small helpers read the latest toast, a view's background as the drawable resource it
 * came from, and the shadow camera's parameters. Tests that change camera parameters or
 * preferences run pause and resume so the screen reads them again.
 */
package de.nortetro.warpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.AdView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	/**
	 * The controller drives pause, resume and destroy; m_activity is the same activity seen as the
	 * base class.
	 */
	private ActivityController<de.nortetro.warpcam.free.WarpCamActivity> m_controller;
	private WarpCamActivity m_activity;

	@Before
	public void setUp() {
		TestSupport.addCameras(false);
		m_controller = TestSupport.launch();
		m_activity = m_controller.get();
		// Every launch shows the what's-new dialog, so it is closed before the tests touch the
		// controls.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private void click(int id) {
		m_activity.findViewById(id).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private int backgroundOf(int id) {
		return shadowOf(m_activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private Camera.Parameters parameters() {
		return TestSupport.camera(m_activity).getParameters();
	}

	@Test
	public void previewFramesAreWarpedWithCurrentEffects() {
		byte[] frame = TestSupport.frame(320, 240, 200);
		// Zoom, the default pattern, magnifies the middle: the bright part reaches past x=200.
		Bitmap shown = TestSupport.showFrame(m_activity, frame);
		// With no rotation the shown bitmap keeps the frame's width of 320.
		assertEquals(320, shown.getWidth());
		assertTrue(TestSupport.isBright(shown.getPixel(210, 120)));

		// From Zoom one step back is Normal, so the bright part now ends between x=190 and x=210;
		// Negative then inverts both sample pixels.
		click(R.id.pattern_prev1);
		shown = TestSupport.showFrame(m_activity, frame);
		assertTrue(TestSupport.isBright(shown.getPixel(190, 120)));
		assertFalse(TestSupport.isBright(shown.getPixel(210, 120)));

		click(R.id.color_prev1);
		assertEquals("Normal / Negative (Pro)", toast());
		shown = TestSupport.showFrame(m_activity, frame);
		assertFalse(TestSupport.isBright(shown.getPixel(190, 120)));
		assertTrue(TestSupport.isBright(shown.getPixel(210, 120)));
	}

	@Test
	public void patternArrowsStepThroughPatternsBothWaysAndWrap() {
		// Patterns run Normal, Zoom, Pinch, Twirl (Pro), and either arrow of a direction steps by
		// one: Zoom, Pinch, Twirl, then next wraps to Normal and back wraps to Twirl.
		click(R.id.pattern_next1);
		assertEquals("Pinch / Normal", toast());
		click(R.id.pattern_next2);
		assertEquals("Twirl (Pro) / Normal", toast());
		click(R.id.pattern_next1);
		assertEquals("Normal / Normal", toast());
		click(R.id.pattern_prev2);
		assertEquals("Twirl (Pro) / Normal", toast());
	}

	@Test
	public void colorArrowsStepThroughColorsBothWaysAndWrap() {
		// Colors run Normal, Gray, Sepia, Negative (Pro): back from Normal wraps to Negative and
		// forward from Negative wraps to Normal.
		click(R.id.color_next1);
		assertEquals("Zoom / Gray", toast());
		click(R.id.color_prev2);
		assertEquals("Zoom / Normal", toast());
		click(R.id.color_prev1);
		assertEquals("Zoom / Negative (Pro)", toast());
		click(R.id.color_next2);
		assertEquals("Zoom / Normal", toast());
	}

	@Test
	public void effectPickerReturnsPatternAndColor() throws InterruptedException {
		click(R.id.effects_button);
		Intent pick = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(EffectSelectActivity.class.getName(), pick.getComponent().getClassName());
		EffectSelectActivity picker = Robolectric.buildActivity(EffectSelectActivity.class, pick)
				.setup().get();

		ListView patterns = (ListView) picker.findViewById(R.id.pattern_effect_list);
		EffectAdapter patternAdapter = (EffectAdapter) patterns.getAdapter();
		assertEquals(4, patternAdapter.getCount());
		assertEquals("Twirl (Pro)", patternAdapter.getEffect(3).getEffectName());
		// shutdown lets queued renders finish and awaitTermination waits for them, so every
		// preview bitmap exists before it is read.
		ExecutorService renderer = TestSupport.field(patternAdapter, "executor");
		renderer.shutdown();
		assertTrue(renderer.awaitTermination(10, TimeUnit.SECONDS));
		Bitmap[] previews = TestSupport.field(patternAdapter, "m_bitmaps");
		// preview_img's square grows under Zoom.
		assertTrue(previews[0].getPixel(17, 32) != previews[1].getPixel(17, 32));

		// Position 2 is Pinch in the pattern list and Sepia in the color list; after both picks
		// the picker finishes with its result.
		patterns.performItemClick(null, 2, 2);
		ListView colors = (ListView) picker.findViewById(R.id.color_effect_list);
		assertEquals("Sepia", ((EffectAdapter) colors.getAdapter()).getEffect(2).getEffectName());
		colors.performItemClick(null, 2, 2);
		assertTrue(picker.isFinishing());

		// The picker's result intent is handed back to the camera screen by hand, which then
		// applies both effects.
		shadowOf(m_activity).receiveResult(pick, Activity.RESULT_OK,
				shadowOf(picker).getResultIntent());
		assertEquals("Pinch / Sepia", toast());

		// An unknown pattern preselects nothing.
		picker = Robolectric.buildActivity(EffectSelectActivity.class,
				new Intent(pick).putExtra(EffectSelectActivity.EXTRA_PATTERN_INDEX, 7)).setup().get();
		assertEquals(ListView.INVALID_POSITION, ((ListView) picker
				.findViewById(R.id.pattern_effect_list)).getCheckedItemPosition());
	}

	@Test
	public void proEffectLocksShutterUntilProEffectsAreDisabled() {
		// Two steps back from Zoom pass Normal and wrap to Twirl (Pro), which disables the
		// shutter.
		click(R.id.pattern_prev1);
		click(R.id.pattern_prev1);
		assertEquals(R.drawable.cam_btn_disabled, backgroundOf(R.id.camera_button));
		click(R.id.camera_button);
		AlertDialog getPro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_activity.getString(R.string.getpro_pro_effect_text),
				shadowOf(getPro).getMessage().toString());
		// The neutral button turns Pro effects off and resets to Normal / Normal.
		getPro.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();

		assertEquals("Normal / Normal", toast());
		assertEquals(R.drawable.cam_btn, backgroundOf(R.id.camera_button));
		// Three steps through patterns visit Zoom, Pinch and then Normal, skipping Twirl, and
		// colors likewise skip Negative, so no toast names a Pro effect.
		for (int i = 0; i < 3; i++) {
			click(R.id.pattern_next1);
			click(R.id.color_next1);
			assertFalse(toast().contains("(Pro)"));
		}
	}

	@Test
	public void backOffersProEditionAndNoFinishes() {
		// The first back press opens the Pro offer; its positive button views pro_url and the
		// screen stays open.
		m_activity.onBackPressed();
		AlertDialog getPro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_activity.getString(R.string.getpro_text),
				shadowOf(getPro).getMessage().toString());
		getPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent market = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(m_activity.getString(R.string.pro_url), market.getDataString());
		assertFalse(m_activity.isFinishing());

		// A second back press and the negative button finish the screen.
		m_activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		TestSupport.idle();
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void flashButtonCyclesModesAndKeepsModeAcrossPause() {
		// The supported modes are set before pause and resume so the screen picks them up; it
		// starts at auto.
		shadowOf(parameters()).setSupportedFlashModes("off", "torch", "on", "auto");
		m_controller.pause().resume();
		assertEquals("auto", parameters().getFlashMode());
		// Clicks cycle on, off, torch, auto from the starting auto, regardless of the order the
		// camera lists them, so the picture index repeats every four clicks.
		String[] modes = { "on", "off", "torch", "auto", "on", "off" };
		int[] pictures = { R.drawable.flash_on_btn, R.drawable.flash_off_btn,
				R.drawable.flash_torch_btn, R.drawable.flash_auto_btn };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.flash_button);
			assertEquals(modes[i], parameters().getFlashMode());
			assertEquals(pictures[i % 4], backgroundOf(R.id.flash_button));
		}
		// The last mode clicked, off, survives pause and resume.
		m_controller.pause().resume();
		assertEquals("off", parameters().getFlashMode());
	}

	@Test
	public void switchButtonReopensOtherCameraMirroringFrontByDefault() {
		assertEquals(View.GONE, m_activity.findViewById(R.id.switch_btn_rotate).getVisibility());
		// The switch control only shows with a second camera, so the test relaunches after adding
		// one.
		TestSupport.addCameras(true);
		m_controller.pause().stop().destroy();
		m_activity = TestSupport.launch().get();
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.switch_btn_rotate).getVisibility());

		// Switching opens camera 1 mirrored and switching back opens camera 0 unmirrored.
		click(R.id.switch_button);
		assertEquals(1, PhotoCameraShadow.getLastOpenedCameraId());
		assertTrue((Boolean) TestSupport.field(m_activity, "m_mirrored"));
		click(R.id.switch_button);
		assertEquals(0, PhotoCameraShadow.getLastOpenedCameraId());
		assertFalse((Boolean) TestSupport.field(m_activity, "m_mirrored"));

		// With FRONT_CAMERA_MIRROR false, camera 1 opens unmirrored.
		PreferenceManager.getDefaultSharedPreferences(m_activity).edit()
				.putBoolean("FRONT_CAMERA_MIRROR", false).commit();
		click(R.id.switch_button);
		assertFalse((Boolean) TestSupport.field(m_activity, "m_mirrored"));
	}

	@Test
	public void zoomBarSetsCameraZoom() {
		// The zoom bar stays hidden until the parameters report zoom support and a max-zoom.
		assertEquals(View.GONE, m_activity.findViewById(R.id.zoom_bar).getVisibility());
		parameters().set("zoom-supported", "true");
		parameters().set("max-zoom", "10");
		m_controller.pause().resume();
		SeekBar zoomBar = (SeekBar) m_activity.findViewById(R.id.zoom_bar);
		assertEquals(View.VISIBLE, zoomBar.getVisibility());
		// Progress 50 gives zoom 5 with max-zoom 10.
		zoomBar.setProgress(50);
		assertEquals(5, parameters().getZoom());
	}

	@Test
	public void controlsAndAdTurnWithDevice() {
		OrientationEventListener listener = TestSupport.field(m_activity, "m_orientationListener");
		ControlsView controls = TestSupport.field(m_activity, "m_controlsView");
		RotatingLayout camButton = (RotatingLayout) m_activity.findViewById(R.id.cam_btn_rotate);
		View ad = TestSupport.field(controls, "m_ad");
		assertSame(controls, ad.getParent());

		// Orientation 90 turns the buttons to 90, shows the portrait pattern controls and moves
		// the ad into a RotatedLayout; onAnimationEnd is called by hand to finish the controls'
		// change.
		listener.onOrientationChanged(90);
		controls.onAnimationEnd(null);
		assertEquals(90, (int) (Integer) TestSupport.field(camButton, "m_targetDegree"));
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.pattern_portrait).getVisibility());
		assertTrue(ad.getParent() instanceof RotatedLayout);

		// Within 60 degrees of the last rotation nothing changes.
		listener.onOrientationChanged(40);
		assertEquals(90, (int) (Integer) TestSupport.field(camButton, "m_targetDegree"));

		// Orientation 10 is 80 degrees from 90, so the controls return to 0, the landscape pattern
		// controls and the ad back in the controls.
		listener.onOrientationChanged(10);
		controls.onAnimationEnd(null);
		assertEquals(0, (int) (Integer) TestSupport.field(camButton, "m_targetDegree"));
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.pattern_landscape).getVisibility());
		assertSame(controls, ad.getParent());
	}

	@Test
	public void shutterWarpsPhotoTurnedForRotationAndShowsIt() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(m_activity).edit()
				.putString("BACK_CAMERA_ROTATION", "90").commit();
		// The rotation preference of 90 is only read on resume.
		m_controller.pause().resume();
		// The device is turned at the shutter, so the picture screen starts turned with it.
		((OrientationEventListener) TestSupport.field(m_activity, "m_orientationListener"))
				.onOrientationChanged(90);
		de.nortetro.warpcam.free.PictureDisplayActivity shown = TestSupport.takePhoto(m_activity)
				.get();
		// Rotation 1 counts quarter turns and matches the 90 degrees of the save button.
		assertEquals(1, shown.getCurrentRotation());
		RotatingLayout saveButton = (RotatingLayout) shown.findViewById(R.id.save_btn_layout);
		assertEquals(90, (int) (Integer) TestSupport.field(saveButton, "m_targetDegree"));
		// The save button builds its transformation while drawing, so one draw is needed before
		// the matrix is checked.
		saveButton.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		assertFalse(((Matrix) TestSupport.field(saveButton, "m_transformation")).isIdentity());
		Bitmap picture = TestSupport.field(TestSupport.field(shown, "m_bitmapView"), "m_Bitmap");
		// The photo that saves 80 wide and 60 high comes out 60 by 80 after the quarter turn.
		assertEquals(60, picture.getWidth());
		assertEquals(80, picture.getHeight());
		// Turned clockwise: the bright left half of the photo is now on top.
		assertTrue(TestSupport.isBright(picture.getPixel(30, 10)));
		assertFalse(TestSupport.isBright(picture.getPixel(30, 70)));

		RelativeLayout controls = (RelativeLayout) shown.findViewById(R.id.controls);
		// The ad is the last child of the controls and sits at the top.
		View ad = controls.getChildAt(controls.getChildCount() - 1);
		assertTrue(ad instanceof AdView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams())
				.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// The camera key while the photo is processed takes no second shot.
		assertTrue(m_activity.onKeyUp(KeyEvent.KEYCODE_CAMERA, null));
		// The shot stopped the preview and nothing restarted it.
		assertFalse(shadowOf(TestSupport.camera(m_activity)).isPreviewing());
	}

	@Test
	public void undecodablePhotoShowsErrorAndRestartsPreview() throws InterruptedException {
		// With invalid image data refused, the three bytes the shutter hands over decode to no
		// bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		PhotoCameraShadow.s_jpeg = new byte[] { 1, 2, 3 };
		click(R.id.camera_button);
		ProgressDialog progress = TestSupport.field(m_activity, "m_dialog");
		// The photo is processed off the main thread, so the test sleeps and idles up to 100 times
		// 50 ms while the progress dialog shows.
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			TestSupport.idle();
		}
		assertFalse(progress.isShowing());
		assertEquals(m_activity.getString(R.string.unexpected_error), toast());
		assertTrue(shadowOf(TestSupport.camera(m_activity)).isPreviewing());
	}

	@Test
	public void cameraThatCannotOpenShowsErrorAndFinishes() {
		// Clearing the camera info leaves no camera to open.
		PhotoCameraShadow.reset();
		// Reading the hits also clears them, as the exact list in PictureScreenTest shows, so only
		// this launch's hits are checked.
		TestSupport.trackerHits();
		WarpCamActivity activity = TestSupport.launch().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.camera_error_text),
				shadowOf(error).getMessage().toString());
		assertTrue(TestSupport.trackerHits().contains("UA-XXXXXXXX-X event Errors/CameraError/default/0"));
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		assertTrue(activity.isFinishing());
	}
}
