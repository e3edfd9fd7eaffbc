/*
 * Free-build application: after the base pro-flag setup, installs the Google Analytics tracker and
 * records app start.
 */
package de.nortetro.warpcam.free;

import de.nortetro.warpcam.Analytics;
import de.nortetro.warpcam.Utils;

public class WarpCamApp extends de.nortetro.warpcam.WarpCamApp {

	public static final String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";
	public static final String ANALYTICS_ID = "UA-XXXXXXXX-X";

	@Override
	public void onCreate() {
		super.onCreate();
		GATracker tracker = new GATracker(ANALYTICS_ID,
				this, Utils.version(this));
		// The tracker must be installed before trackAppStart, which reports through it.
		Analytics.setTracker(tracker);
		Analytics.trackAppStart();
	}

}
