package de.nortetro.warpcam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the app's version from the package manager.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * The version name, or null if the package info cannot be read.
	 */
	public static String version(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? info.versionName : null;
	}

	/**
	 * The version code, or -1 if the package info cannot be read.
	 */
	public static int packageVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? info.versionCode : -1;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Could not get package info", e);
			return null;
		}
	}
}
