/*
 * Robolectric tests that run HappyTrip through ActivityController against the stubbed engine, ad
 * and analytics classes, checking its views, banner, dialogs, rating prompt, links, ads flag and
 * lifecycle. build fixes the OpenGL ES version the device reports. start sets the activity up and
 * drains the main looper, so posted work such as the ad's answer has run before a test looks.
 * Private fields are read through ReflectionHelpers and stub output through ShadowLog.
 */
package com.fennetia.HappyTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HappyTripTest {
	/**
	 * Resets adHidden and Appirater's isShow so a banner or rating prompt left by an earlier test
	 * cannot change this one.
	 */
	@Before
	public void freshProcess() {
		// statics outlive an activity, as they do in one process
		ReflectionHelpers.setStaticField(HappyTrip.class, "adHidden", true);
		ReflectionHelpers.setStaticField(Appirater.class, "isShow", false);
	}

	/**
	 * The version must be set on the shadow before create, which reads it; 0x20000 carries major 2
	 * in the high 16 bits, that is OpenGL ES 2.0, while 0 means none.
	 */
	private static ActivityController<HappyTrip> build(int glEsVersion) {
		ActivityController<HappyTrip> controller = Robolectric.buildActivity(HappyTrip.class);
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = glEsVersion;
		shadowOf((ActivityManager)controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		return controller;
	}

	private static ActivityController<HappyTrip> start() {
		// idle runs what setup posted to the main looper, such as the AdView stub's loadAd answer.
		ActivityController<HappyTrip> controller = build(0x20000).setup();
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With nothing logged for the tag, get(-1) throws IndexOutOfBoundsException.
	 */
	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * A static field, so after a second start() it holds the newest activity's view.
	 */
	private static AdView adView() {
		return ReflectionHelpers.getStaticField(HappyTrip.class, "adView");
	}

	@Test
	public void gameScreenHoldsTheEngineViews() {
		HappyTrip activity = start().get();
		FrameLayout frame = (FrameLayout)shadowOf(activity).getContentView();
		Cocos2dxEditText edittext = (Cocos2dxEditText)frame.getChildAt(0);
		Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView)frame.getChildAt(1);
		// GLSurfaceView keeps the setEGLContextClientVersion value in this field, so 2 means an ES
		// 2.0 context was asked for.
		assertEquals(2, (int)ReflectionHelpers.getField(glView, "mEGLContextClientVersion"));
		assertTrue(ReflectionHelpers.getField(glView, "renderer") instanceof Cocos2dxRenderer);
		assertSame(edittext, ReflectionHelpers.getField(glView, "textField"));
		assertEquals("com.fennetia.HappyTrip", ReflectionHelpers.getStaticField(Cocos2dxActivity.class, "packageName"));

		// without OpenGL ES 2.0 the activity only finishes, and no ad view was made for onDestroy
		ReflectionHelpers.setStaticField(HappyTrip.class, "adView", null);
		assertTrue(build(0).create().destroy().get().isFinishing());
	}

	@Test
	public void bannerSizeFollowsTheScreenWidth() {
		// 399dp gives BANNER (320x50) and 400dp gives IAB_BANNER (468x60), so the size switches at
		// 400dp; each start() builds a new activity and ad view.
		RuntimeEnvironment.setQualifiers("w399dp-h700dp-mdpi");
		start();
		assertSame(AdSize.BANNER, ReflectionHelpers.getField(adView(), "adSize"));
		RuntimeEnvironment.setQualifiers("w400dp-h700dp-mdpi");
		start();
		assertSame(AdSize.IAB_BANNER, ReflectionHelpers.getField(adView(), "adSize"));
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, adView().getGravity());
	}

	@Test
	public void forpdaDialogOffersTheStore() {
		HappyTrip activity = start().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.forpda), shadowOf(dialog).getMessage());
		// The positive button opens the app's market page through an ACTION_VIEW intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fennetia.HappyTrip", store.getDataString());

		// A second activity shows its own dialog, which getLatestAlertDialog now returns.
		start();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void bannerSlidesInAndOut() {
		HappyTrip activity = start().get();
		FrameLayout frame = (FrameLayout)shadowOf(activity).getContentView();
		HappyTrip.showBanner();
		idle();
		assertSame(frame, adView().getParent());
		assertTrue(adView().getAnimation() != null);
		HappyTrip.hideBanner();
		slideOut();
		// an ad that arrives now stays hidden until showBanner
		activity.onReceiveAd(adView());
		assertNull(adView().getParent());

		HappyTrip.showBanner();
		idle();
		activity.onFailedToReceiveAd(adView(), null);
		slideOut();
		HappyTrip.showBanner();
		idle();
		activity.onLeaveApplication(adView());
		slideOut();
	}

	/**
	 * idle runs the posted hide, then idleFor moves the main clock 1100 ms on, so the slide-out
	 * has time to end and detach the view before the check.
	 */
	private static void slideOut() {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertNull(adView().getParent());
	}

	private static SharedPreferences appiRater() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppiRater", 0);
	}

	/**
	 * Returns the latest dialog only when it is showing and has R.id.rate, the rating prompt, so a
	 * leftover forpda dialog reads as null.
	 */
	private static Dialog events(int count) {
		for (int i = 0; i < count; i++) {
			HappyTrip.eventAppirater();
		}
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rate) != null ? dialog : null;
	}

	@Test
	public void ratingPromptAfterSixEvents() {
		HappyTrip activity = start().get();
		// startAppirater counts one use, every event adds to sigEventCount, and the sixth event
		// brings the prompt.
		HappyTrip.startAppirater();
		assertNull(events(5));
		assertEquals(1, appiRater().getInt("useCount", 0));
		assertEquals(5, appiRater().getInt("sigEventCount", 0));
		Dialog dialog = events(1);
		assertEquals("Rate HappyTrip", shadowOf(dialog).getTitle());
		assertTrue(((TextView)dialog.findViewById(R.id.message)).getText().toString().contains("HappyTrip"));
		assertEquals("Rate HappyTrip", ((TextView)dialog.findViewById(R.id.rate)).getText().toString());
		// one at a time
		assertSame(dialog, events(1));
		// Exactly one shown dialog has the rate button, so the seventh event opened no second
		// prompt.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.rate) != null).count());

		dialog.findViewById(R.id.rate).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fennetia.HappyTrip", store.getDataString());
		assertFalse(dialog.isShowing());
		assertNull(events(1));
	}

	@Test
	public void ratingPromptRules() {
		HappyTrip activity = start().get();
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Offline, six events bring no prompt but are still counted, since one more event with the
		// network back shows it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		HappyTrip.startAppirater();
		assertNull(events(6));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		events(1).findViewById(R.id.rateLater).performClick();
		assertNull(events(1));
		// a day later
		appiRater().edit().putLong("timeLaterInterval", System.currentTimeMillis() - 1000 * 60 * 60 * 25).commit();
		events(1).findViewById(R.id.cancel).performClick();
		assertNull(events(1));
	}

	@Test
	public void linksOpenTheirUrls() {
		HappyTrip activity = start().get();
		HappyTrip.goFacebook();
		assertEquals("http://www.facebook.com/sharer.php?u=http://www.amazon.com/gp/mas/dl/android?p=com.fennetia.HappyTrip",
				shadowOf(activity).getNextStartedActivity().getDataString());
		HappyTrip.goTwitter();
		assertEquals("http://twitter.com/share?url=https://play.google.com/store/apps/details?id=com.fennetia.HappyTrip&text=I play HappyTrip",
				shadowOf(activity).getNextStartedActivity().getDataString());
		Locale locale = Locale.getDefault();
		// setDefault changes the locale for the whole JVM, so the finally restores it even if
		// goTwitter throws; only the URL up to text= is checked.
		Locale.setDefault(new Locale("ru"));
		try {
			HappyTrip.goTwitter();
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(
				"http://twitter.com/share?url=https://play.google.com/store/apps/details?id=com.trembita.HappyTrip&text="));
		HappyTrip.rateUs();
		assertEquals("market://details?id=com.fennetia.HappyTrip", shadowOf(activity).getNextStartedActivity().getDataString());
		HappyTrip.launchUrl("http://example.com/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/", intent.getDataString());
	}

	@Test
	public void adsFlagPerUser() {
		HappyTrip activity = start().get();
		// ADS_DISABLED is read from a preferences file named after the current user, so bob's
		// empty file gives false.
		activity.getSharedPreferences("alice", Context.MODE_PRIVATE).edit().putBoolean(HappyTrip.ADS_DISABLED, true).commit();
		activity.setCurrentUser("alice");
		assertTrue(HappyTrip.isAdsDisabled());
		activity.updateAdsStatus();
		// updateAdsStatus reports the flag under the game tag.
		assertEquals("setAdsDisabled true", lastLog("game"));
		HappyTrip.removeAdsRequest();
		activity.setCurrentUser("bob");
		assertFalse(HappyTrip.isAdsDisabled());
		activity.updateAdsStatus();
		assertEquals("setAdsDisabled false", lastLog("game"));
		activity.getSharedPreferences("screenDim", Context.MODE_PRIVATE).edit().putInt("w", 540).commit();
		assertEquals(540, HappyTrip.getSharedPreferencesForScreen().getInt("w", 0));
	}

	@Test
	public void lifecycleReachesTheGlViewFlurryAndAds() {
		ActivityController<HappyTrip> controller = start();
		// The Flurry stub logs the activity's simple class name as the session.
		assertEquals("session started: HappyTrip", lastLog("FlurryAgent"));
		controller.pause();
		assertEquals("paused", lastLog("cocos2d-x"));
		controller.resume();
		assertEquals("resumed", lastLog("cocos2d-x"));
		// The shown banner gives the ad view a child, so a zero after destroy proves
		// AdView.destroy ran, which in the stub removes the children.
		HappyTrip.showBanner();
		idle();
		// Pause must come before stop; the Flurry session ends on stop.
		controller.pause().stop();
		assertEquals("session ended: HappyTrip", lastLog("FlurryAgent"));
		controller.destroy();
		assertEquals(0, adView().getChildCount());
	}
}
