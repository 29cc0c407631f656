/*
 * Hosts the game. It loads the native "game" library and builds a FrameLayout holding a text field
 * and an OpenGL ES 2.0 view driven by the Cocos2d-x renderer; if the device lacks OpenGL ES 2.0,
 * the activity finishes instead. Static entry points such as startAppirater, eventAppirater,
 * showBanner and hideBanner post messages to a Handler made in onCreate, so the rating prompt and
 * banner work run on that Handler's thread, and they rely on the static me and handler set there.
 * The activity also listens for ad events to slide a bottom banner in and out, opens share and
 * store links, and reads an ads-disabled flag from per-user preferences.
 */
package com.fennetia.HappyTrip;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class HappyTrip extends Cocos2dxActivity implements AdListener {
	/**
	 * Key of the boolean in the current user's preferences that updateAdsStatus passes to native
	 * code and isAdsDisabled returns.
	 */
	static final String ADS_DISABLED = "adsDisabled";
	/**
	 * Message codes that the handler built in onCreate switches on; each static poster sends one
	 * of them.
	 */
	private static final int HANDLER_START_APPIRATER = 100;
	private static final int HANDLER_EVENT_APPIRATER = 101;
	private static final int HANDLER_SHOW_BANNER = 102;
	private static final int HANDLER_HIDE_BANNER = 103;
	private static Handler handler = null;
	/**
	 * While true, onCreate shows a dialog offering to open the store page.
	 */
	static final Boolean FORPDA = true;
	
	/**
	 * Set in onCreate and used by the static helpers, which therefore need the activity to have
	 * been created first.
	 */
	private static HappyTrip me = null;
	private static FrameLayout framelayout = null; 
	private static AdView adView = null;
	/**
	 * Banner state: adHidden tells whether the banner is off screen, and adCanAppear whether a
	 * newly received ad may slide in; showBanner sets adCanAppear and hideBanner clears it.
	 */
	private static boolean adHidden = true;
	private static boolean adCanAppear = true;
	
	static {
		// Runs when the class initialises, before onCreate, so native methods such as
		// setAdsDisabled can link.
		System.loadLibrary("game");
	}

	private Cocos2dxGLSurfaceView mGLView;
	private String currentUser;
	
	public Map<String, String> requestIds;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		
		requestIds = new HashMap<String, String>();
				
		// Without OpenGL ES 2.0 the activity builds no views and finishes.
		if (detectOpenGLES20()) {
			// get the packageName
			String packageName = getApplication().getPackageName();
			super.setPackageName(packageName);

			// FrameLayout
			ViewGroup.LayoutParams framelayout_params =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			framelayout = new FrameLayout(this);
			framelayout.setLayoutParams(framelayout_params);

			// EditText layout
			ViewGroup.LayoutParams edittext_layout_params =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			Cocos2dxEditText edittext = new Cocos2dxEditText(this);
			edittext.setLayoutParams(edittext_layout_params);

			// GLSurfaceView
			framelayout.addView(edittext);
			mGLView = new Cocos2dxGLSurfaceView(this);
			framelayout.addView(mGLView);
			// Asks for an OpenGL ES 2.0 context, matching the check above, and hands the text
			// field to the GL view.
			mGLView.setEGLContextClientVersion(2);
			mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
			mGLView.setTextField(edittext);
			setContentView(framelayout);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			AdSize adSize = AdSize.BANNER;
	        // Width in density-independent pixels picks the ad size: 720 px at density 2.0 is 360
	        // and gets BANNER, while 1280 px at density 2.0 is 640 and gets IAB_BANNER.
	        if (dm.widthPixels / dm.density < 400) {
	        	Log.d("Banner", "SMALL");
	        	adSize = AdSize.BANNER;
	        } else {
	        	Log.d("Banner", "BIG");
	        	adSize = AdSize.IAB_BANNER;
	        }
			// The ad view is made here but only joins the layout in onReceiveAd.
			adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
			adView.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);
			adView.setAdListener(this);
			
			if (FORPDA) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(R.string.forpda)
		               .setCancelable(true)
		               .setPositiveButton(R.string.download, 
		            		   new DialogInterface.OnClickListener() {
		            				   public void onClick(DialogInterface dialog, int id) {
		            					   // Opens the store page for this package, the same URL
		            					   // the rating prompt uses.
		            					   rateUs();
		            				   }
		            		   	})
		               .setNegativeButton(R.string.cancel, 
		            		   new DialogInterface.OnClickListener() {
		            				   public void onClick(DialogInterface dialog, int id) {
		            					   dialog.cancel();
		            				   }
				       	   });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		} else {
			Log.d("activity", "don't support gles2.0");
			finish();
		}
		
		// The static posters need this handler, which exists only once onCreate reaches this
		// point; handleMessage runs on the thread that called onCreate.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_START_APPIRATER:
					Appirater.appLaunched(me);
					break;
				case HANDLER_EVENT_APPIRATER:
					Appirater.userDidSignificantEvent();
					break;
				case HANDLER_SHOW_BANNER:
					// Loads a new ad, whose result arrives in onReceiveAd or onFailedToReceiveAd,
					// and allows it to appear.
					AdRequest request = new AdRequest();
					request.addTestDevice(AdRequest.TEST_EMULATOR);
					adView.loadAd(request);
					adCanAppear = true;
					break;
				case HANDLER_HIDE_BANNER:
					// Slides a visible banner down by its height over one second, holds it there,
					// and removes it from the layout when the slide ends. adCanAppear is cleared
					// even when the banner is already hidden, so an ad arriving later stays off
					// screen.
					if (!adHidden) {
						TranslateAnimation trAn = new TranslateAnimation(0, 0, 0, adView.getHeight());
						trAn.setDuration(1000);
						trAn.setFillAfter(true);
						trAn.setInterpolator(new AccelerateInterpolator());
						trAn.setAnimationListener(new TranslateAnimation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								framelayout.removeView(adView);
							}
						});
						adView.startAnimation(trAn);
						adHidden = true;
					}
					adCanAppear = false;
					break;
				}
			}
		};
	}

	@Override 
	protected void onPause() {
		super.onPause();
		// The GL view pauses and resumes together with the activity.
		mGLView.onPause();
	}

	@Override 
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop, without location reporting.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onDestroy() {
	    // Without OpenGL ES 2.0 onCreate finishes before any ad view is made.
	    if (adView != null) {
	        adView.destroy();
	    }
	    super.onDestroy();
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// A failed load and the user leaving through the ad both hide the banner by way of the
		// handler.
		hideBanner();
	}
	
	@Override
	public void onLeaveApplication(Ad ad) {
		hideBanner();
	}
	
	@Override
	public void onPresentScreen(Ad ad) {
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		// Only a hidden banner with adCanAppear set slides in, so an ad loaded again while the
		// banner shows, or one arriving after hideBanner, does nothing.
		if (adHidden && adCanAppear) {
			// Removing first keeps addView from failing when the view still has a parent, as after
			// a hide whose slide has not yet finished removing it.
			framelayout.removeView(adView);
			framelayout.addView(adView);
			// This slides the banner up from one banner-height below its resting position. The height
			// is taken relative to the view when the slide starts, since a banner added for the first
			// time has not been laid out yet and its getHeight is 0.
			TranslateAnimation trAn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			trAn.setDuration(1000);
			trAn.setFillAfter(true);
			trAn.setInterpolator(new DecelerateInterpolator());
			adView.startAnimation(trAn);
			adHidden = false;
		}
	}

	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0 or
		// later; a build fingerprint starting with "generic" also passes.
		return (info.reqGlEsVersion >= 0x20000 || android.os.Build.FINGERPRINT.startsWith("generic"));
	}

	/**
	 * Each link helper uses the activity in me to start a view intent for the given URL.
	 */
	public static void launchUrl(String url) {
		me.startActivity(new Intent(Intent.ACTION_VIEW,	Uri.parse(url)));
	}
	
	public static void goFacebook() {
		launchUrl("http://www.facebook.com/sharer.php?u=http://www.amazon.com/gp/mas/dl/android?p=com.fennetia.HappyTrip");
	}
	
	public static void goTwitter() {
		// The tweet text and the linked store page depend on whether the default language is
		// Russian.
		if (Locale.getDefault().getLanguage().contentEquals("ru")) {
			launchUrl("http://twitter.com/share?url=https://play.google.com/store/apps/details?id=com.trembita.HappyTrip&text=\u2013\u0453 \u2013\u0404\u2013\u2265\u2014\u0410\u2013\u221e\u2014\u041e \u2013\u2264 HappyTrip");
		} else {
			launchUrl("http://twitter.com/share?url=https://play.google.com/store/apps/details?id=com.fennetia.HappyTrip&text=I play HappyTrip");
		}
	}
	
	public static void rateUs() {
		me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(me.getString(R.string.market_url) + me.getPackageName())));
	}
	
	/**
	 * Each poster builds a message with its code and sends it, so the work runs on the handler's
	 * thread whichever thread calls in.
	 */
	public static void startAppirater() {
		Message msg = new Message();
		msg.what = HANDLER_START_APPIRATER;
		handler.sendMessage(msg);
	}
	
	public static void eventAppirater() {
		Message msg = new Message();
		msg.what = HANDLER_EVENT_APPIRATER;
		handler.sendMessage(msg);
	}
	
	public static void showBanner() {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_BANNER;
		handler.sendMessage(msg);
	}
	
	public static void hideBanner() {
		Message msg = new Message();
		msg.what = HANDLER_HIDE_BANNER;
		handler.sendMessage(msg);
	}

	/**
	 * Reads the current user's ads-disabled flag, false by default, and passes it to native code.
	 */
	public void updateAdsStatus() {
		setAdsDisabled(getSharedPreferencesForCurrentUser().getBoolean(ADS_DISABLED, false));
	}
	
	public static boolean isAdsDisabled() {
		return me.getSharedPreferencesForCurrentUser().getBoolean(ADS_DISABLED, false);
	}

	public static void removeAdsRequest() {
		isAdsDisabled();
	}

	/**
	 * Preferences file named after currentUser, which setCurrentUser sets; the ads flag is kept
	 * here for each user.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return getSharedPreferences(currentUser, Activity.MODE_PRIVATE);
	}

	/**
	 * A separate file under a fixed name, independent of the current user.
	 */
	public static SharedPreferences getSharedPreferencesForScreen() {
		return me.getSharedPreferences("screenDim", Activity.MODE_PRIVATE);
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

	String getCurrentUser() {
		return currentUser;
	}
	
	void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}
	
	/**
	 * Implemented in native code and called here only from updateAdsStatus.
	 */
	private native void setAdsDisabled(boolean disabled);
}
