package de.nortetro.warpcam.free;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.nortetro.warpcam.Analytics;
import de.nortetro.warpcam.Effect;

/**
 * Sends the app's analytics calls to the Google Analytics tracker: screens become page views and
 * actions, photos and errors become events with category, action, label and value.
 */
public class GATracker implements Analytics.AnalyticsTracker {
	private static final String TAG = "GATracker";
	private static final boolean DEBUG = false;
	private GoogleAnalyticsTracker m_tracker;

	public GATracker(String UA, Context ctx, String version) {
		m_tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the shared tracker with the given account ID and a dispatch period of 30, tied to
		// the given context.
		m_tracker.start(UA, 30, ctx);
		// Attaches the app version to the tracker as custom variable slot 1.
		m_tracker.setCustomVar(1, "Version", version, 2);
	}

	@Override
	public void trackActivity(String activity) {
		m_tracker.trackPageView("/" + activity);
	}

	@Override
	public void trackPhoto(Effect pattern, Effect color, boolean wasProEffect) {
		// Logs two events per photo, one naming the pattern and one the color; in both the value
		// is 1 for a non-pro effect and 0 for a pro effect.
		m_tracker.trackEvent("Photos", "Patterns", pattern.getEffectName(),
				wasProEffect ? 0 : 1);
		m_tracker.trackEvent("Photos", "Colors", color.getEffectName(),
				!wasProEffect ? 1 : 0);
	}

	@Override
	public void trackShare() {
		m_tracker.trackEvent("Actions", "Share", "default", 0);
	}

	@Override
	public void trackContactPhoto() {
		m_tracker.trackEvent("Actions", "Contact Photo", "default", 0);
	}

	@Override
	public void trackProClick() {
		m_tracker.trackPageView("/GetPro");
	}

	@Override
	public void trackPhotoSave(boolean autoSave) {
		m_tracker.trackEvent("Actions", "Save", autoSave ? "autoSave"
				: "manualSave", 0);
	}

	@Override
	public void trackAppStart() {
		m_tracker.trackPageView("/WarpCamApp");
	}

	@Override
	public void trackError(String desc) {
		m_tracker.trackEvent("Errors", desc, "default", 0);
	}

	@Override
	public void trackBitmapCreateAttempt() {
		// Debug events carry no label, only the action name.
		m_tracker.trackEvent("Debug", "BitmapCreateAttempt", null, 0);
	}

	@Override
	public void trackBitmapCreateFail() {
		m_tracker.trackEvent("Debug", "BitmapCreateFail", null, 0);
	}

	@Override
	public void trackDecodeError(int sampleSize, int tries) {
		// The sample size becomes the label and the number of decode tries becomes the event
		// value.
		m_tracker.trackEvent("Errors", "DecoderError",
				String.valueOf(sampleSize), tries);
	}

}
