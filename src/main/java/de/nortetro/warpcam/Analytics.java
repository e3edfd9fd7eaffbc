/*
 * Forwards app events to a single pluggable AnalyticsTracker through static methods, so callers
 * never hold a tracker themselves. Each static method checks the shared m_tracker and drops the
 * event while none is installed. setTracker can be called at any time, and every later event goes
 * to the new tracker.
 */
package de.nortetro.warpcam;

public class Analytics {
	/**
	 * Receives the events that the static methods below forward, with their arguments passed
	 * through unchanged.
	 */
	public interface AnalyticsTracker {
		public void trackBitmapCreateAttempt ();
		public void trackBitmapCreateFail ();
		public void trackDecodeError (int sampleSize, int tries);
		
		public void trackActivity (String name);
		public void trackPhoto (Effect pattern, Effect color, boolean wasProEffect);
		public void trackShare ();
		public void trackContactPhoto ();
		public void trackProClick ();
		public void trackPhotoSave (boolean autosave);
		public void trackAppStart ();
		
		public void trackError (String desc);
	}

	/**
	 * Shared by all static methods. It stays null until setTracker is called, and while it is null
	 * every track call does nothing.
	 */
	private static AnalyticsTracker m_tracker = null;
	
	/**
	 * Replaces any earlier tracker. Passing null turns tracking off again.
	 */
	public static void setTracker (AnalyticsTracker tracker) {
		m_tracker = tracker;
	}

	public static void trackActivity (String activity) {
		if (m_tracker != null)
			m_tracker.trackActivity(activity);
	}

	public static void trackPhoto (Effect pattern, Effect color, boolean wasProEffect) {
		if (m_tracker != null)
			m_tracker.trackPhoto(pattern, color, wasProEffect);
	}	

	public static void trackShare () {
		if (m_tracker != null)
			m_tracker.trackShare();
	}

	public static void trackContactPhoto () {
		if (m_tracker != null)
			m_tracker.trackContactPhoto();
	}
	
	public static void trackProClick () {
		if (m_tracker != null)
			m_tracker.trackProClick();
	}

	public static void trackPhotoSave (boolean autosave) {
		if (m_tracker != null)
			m_tracker.trackPhotoSave(autosave);
	}

	public static void trackAppStart () {
		if (m_tracker != null)
			m_tracker.trackAppStart();
	}
	
	public static void trackError (String desc) {
		if (m_tracker != null)
			m_tracker.trackError (desc);
	}

	public static void trackBitmapCreateAttempt () {
		if (m_tracker != null)
			m_tracker.trackBitmapCreateAttempt();
	}

	public static void trackBitmapCreateFail () {
		if (m_tracker != null)
			m_tracker.trackBitmapCreateFail();
	}
	
	/**
	 * The sample size and try count go to the tracker as given, with no checks on their range.
	 */
	public static void trackDecodeError (int sampleSize, int tries) {
		if (m_tracker != null)
			m_tracker.trackDecodeError(sampleSize, tries);
	}
}
