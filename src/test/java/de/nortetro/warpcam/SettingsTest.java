/*
 * Opens settings from the camera screen by the settings button and by the menu key, then checks
 * that settings reach the camera screen and that the About entries start the right pages. setUp
 * expects two started settings screens, pauses the camera screen as leaving it would, and builds
 * the settings screen itself. The camera screen reads the changed settings when the test resumes
 * it.
 */
package de.nortetro.warpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<de.nortetro.warpcam.free.WarpCamActivity> m_controller;
	private WarpCamActivity m_camera;
	private SettingsActivity m_settings;

	@Before
	public void setUp() {
		TestSupport.addCameras(false);
		m_controller = TestSupport.launch();
		m_camera = m_controller.get();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		m_camera.findViewById(R.id.settings_button).performClick();
		// The menu key is the second way in, so two settings starts are expected.
		m_camera.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		for (int i = 0; i < 2; i++) {
			Intent settings = shadowOf(m_camera).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		}
		m_controller.pause();
		m_settings = Robolectric.setupActivity(SettingsActivity.class);
	}

	private Preference preference(String key) {
		return m_settings.findPreference(key);
	}

	/**
	 * The click listener is invoked directly and the next started intent is returned, null if
	 * none.
	 */
	private Intent click(String key) {
		Preference preference = preference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(m_settings).getNextStartedActivity();
	}

	@Test
	public void effectAndCameraSettingsChangeCameraScreen() {
		PreferenceScreen patterns = (PreferenceScreen) preference("SELECT_PATTERN_EFFECTS");
		// The pattern screen lists three effects, with Twirl (Pro) third, and there is a back
		// camera category but none for a front camera.
		assertEquals(3, patterns.getPreferenceCount());
		assertEquals("Twirl (Pro)", patterns.getPreference(2).getTitle());
		assertEquals(3, ((PreferenceScreen) preference("SELECT_COLOR_EFFECTS")).getPreferenceCount());
		assertNotNull(preference("BACK_CAMERA_CATEGORY"));
		assertNull(preference("FRONT_CAMERA_CATEGORY"));

		((CheckBoxPreference) patterns.getPreference(1)).setChecked(false);
		((ListPreference) preference("BACK_CAMERA_ROTATION")).setValue("90");
		// Unchecking Pinch, the second entry, removes it from the arrows and the picker: from Zoom
		// next goes to Twirl, and the picker lists 3.
		m_controller.resume();

		m_camera.findViewById(R.id.pattern_next1).performClick();
		assertEquals("Twirl (Pro) / Normal", ShadowToast.getTextOfLatestToast().toString());
		m_camera.findViewById(R.id.effects_button).performClick();
		EffectSelectActivity picker = Robolectric.buildActivity(EffectSelectActivity.class,
				shadowOf(m_camera).getNextStartedActivity()).setup().get();
		assertEquals(3, ((ListView) picker.findViewById(R.id.pattern_effect_list)).getCount());

		// With back rotation 90, the 320 by 240 frame shows 240 wide.
		assertEquals(240, TestSupport.showFrame(m_camera, TestSupport.frame(320, 240, 160)).getWidth());
	}

	@Test
	public void aboutEntriesOpenTheirPages() {
		Intent getPro = click("GET_PRO");
		assertEquals(Intent.ACTION_VIEW, getPro.getAction());
		assertEquals(m_settings.getString(R.string.pro_url), getPro.getDataString());
		assertEquals(WebViewActivity.class.getName(), click("HELP").getComponent().getClassName());

		// Feedback is a chooser around a send intent whose subject carries the version.
		Intent feedback = click("FEEDBACK").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertEquals("Feedback for WarpCam (1.0)", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(m_settings.getString(R.string.feedback_email),
				feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertEquals("market://details?id=de.nortetro.warpcam.free",
				click("POST_REVIEW").getDataString());
		// The version summary matches the 1.0 in the feedback subject.
		assertEquals("1.0", preference("VERSION").getSummary());
	}
}
