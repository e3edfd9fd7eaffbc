package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the old AdMob SDK's AdView, which no registry serves: a banner-sized placeholder
 * that fetches nothing and shows a plain "Ad" box once an ad is requested.
 */
public class AdView extends TextView {
	private final AdSize m_size;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		m_size = size;
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (m_size.m_width * density), widthMeasureSpec),
				resolveSize((int) (m_size.m_height * density), heightMeasureSpec));
	}
}
