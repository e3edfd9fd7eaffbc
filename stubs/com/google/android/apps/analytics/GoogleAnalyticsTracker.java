package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics for Android v1's tracker, which no registry serves: it sends
 * nothing and logs each hit under the tag "GoogleAnalyticsTracker", so the hits can be seen.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String m_account;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		m_account = accountId;
		Log.i(TAG, "start " + accountId + " dispatch every " + dispatchPeriod + " s");
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(TAG, "customVar " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}

	public void trackPageView(String page) {
		Log.i(TAG, m_account + " page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, m_account + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
