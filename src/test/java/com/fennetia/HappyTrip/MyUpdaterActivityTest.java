/*
 * Robolectric tests for MyUpdaterActivity, which picks the bundled screen size nearest the
 * display, checks the matching assets on external storage, and offers to download missing or
 * damaged ones. It then starts HappyTrip and logs the native call it made under the game tag.
 * Screen qualifiers and the storage state choose the path. Downloads come from stubs/assets
 * through a local HttpServer on port 8087 and run in the activity's downloadFile AsyncTask, so
 * tests poll the main looper until results arrive.
 */
package com.fennetia.HappyTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyUpdaterActivityTest {
	/**
	 * Made by serve and stopped after each test, so port 8087 is free for the next one.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Storage is marked mounted only when asked; once set it stays mounted for the rest of the
	 * test, so start(false) after start(true) would still see it.
	 */
	private ActivityController<MyUpdaterActivity> start(boolean mounted) {
		if (mounted) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
		ActivityController<MyUpdaterActivity> controller = Robolectric.buildActivity(MyUpdaterActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String lastGameLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("game");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * The native call text is the target size plus the asset folder: setTargetResAndExtDir 540 960
	 * followed by the external files path and a slash, or nothing after the last space for the
	 * bundled 480x800 set.
	 */
	private static void assertGameStarted(MyUpdaterActivity activity, String nativeCall) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HappyTrip.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(nativeCall, lastGameLog());
	}

	private static void assertVisible(MyUpdaterActivity activity, int... ids) {
		for (int id : ids) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	private static String log(MyUpdaterActivity activity) {
		return ((TextView)activity.findViewById(R.id.log)).getText().toString();
	}

	// Idles the main looper until the download task's work has come back to it.
	private static void waitFor(MyUpdaterActivity activity, int stringId) throws InterruptedException {
		// Stops when the activity finishes, when the log shows the expected string, or after 1000
		// rounds of 10 ms, about 10 s, without failing; stringId 0 gives null, which no text
		// equals, so it waits for finishing.
		String expected = stringId == 0 ? null : activity.getString(stringId);
		for (int i = 0; i < 1000 && !activity.isFinishing() && !log(activity).equals(expected); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Answers with the placeholder assets, or with a short error page for any other status.
	private void serve(int status) throws Exception {
		// With 200 the file under stubs/assets named by the request path is sent, such as
		// /540_960/menu.png; any other status sends the same Not found body with that status.
		server = HttpServer.create(new InetSocketAddress(8087), 0);
		server.createContext("/", exchange -> {
			byte[] body = status == 200 ? Files.readAllBytes(new File("stubs/assets" + exchange.getRequestURI().getPath()).toPath())
					: "Not found".getBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static File extFile(String path) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
	}

	/**
	 * Files.copy without REPLACE_EXISTING throws if the target exists, so each path is copied once
	 * per test.
	 */
	private static void copyAsset(String path) throws Exception {
		extFile(path).getParentFile().mkdirs();
		Files.copy(new File("stubs/assets/" + path).toPath(), extFile(path).toPath());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void defaultScreenGoesStraightToTheGame() {
		MyUpdaterActivity activity = start(false).get();
		assertGameStarted(activity, "setTargetResAndExtDir 480 800 ");
	}

	@Test
	public void picksTheNearestBundledSize() {
		// aspect below the smallest, above the largest, between two; width between two, beyond the widest
		String[][] cases = {{"w800dp-h800dp", "768x1024"}, {"w480dp-h1000dp", "480x854"},
				{"w600dp-h1024dp", "600x1004"}, {"w600dp-h1066dp", "540x960"}, {"w800dp-h1422dp", "720x1280"}};
		for (String[] screen : cases) {
			RuntimeEnvironment.setQualifiers(screen[0] + "-mdpi");
			MyUpdaterActivity activity = start(true).get();
			// The qualifier string is the assertion message, so a failure names the screen that
			// picked the wrong size.
			assertEquals(screen[0], screen[1], ReflectionHelpers.getField(activity, "targetW") + "x"
					+ ReflectionHelpers.getField(activity, "targetH"));
		}
		// nearest to 490x816 is 480x800, which needs no downloads
		RuntimeEnvironment.setQualifiers("w490dp-h816dp-mdpi");
		// Storage is mounted here, yet the 480x800 set starts the game at once.
		assertGameStarted(start(true).get(), "setTargetResAndExtDir 480 800 ");
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void validLocalFilesStartTheGameWithThem() throws Exception {
		copyAsset("540_960/background.png");
		copyAsset("540_960/menu.png");
		// Both files are valid, so no download is offered.
		MyUpdaterActivity activity = start(true).get();
		assertGameStarted(activity, "setTargetResAndExtDir 540 960 " + extFile("") + "/");
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void missingOrDamagedFilesAreOfferedForDownload() throws Exception {
		copyAsset("540_960/menu.png");
		// right length, wrong CRC-32
		long size = new File("stubs/assets/540_960/background.png").length();
		// A zero-filled file of the real length passes a size check but fails CRC-32; the offered
		// size counts only this file's bytes, so a 524,288-byte file gives 0.5 to the cache_desc
		// format.
		Files.write(extFile("540_960/background.png").toPath(), new byte[(int)size]);
		MyUpdaterActivity activity = start(true).get();
		assertVisible(activity, R.id.download_cache, R.id.cache_desc, R.id.start_game_sd, R.id.sd_desc);
		assertEquals(String.format(activity.getString(R.string.cache_desc), (float)size / 1024 / 1024),
				((TextView)activity.findViewById(R.id.cache_desc)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void downloadsMissingFilesThenStartsTheGame() throws Exception {
		serve(200);
		MyUpdaterActivity activity = start(true).get();
		activity.findViewById(R.id.download_cache).performClick();
		waitFor(activity, 0);
		// background.png came first, with menu.png still to fetch
		long background = extFile("540_960/background.png").length();
		long total = background + extFile("540_960/menu.png").length();
		// Progress is the whole percent of bytes done: 300,000 of 1,000,000 gives 0.3 * 100, so
		// 30; the float cast keeps the division from truncating to 0 first.
		assertEquals((int)((float)background / total * 100), ((ProgressBar)activity.findViewById(R.id.download_progress)).getProgress());
		assertGameStarted(activity, "setTargetResAndExtDir 540 960 " + extFile("") + "/");
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void startGameSdStartsTheDefaultGame() {
		MyUpdaterActivity activity = start(true).get();
		// Even with downloads pending, start_game_sd starts the bundled 480x800 set with no
		// folder.
		activity.findViewById(R.id.start_game_sd).performClick();
		assertGameStarted(activity, "setTargetResAndExtDir 480 800 ");
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void errorsOfferTheDefaultGame() throws Exception {
		// Unmounted storage shows sd_error and offers the default game.
		MyUpdaterActivity activity = start(false).get();
		assertEquals(activity.getString(R.string.sd_error), log(activity));
		assertVisible(activity, R.id.start_game_sd, R.id.sd_desc);

		activity = start(true).get();
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the click shows network_error at once, before any idle.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.download_cache).performClick();
		assertEquals(activity.getString(R.string.network_error), log(activity));
		assertVisible(activity, R.id.start_game_sd, R.id.sd_desc);

		// nothing listens on the asset server's port
		shadowOf(connectivity).setActiveNetworkInfo(network);
		ActivityController<MyUpdaterActivity> controller = start(true);
		activity = controller.get();
		activity.findViewById(R.id.download_cache).performClick();
		// get blocks until the background task has failed to connect; waitFor then idles so its
		// result, posted back to the main thread, reaches the log.
		AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(activity, "downloadFile");
		download.get();
		waitFor(activity, R.string.downloading_error);
		assertEquals(activity.getString(R.string.downloading_error), log(activity));
		assertVisible(activity, R.id.start_game_sd, R.id.sd_desc);
		// the failed download is not started again behind the error
		assertSame(download, ReflectionHelpers.getField(activity, "downloadFile"));
		controller.destroy();

		// the server answers with an error page, which is no asset
		serve(404);
		activity = start(true).get();
		activity.findViewById(R.id.download_cache).performClick();
		waitFor(activity, R.string.downloading_error);
		assertEquals(activity.getString(R.string.downloading_error), log(activity));
		// The error page is not saved as an asset.
		assertFalse(extFile("540_960/background.png").exists());
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void flurrySessionAndDownloadEndWithTheActivity() throws Exception {
		ActivityController<MyUpdaterActivity> controller = start(true);
		// Index 1, since another FlurryAgent line comes before the session start.
		assertEquals("session started: MyUpdaterActivity", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
		controller.get().findViewById(R.id.download_cache).performClick();
		controller.pause().stop();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals("session ended: MyUpdaterActivity", logs.get(logs.size() - 1).msg);
		controller.destroy();
		// destroy cancels the downloadFile task the click started.
		AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(controller.get(), "downloadFile");
		assertTrue(download.isCancelled());
	}
}
