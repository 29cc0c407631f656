/*
 * Acts as a launch screen that picks an asset resolution for the device, makes sure the matching
 * asset files exist on external storage, and then starts HappyTrip. After the first layout reports
 * the root view size, startCheckUpdate picks a target resolution, reads that resolution's XML file
 * list, and drops the files already present with matching size and CRC32. If anything is missing,
 * the user chooses between downloading it and starting with the 480x800 defaults. Downloads run
 * one file at a time through DownloadFile, and each completion re-checks the list and starts the
 * next one. Every exit path calls the native setTargetResAndExtDir before starting HappyTrip and
 * finishing.
 */
package com.fennetia.HappyTrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParserException;

public class MyUpdaterActivity extends Activity {

	static {
		// Runs when the class loads, so the native setTargetResAndExtDir is bound before any call
		// to it.
		System.loadLibrary("game");
	}

	/**
	 * Set in onCreate so the anonymous listeners can reach this instance.
	 */
	private static MyUpdaterActivity me;
	/**
	 * Root layout size in pixels, filled by the global layout listener and read by
	 * computeApropriateResolution.
	 */
	private int height;
	private int width;
	private List<Resolution> resolutions;
	/**
	 * Chosen asset resolution; it also selects which assets_W_H XML list is read.
	 */
	private int targetW;
	private int targetH;
	/**
	 * External files directory with a trailing slash, so relative asset paths can be appended
	 * directly.
	 */
	private String extDir;
	/**
	 * Files still to fetch; checkLocalData removes each one once it is valid, so index 0 is always
	 * the next download.
	 */
	private List<AssetsFile> assetsFiles;
	/**
	 * Bytes missing at the first check, kept fixed as the denominator of the progress percentage.
	 */
	private long totalDownloadSize;
	/**
	 * The running download, kept so onDestroy can cancel it.
	 */
	private DownloadFile downloadFile = null;

	/**
	 * A screen or computed target of exactly 480x800 skips all file checks and starts the game
	 * with an empty directory.
	 */
	private final static int DEFAULT_W = 480;
	private final static int DEFAULT_H = 800;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_updater);
		me = this;
		extDir = getExternalFilesDir(null) + "/";

		Typeface font = Typeface.createFromAsset(getAssets(), "BrushType.ttf");
		Button downloading = (Button)findViewById(R.id.downloading);
		downloading.setTypeface(font);

		Button startSD = (Button)findViewById(R.id.start_game_sd);
		startSD.setVisibility(View.GONE);
		startSD.setTypeface(font);
		startSD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts with the 480x800 defaults and an empty directory, regardless of any
				// missing assets.
				setTargetResAndExtDir(DEFAULT_W, DEFAULT_H, "");
				startActivity(new Intent(MyUpdaterActivity.this, HappyTrip.class));
				me.finish();
			}
		});

		TextView sdDesc = (TextView)findViewById(R.id.sd_desc);
		sdDesc.setVisibility(View.GONE);
		sdDesc.setTypeface(font);

		Button downloadCache = (Button)findViewById(R.id.download_cache);
		downloadCache.setVisibility(View.GONE);
		downloadCache.setTypeface(font);
		downloadCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding the button keeps a second tap from starting another download chain.
				findViewById(R.id.download_cache).setVisibility(View.GONE);
				findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
				downloadMissingData();
			}
		});

		TextView cacheDesc = (TextView)findViewById(R.id.cache_desc);
		cacheDesc.setVisibility(View.GONE);
		cacheDesc.setTypeface(font);

		TextView log = (TextView) findViewById(R.id.log);
		log.setVisibility(View.VISIBLE);
		log.setTypeface(font);

		findViewById(R.id.progress_layout).setVisibility(View.GONE);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		final RelativeLayout fullScreenLayout = (RelativeLayout)findViewById(R.id.root);
		ViewTreeObserver vto = fullScreenLayout.getViewTreeObserver();
		// the real screen size is known only after the first layout pass
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {   
			public void onGlobalLayout() {
				me.height = fullScreenLayout.getHeight();
				me.width = fullScreenLayout.getWidth();
				// Removed on the first call, so the checks and the activity start run only once
				// and not on every later layout.
				fullScreenLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (me.width == DEFAULT_W && me.height == DEFAULT_H) {
					setTargetResAndExtDir(DEFAULT_W, DEFAULT_H, "");
					startActivity(new Intent(MyUpdaterActivity.this, HappyTrip.class));
					finish();
				} else {
					// The asset files live on external storage, so without it only the default
					// start is offered.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.start_game_sd).setVisibility(View.VISIBLE);
						findViewById(R.id.sd_desc).setVisibility(View.VISIBLE);
						TextView log = (TextView)findViewById(R.id.log);
						log.setText(R.string.sd_error);
					} else {
						startCheckUpdate();
					}
				}
			}
		});

	}

	@Override
	    protected void onStart()
	    {
	        super.onStart();
	        FlurryAgent.setReportLocation(false);
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	        
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        // Sends the text form of the display metrics as an event name.
	        FlurryAgent.logEvent(dm.toString());
	    }
	    
	    @Override
	    protected void onStop()
	    {
	        super.onStop();
	        FlurryAgent.onEndSession(this);
	    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so no updateProgress or activity start
		// happens after destruction.
		if (downloadFile != null && downloadFile.getStatus() != AsyncTask.Status.FINISHED) {
			downloadFile.cancel(true);
		}
	}

	private void startCheckUpdate() {
		TextView log = (TextView)findViewById(R.id.log);
		log.setText(R.string.checkig_files);

		initDefaultResolutions();
		computeApropriateResolution();
		// No assets_480_800 list exists, so a 480x800 target starts at once with the defaults.
		if (targetW == DEFAULT_W && targetH == DEFAULT_H) {
			setTargetResAndExtDir(DEFAULT_W, DEFAULT_H, "");
			startActivity(new Intent(MyUpdaterActivity.this, HappyTrip.class));
			finish();
		} else {
			parseAssetsData();
			totalDownloadSize = checkLocalData();
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			log.setText("");
			if (totalDownloadSize > 0) {
				findViewById(R.id.start_game_sd).setVisibility(View.VISIBLE);
				findViewById(R.id.sd_desc).setVisibility(View.VISIBLE);
				findViewById(R.id.download_cache).setVisibility(View.VISIBLE);
				findViewById(R.id.cache_desc).setVisibility(View.VISIBLE);
				TextView cacheDesc = (TextView)findViewById(R.id.cache_desc);
				// For example, 5,242,880 missing bytes are passed to the cache_desc format as 5.0.
				cacheDesc.setText(String.format(this.getString(R.string.cache_desc), (float)totalDownloadSize / 1024 / 1024));
			} else {
				// Every listed file is already valid, so the game starts with the external
				// directory.
				setTargetResAndExtDir(targetW, targetH, extDir);
				startActivity(new Intent(MyUpdaterActivity.this, HappyTrip.class));
				finish();
			}
		}
	}

	// sorted by aspect ratio, then by width
	private void initDefaultResolutions() {
		// Aspects, as computed by Resolution, are 133, 150, 150, 166, 167, 177, 177, 177; the
		// binary searches below depend on this order.
		resolutions = Arrays.asList(new Resolution(768, 1024), new Resolution(320, 480),
				new Resolution(640, 960), new Resolution(480, 800),
				new Resolution(600, 1004), new Resolution(480, 854),
				new Resolution(540, 960), new Resolution(720, 1280));
	}

	/**
	 * Picks targetW and targetH in two steps: the listed aspect nearest the screen's, then the
	 * nearest width among the resolutions with that aspect, each found by a lower-bound binary
	 * search and clamped at the ends. For example, a 1080x1920 screen gives aspect 177 and the
	 * candidates 480x854, 540x960 and 720x1280; since 1080 exceeds every width, the result is
	 * 720x1280.
	 */
	private void computeApropriateResolution() {
		// Truncated the same way as Resolution.aspect, so equal ratios compare equal; 600x900
		// gives 150.
		int targetAsp = (int)((float)height * 100 / width);
		int firstInd = 0;
		int lastInd = resolutions.size();

		// find the supported aspect ratio closest to the screen's one
		if (resolutions.get(0).aspect > targetAsp) {
			targetAsp = resolutions.get(0).aspect;
		} else if (resolutions.get(lastInd - 1).aspect >= targetAsp) {
			// Lower-bound search that ends with lastInd at the first entry whose aspect is at
			// least targetAsp.
			while (firstInd < lastInd) {
				int midInd = firstInd + (lastInd - firstInd) / 2;
				if (targetAsp <= resolutions.get(midInd).aspect) {
					lastInd = midInd;
				} else {
					firstInd = midInd + 1;
				}
			}
			if (resolutions.get(lastInd).aspect == targetAsp || lastInd == 0) {
				targetAsp = resolutions.get(lastInd).aspect;
			} else {
				int leftAsp = resolutions.get(lastInd - 1).aspect;
				int rightAsp = resolutions.get(lastInd).aspect;
				// The closer neighbour wins, and a tie goes to the smaller aspect; for example,
				// 160 lies between 150 and 166 at distances 10 and 6, so 166 is chosen.
				if (targetAsp - leftAsp > rightAsp - targetAsp) {
					targetAsp = rightAsp;
				} else {
					targetAsp = leftAsp;
				}
			}
		} else {
			targetAsp = resolutions.get(lastInd - 1).aspect;
		}

		// Never empty, because targetAsp is always taken from an entry of the list.
		List<Resolution> apropRes = new ArrayList<Resolution>();
		for (int i = 0; i < resolutions.size(); ++i) {
			if (resolutions.get(i).aspect == targetAsp) {
				apropRes.add(resolutions.get(i));
			}
		}

		// among those, find the width closest to the screen's one
		firstInd = 0;
		lastInd = apropRes.size();
		if (apropRes.get(0).width > width) {
			targetW = apropRes.get(0).width;
			targetH = apropRes.get(0).height;
		} else if (apropRes.get(lastInd - 1).width >= width) {
			// The same lower-bound search on width; the candidates keep the list's width order.
			while (firstInd < lastInd) {
				int midInd = firstInd + (lastInd - firstInd) / 2;
				if (width <= apropRes.get(midInd).width) {
					lastInd = midInd;
				} else {
					firstInd = midInd + 1;
				}
			}
			if (apropRes.get(lastInd).width == width || lastInd == 0) {
				targetW = apropRes.get(lastInd).width;
				targetH = apropRes.get(lastInd).height;
			} else {
				int leftW = apropRes.get(lastInd - 1).width;
				int rightW = apropRes.get(lastInd).width;
				// Here a tie goes to the smaller width; for example, width 600 between 320 and 640
				// gives distances 280 and 40, so 640x960 stays.
				if (width - leftW <= rightW - width) {
					lastInd--;
				} 
				targetW = apropRes.get(lastInd).width;
				targetH = apropRes.get(lastInd).height;
			}
		} else {
			targetW = apropRes.get(lastInd - 1).width;
			targetH = apropRes.get(lastInd - 1).height;
		}
		FlurryAgent.logEvent(String.format("W=%d H=%d TW=%d TH=%d", width, height, targetW, targetH));
	}

	private void parseAssetsData() {
		// Looks up the XML resource named after the target, for example assets_720_1280.
		int id = getResources().getIdentifier(String.format("assets_%d_%d", targetW, targetH), "xml", getPackageName());
		assetsFiles = new ArrayList<AssetsFile>();
		XmlResourceParser parser = getResources().getXml(id);
		try {
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {

				if ((parser.getEventType() == XmlResourceParser.START_TAG) &&
						(parser.getName().equals("file"))) {
					AssetsFile file = new AssetsFile();
					// Attributes are read by position, not by name: URL prefix, relative path,
					// size in bytes, CRC32.
					file.url = parser.getAttributeValue(0);
					file.relativePath = parser.getAttributeValue(1);
					file.size = Long.parseLong(parser.getAttributeValue(2));
					file.crc32 = Long.parseLong(parser.getAttributeValue(3));
					assetsFiles.add(file);
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error leaves the list holding the entries read so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// drops files already present and valid, returns the size still to download
	private long checkLocalData() {
		long totalSize = 0;
		// Iterator.remove lets entries be dropped during the loop.
		for (Iterator<AssetsFile> iter = assetsFiles.iterator(); iter.hasNext();) {
			AssetsFile file = iter.next();
			if (isFileValid(file)) {
				iter.remove();
			} else {
				totalSize += file.size;
			}
		}
		return totalSize;
	}

	private void downloadMissingData() {
		if (isNetworkAvailable()) {
			downloadFile = new DownloadFile();
			// Fetches only the first missing file; updateProgress starts the next one after this
			// one completes.
			downloadFile.execute(assetsFiles.get(0));
		} else {
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
			findViewById(R.id.download_cache).setVisibility(View.GONE);
			findViewById(R.id.cache_desc).setVisibility(View.GONE);
			findViewById(R.id.start_game_sd).setVisibility(View.VISIBLE);
			findViewById(R.id.sd_desc).setVisibility(View.VISIBLE);
			TextView log = (TextView)findViewById(R.id.log);
			log.setText(R.string.network_error);
		}
	}

	private void updateProgress() {
		long estimateSize = checkLocalData();
		if (estimateSize > 0) {
			TextView cacheDesc = (TextView)me.findViewById(R.id.cache_desc);
			cacheDesc.setText(String.format(getString(R.string.cache_desc), (float)estimateSize / 1024 / 1024));
			ProgressBar pb = (ProgressBar)me.findViewById(R.id.download_progress);
			// For example, 10 MB in total with 4 MB left gives (10 - 4) / 10 * 100 = 60.
			float percent = (float)(totalDownloadSize - estimateSize)/ totalDownloadSize * 100;
			pb.setProgress((int)percent);
			// A file that still fails the check stays at index 0 and is fetched again.
			downloadMissingData();
		} else {
			setTargetResAndExtDir(targetW, targetH, extDir);
			startActivity(new Intent(MyUpdaterActivity.this, HappyTrip.class));
			finish();
		}
	}

	private boolean isFileValid(AssetsFile file) {
		File extFile = new File(extDir + file.relativePath);
		// Because of short-circuit order, the CRC is computed only when the file exists and its
		// length matches.
		return extFile.exists() && extFile.length() == file.size && getCRC(extFile) == file.crc32;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns the CRC32 of the whole file, or 0 when the file cannot be opened or a read fails.
	 */
	private long getCRC(File file) {
		InputStream inputStream = null;
		long checksum = 0;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return checksum;
		}
		CheckedInputStream cis = new CheckedInputStream(inputStream, new CRC32());
		try {
			byte[] buf = new byte[256];
			// Reading to the end feeds every byte into the checksum; the data itself is discarded.
			while (cis.read(buf) >= 0) {
			}
			checksum = cis.getChecksum().getValue();
		} catch (IOException e) {
		} finally {
			try {
				cis.close();
			} catch (IOException e) {
			}
		}
		return checksum;
	}

	private class DownloadFile extends AsyncTask<AssetsFile, Integer, Integer> {

		@Override
		protected Integer doInBackground(AssetsFile... files) {
			AssetsFile assetsFile = files[0];
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
				// An AuthScope with a null host and port -1 matches any host and port.
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(null, -1),
						new UsernamePasswordCredentials("<username>", "<password>"));
				// The url attribute is a prefix; the relative path completes it and also names the
				// local file.
				HttpGet httpget = new HttpGet(assetsFile.url + assetsFile.relativePath);
				HttpResponse response = httpclient.execute(httpget);
				// An error status fails the download, so an error page is never saved as the asset.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().toString());
				}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(1024);
					int current;
					// The whole body is buffered in memory before anything is written, so a
					// failure while reading writes nothing.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					File myFile = new File(extDir + assetsFile.relativePath);
					if (!myFile.exists()) {
						// Creates the missing parent folders of nested relative paths.
						myFile.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(myFile); 
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
						bis.close();
					}
				}
			} catch (IOException e) {
				// doInBackground runs off the UI thread, so the views are changed through
				// runOnUiThread.
				MyUpdaterActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.progress_layout).setVisibility(View.GONE);
						findViewById(R.id.download_cache).setVisibility(View.GONE);
						findViewById(R.id.cache_desc).setVisibility(View.GONE);
						findViewById(R.id.start_game_sd).setVisibility(View.VISIBLE);
						findViewById(R.id.sd_desc).setVisibility(View.VISIBLE);
						TextView log = (TextView)findViewById(R.id.log);
						log.setText(R.string.downloading_error);			
					}
				});
				return 1;
			} finally {
				// Runs on both success and failure, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			// 0 means the file was fetched; after an IOException 1 is returned, so onPostExecute
			// leaves the error shown and starts no new download.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success, re-checks the local files, which removes the fetched file and then
			// either continues downloading or starts the game.
			if (result == 0) {
				updateProgress();
			}
		}
	}

	/**
	 * Implemented in the native "game" library; it receives the chosen resolution and the asset
	 * directory, which is empty for the defaults.
	 */
	private native void setTargetResAndExtDir(int targetW, int targetH, String extDir);
}
