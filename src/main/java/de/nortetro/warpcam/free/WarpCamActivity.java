package de.nortetro.warpcam.free;

import android.os.Bundle;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class WarpCamActivity extends de.nortetro.warpcam.WarpCamActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the free PictureDisplayActivity, mirroring how that screen passes this
        // class.
        super.onCreate(savedInstanceState, PictureDisplayActivity.class);

        // Create the adView
        AdView ad = new AdView(this, AdSize.BANNER, WarpCamApp.ADMOB_ID);
        // The ad view is handed to the base activity before any ad is requested.
        setAdView(ad);
        // Initiate a generic request to load it with an ad
        AdRequest request = new AdRequest();
        ad.loadAd(request);
    }
}
