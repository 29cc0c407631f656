// Stand-in for the ad service's SDK (not served): a view that shows a blank banner of its size.
// loadAd answers later on the main thread, never from inside loadAd, as the real service does.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private final AdSize adSize;
	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Always succeeds with a blank grey view, ignoring the request and unit id, unlike the SDK,
	 * which fetches a real ad and can fail.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getChildCount() == 0) {
					float density = getResources().getDisplayMetrics().density;
					View banner = new View(getContext());
					banner.setBackgroundColor(Color.LTGRAY);
					addView(banner, new LayoutParams((int)(adSize.width * density), (int)(adSize.height * density)));
				}
				if (adListener != null) {
					adListener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		removeAllViews();
		adListener = null;
	}
}
