package de.nortetro.warpcam;

/**
 * Static front for one optional tracker. Every call does nothing until setTracker has stored a
 * non-null tracker, so callers never need their own null check.
 */
public class Analytics {
	public interface AnalyticsTracker {
		public void trackBitmapCreateAttempt ();
		public void trackBitmapCreateFail ();
		public void trackDecodeError (int sz, int trials);
		
		public void trackActivity (String name);
		public void trackPhoto (Effect e1, Effect e2, boolean clicked);
		public void trackShare ();
		public void trackContactPhoto ();
		public void trackProClick ();
		public void trackPhotoSave (boolean self);
		public void trackAppStart ();
		
		public void trackError (String desc);
	}

	/**
	 * Null drops events silently; passing null to setTracker turns tracking off again.
	 */
	private static AnalyticsTracker m_tracker = null;
	
	public static void setTracker (AnalyticsTracker tracker) {
		m_tracker = tracker;
	}

	public static void trackActivity (String activity) {
		if (m_tracker != null)
			m_tracker.trackActivity(activity);
	}

	/**
	 * The third argument goes through unchanged as the tracker's third boolean.
	 */
	public static void trackPhoto (Effect e1, Effect e2, boolean wasProEffect) {
		if (m_tracker != null)
			m_tracker.trackPhoto(e1, e2, wasProEffect);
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
	
	public static void trackDecodeError (int sz, int trials) {
		if (m_tracker != null)
			m_tracker.trackDecodeError(sz, trials);
	}
}
