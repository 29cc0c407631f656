// Stand-in for the cocos2d-x engine's activity (its Java library is not served): a plain Activity
// that keeps the package name handed to the engine.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	private static String packageName;

	/**
	 * Only stores the name, unlike the engine, which also hands the APK path to native code.
	 */
	protected void setPackageName(String packageName) {
		Cocos2dxActivity.packageName = packageName;
	}
}
