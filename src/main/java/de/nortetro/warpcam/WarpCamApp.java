/*
 * Reads a boolean "pro_version" flag from the application's manifest meta-data at startup and
 * exposes it process-wide through a static accessor.
 */
package de.nortetro.warpcam;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class WarpCamApp extends Application {

	private static final String PRO_KEY = "pro_version";
	private static final String TAG = "WarpCamApp";
	/**
	 * Static and only set in onCreate, so isPro() reports false before that or when the meta-data
	 * key is absent or the lookup fails.
	 */
	private static boolean m_isPro;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo ai = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null && bundle.containsKey(PRO_KEY)) {
				m_isPro = bundle.getBoolean(PRO_KEY);
			} else {
				Log.w(TAG, "No meta-data found!");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Could not get application info", e);
		}

	}

	public static boolean isPro() {
		return m_isPro;
	}
}
