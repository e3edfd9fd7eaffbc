/*
 * Free-build picture screen: starts the shared base screen with WarpCamActivity as its camera
 * activity, then adds a banner ad and requests an ad.
 */
package de.nortetro.warpcam.free;

import android.os.Bundle;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class PictureDisplayActivity extends
		de.nortetro.warpcam.PictureDisplayActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, WarpCamActivity.class);
        AdView ad = new AdView(this, AdSize.BANNER, WarpCamApp.ADMOB_ID);
        setAdView(ad);
        AdRequest request = new AdRequest();
        ad.loadAd(request);
	}

}
