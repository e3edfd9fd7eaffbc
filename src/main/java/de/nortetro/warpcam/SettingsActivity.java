/*
 * Builds the settings screen from the XML resource, then adjusts it at runtime: one checkbox per
 * selectable color and pattern effect, camera categories only for lenses the device has, and the
 * "get pro" entry only in the non-pro build. The about entries (help, feedback, review, get pro)
 * all route clicks to onPreferenceClick, which starts an activity or an external intent for each.
 * disableProEffects is a static helper that writes to the same default shared preferences keys the
 * effect checkboxes use, so it can switch pro effects off without this screen being open.
 */
package de.nortetro.warpcam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private static final String TAG = "SettingsActivity";

	private static final String SELECT_COLOR_EFFECTS = "SELECT_COLOR_EFFECTS";

	private static final String SELECT_PATTERN_EFFECTS = "SELECT_PATTERN_EFFECTS";

	private static final String CAMERA_PREFERENCES_KEY = "CAMERA_PREFERENCES";

	private static final String FRONT_CAMERA_CATEGORY = "FRONT_CAMERA_CATEGORY";

	private static final String BACK_CAMERA_CATEGORY = "BACK_CAMERA_CATEGORY";

	private static final String GET_PRO_KEY = "GET_PRO";

	private static final String HELP_KEY = "HELP";

	private static final String FEEDBACK_KEY = "FEEDBACK";

	private static final String POST_REVIEW_KEY = "POST_REVIEW";

	private static final String ABOUT_CATEGORY_KEY = "ABOUT_CATEGORY";

	private static final String VERSION_KEY = "VERSION";

	/**
	 * Version string read in onCreate; feedback() puts it in the mail subject, so it is only set
	 * once onCreate has run.
	 */
	private String m_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before every findPreference call below, which would otherwise find nothing.
		addPreferencesFromResource(R.xml.settings);

		PreferenceScreen colorScreen = (PreferenceScreen) findPreference(SELECT_COLOR_EFFECTS);
		PreferenceScreen patternScreen = (PreferenceScreen) findPreference(SELECT_PATTERN_EFFECTS);
		setUpEffects(colorScreen, patternScreen);

		PreferenceScreen screen = (PreferenceScreen) findPreference(CAMERA_PREFERENCES_KEY);
		setUpCameraSettings(screen);

		Preference getProPreference = findPreference(GET_PRO_KEY);
		PreferenceCategory aboutCategory = (PreferenceCategory) findPreference(ABOUT_CATEGORY_KEY);
		// In the pro build the purchase entry is removed outright rather than hidden, so no
		// listener is needed for it.
		if (WarpCamApp.isPro()) {
			aboutCategory.removePreference(getProPreference);
		} else {
			getProPreference.setOnPreferenceClickListener(this);
		}

		Preference helpPref = findPreference(HELP_KEY);
		helpPref.setOnPreferenceClickListener(this);

		Preference feedbackPref = findPreference(FEEDBACK_KEY);
		feedbackPref.setOnPreferenceClickListener(this);

		Preference postReviewPref = findPreference(POST_REVIEW_KEY);
		postReviewPref.setOnPreferenceClickListener(this);

		Preference versionPref = findPreference(VERSION_KEY);
		m_version = Utils.version(this);
		versionPref.setSummary(m_version);

		Analytics.trackActivity("Settings");
	}

	private void setUpCameraSettings(PreferenceScreen screen) {
		// With zero cameras the loop never runs, both flags stay false and both categories are
		// removed. With one back camera, isFrontFacing(0) is false, so hasBackCamera becomes true
		// and only the front category is removed.
		int numCameras = CameraWrapper.getNumberOfCameras();
		boolean hasFrontCamera = false;
		boolean hasBackCamera = false;
		for (int i = 0; i < numCameras; ++i) {
			// OR-accumulation means one matching camera is enough; several back cameras still keep
			// just one back category.
			hasFrontCamera |= CameraWrapper.isFrontFacing(i);
			hasBackCamera |= !CameraWrapper.isFrontFacing(i);
		}
		if (!hasFrontCamera) {
			PreferenceCategory frontCategory = (PreferenceCategory) screen
					.findPreference(FRONT_CAMERA_CATEGORY);
			screen.removePreference(frontCategory);
		}
		if (!hasBackCamera) {
			PreferenceCategory backCategory = (PreferenceCategory) screen
					.findPreference(BACK_CAMERA_CATEGORY);
			screen.removePreference(backCategory);
		}
	}

	private void setUpEffects(PreferenceScreen colorScreen,
			PreferenceScreen patternScreen) {
		List<Effect> colors = Effect.getColors();
		for (Effect e : colors) {
			// The "no effect" entry is never offered as a checkbox, so it cannot be deselected.
			if (e.isNoEffect())
				continue;

			CheckBoxPreference pref = new CheckBoxPreference(this);
			// Uses the effect's own preference key, the same key disableProEffects writes, so both
			// read and write one stored flag per effect.
			pref.setKey(e.getPrefKey());
			pref.setTitle(e.getEffectName());
			// Effects count as enabled until the user unticks them, because nothing is stored for
			// an effect before that.
			pref.setDefaultValue(true);
			colorScreen.addPreference(pref);
		}

		List<Effect> patterns = Effect.getPatterns();
		for (Effect e : patterns) {
			if (e.isNoEffect())
				continue;

			CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setKey(e.getPrefKey());
			pref.setTitle(e.getEffectName());
			pref.setDefaultValue(true);
			patternScreen.addPreference(pref);
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(FEEDBACK_KEY)) {
			feedback();
		} else if (preference.getKey().equals(POST_REVIEW_KEY)) {
			postReview();
		} else if (preference.getKey().equals(HELP_KEY)) {
			help();
		} else if (preference.getKey().equals(GET_PRO_KEY)) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(getString(R.string.pro_url)));
			startActivity(marketIntent);
		}
		// Returning false leaves the click unconsumed, so the framework still runs its default
		// handling for the preference.
		return false;
	}

	private void help() {
		Intent i = new Intent(this, WebViewActivity.class);
		startActivity(i);
	}

	private void feedback() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL takes an array of recipients; here it holds the single feedback address.
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.feedback_email) });
		// Example: with app label L and version 1.2 the subject reads "Feedback for L (1.2)".
		String subject = "Feedback for "
				+ getApplicationInfo().loadLabel(getPackageManager()) + " ("
				+ m_version + ")";
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// The chooser lets the user pick any app that accepts ACTION_SEND instead of failing on a
		// single default.
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.feedback_intent_title)));
	}

	private void postReview() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		// The market: scheme with this package name opens the app's store listing for a review.
		marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(marketIntent);
	}

	public static void disableProEffects(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// All pro flags are written through one editor, so they are stored together by the single
		// commit.
		SharedPreferences.Editor editor = prefs.edit();
		List<Effect> colors = Effect.getColors();
		for (Effect e : colors) {
			// Only pro effects are forced to false; free effects keep whatever the user chose.
			if (e.isPro())
				editor.putBoolean(e.getPrefKey(), false);
		}

		List<Effect> patterns = Effect.getPatterns();
		for (Effect e : patterns) {
			if (e.isPro())
				editor.putBoolean(e.getPrefKey(), false);
		}
		// commit writes synchronously, so the flags are stored by the time this method returns.
		editor.commit();
	}

}
