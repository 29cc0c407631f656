/*
 * Decides when to ask the user to rate the app and shows that prompt. appLaunched counts launches
 * and userDidSignificantEvent counts significant events. Both store their counts in the
 * "AppiRater" preferences, together with the time of first use. After each count,
 * ratingConditionsHaveBeenMet checks the stored counters and flags; if they pass, a network is
 * connected and no prompt is open, showRatingAlert shows a dialog whose buttons write the user's
 * choice back into the same preferences. All state is static, and only appLaunched sets the
 * context, preferences and editor, so it must run before userDidSignificantEvent.
 */
package com.fennetia.HappyTrip;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Appirater {
    
    /**
     * Thresholds read by ratingConditionsHaveBeenMet. The counter checks use <=, so with 0 uses
     * the first launch already passes, and with 5 significant events only the sixth and later
     * events pass.
     */
    private static int APPIRATER_DAYS_UNTIL_PROMPT = 0;
    private static int APPIRATER_USES_UNTIL_PROMPT = 0;
    private static int APPIRATER_SIG_EVENTS_UNTIL_PROMPT = 5;
    private static int APPIRATER_TIME_BEFORE_REMINDING = 1;
    /**
     * While true, each count is logged and a stored dontShow flag stops the prompt.
     */
    private static boolean APPIRATER_DEBUG = true;
    /**
     * Guards against opening a second prompt while one is on screen.
     */
    private static boolean isShow = false;
    
    /**
     * Shared by every method and by the dialog's listeners, and set only in appLaunched.
     */
    private static Context mContext;
    private static SharedPreferences mPrefs;
    private static SharedPreferences.Editor mEditor;
    
    public static void appLaunched(Context context) {
        mContext = context;

        mPrefs = mContext.getSharedPreferences("AppiRater", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        
        // Zero means no first-use time is stored yet, so the first call stores the current time
        // and later calls keep it.
        long timeInterval = mPrefs.getLong("timeInterval", 0);
        if (timeInterval == 0) {
        	timeInterval = System.currentTimeMillis();
            mEditor.putLong("timeInterval", timeInterval);
        }
        
        // Each launch adds one to the persisted count before the conditions are checked, so the
        // check already sees this launch.
        int useCount = mPrefs.getInt("useCount", 0);
        useCount++;
        mEditor.putInt("useCount", useCount);

        // One commit writes both the first-use time and the new count before
        // ratingConditionsHaveBeenMet reads them back.
        mEditor.commit();

        if (APPIRATER_DEBUG) {
            Log.d("APPIRATER", String.format("APPIRATER Use count: %d", useCount));
        }
        
        // The prompt needs all three: conditions met, a connected active network, and no prompt
        // already open.
        if (ratingConditionsHaveBeenMet() && connectedToNetwork() && !isShow) {
            showRatingAlert();
        }
    }

    public static void userDidSignificantEvent() {
        // Stores the first-use time here too if none exists yet; this relies on mPrefs and mEditor
        // set by appLaunched.
        long timeInterval = mPrefs.getLong("timeInterval", 0);
        if (timeInterval == 0) {
        	timeInterval = System.currentTimeMillis();
            mEditor.putLong("timeInterval", timeInterval);
        }
        
        // The new count is committed before the check, so the sixth event raises it to 6, and 6 >
        // 5 lets the prompt through if the other conditions hold.
        int sigEventCount = mPrefs.getInt("sigEventCount", 0);
        sigEventCount++;
        mEditor.putInt("sigEventCount", sigEventCount);

        mEditor.commit();

        if (APPIRATER_DEBUG) {
            Log.d("APPIRATER", String.format("APPIRATER Significant event count: %d", sigEventCount));
        }
        
        if (ratingConditionsHaveBeenMet() && connectedToNetwork() && !isShow) {
            showRatingAlert();
        }
    }

    private static void showRatingAlert() {
    	// isShow is set before the dialog is built, and each of the three buttons clears it again
    	// when it dismisses the dialog, as does cancelling it with the back key or a tap outside.
    	isShow = true;
    	// The app name fills the placeholders of the title, message and rate-button strings.
    	String appName = mContext.getString(R.string.app_name);
    	final Dialog dialog = new Dialog(mContext, R.style.AppraterDialog);
        dialog.setTitle(String.format(mContext.getString(R.string.rate_title), appName));
        LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.appirater, null);

        final TextView tv = (TextView) ll.findViewById(R.id.message);
        tv.setText(String.format(mContext.getString(R.string.rate_message), appName));

        final Button rateButton = (Button) ll.findViewById(R.id.rate);
        rateButton.setText(String.format(mContext.getString(R.string.rate), appName));
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the store page built from the market_url string plus this package name,
                // then records rateClicked, which blocks every later prompt.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.market_url) + mContext.getPackageName())));
                mEditor.putBoolean("rateClicked", true);
                mEditor.commit();
                isShow = false;
                dialog.dismiss();
            }
        });
        
        final Button rateLaterButton = (Button) ll.findViewById(R.id.rateLater);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records when the user asked to be reminded; ratingConditionsHaveBeenMet then
                // waits APPIRATER_TIME_BEFORE_REMINDING days from this time.
                mEditor.putLong("timeLaterInterval", System.currentTimeMillis());
                mEditor.commit();
                isShow = false;
                dialog.dismiss();
            }
        });

        final Button cancelButton = (Button) ll.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores dontShow, which ratingConditionsHaveBeenMet checks while APPIRATER_DEBUG
                // is true.
                mEditor.putBoolean("dontShow", true);
                mEditor.commit();
                isShow = false;
                dialog.dismiss();
            }
        });

        // Cancelling writes nothing, so the same conditions can show the prompt again on the next
        // launch or event.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                isShow = false;
            }
        });

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Returns false at the first failing check, in this order: opted out, already rated, too few
     * days since first use, too few launches, too few significant events, and too soon after a
     * remind-later request.
     */
    private static boolean ratingConditionsHaveBeenMet() {
        if (APPIRATER_DEBUG && mPrefs.getBoolean("dontShow", false)) return false;
        
        if (mPrefs.getBoolean("rateClicked", false)) return false;
        
        // Check if the app has run for overall the minimum number of days
        long dateOfFirstLaunch = mPrefs.getLong("timeInterval", 0);
        long timeSinceFirstLaunch = System.currentTimeMillis() - dateOfFirstLaunch;
        // With APPIRATER_DAYS_UNTIL_PROMPT at 0 this is 0 ms, so any elapsed time passes.
        long timeUntilRate = 1000 * 60 * 60 * 24 * APPIRATER_DAYS_UNTIL_PROMPT;
        if (timeSinceFirstLaunch < timeUntilRate) return false;

        // Check if the app has been used enough
        int useCount = mPrefs.getInt("useCount", 0);
        if (useCount <= APPIRATER_USES_UNTIL_PROMPT) return false;
        
        // Check if the user has done enough significant events
        int sigEventCount = mPrefs.getInt("sigEventCount", 0);
        if (sigEventCount <= APPIRATER_SIG_EVENTS_UNTIL_PROMPT) return false;
        
        // If the user wanted to be reminded later, has enough time passed?
        long reminderRequestDate = mPrefs.getLong("timeLaterInterval", 0);
        long timeSinceReminderRequest = System.currentTimeMillis() - reminderRequestDate;
        long timeUntilReminder = 1000 * 60 * 60 * 24 * APPIRATER_TIME_BEFORE_REMINDING;
        if (timeSinceReminderRequest < timeUntilReminder) return false;

        return true;
    }

    /**
     * True only when there is an active network and it reports connected; with no active network,
     * getActiveNetworkInfo gives null and this returns false.
     */
    private static boolean connectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
