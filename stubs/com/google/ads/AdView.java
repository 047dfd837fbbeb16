// Stand-in for the AdMob banner SDK's AdView: an ad service is not rebuilt here, so this
// view takes its place in the layout and loads no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/**
	 * This stub loads nothing, unlike the AdMob view, which requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
