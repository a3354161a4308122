// Stand-in for the UC game SDK (sign-in and billing, not rebuilt here): it only keeps what the game hands it.
package cn.uc.gamesdk.jni;

import android.app.Activity;

public class UCGameSdk {
	public static Activity currentActivity = null;
	public static int orientation = 0;
	public static boolean exited = false;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		exited = false;
	}

	public static void setOrientation(int ori) {
		orientation = ori;
	}

	public static void exitSDK() {
		exited = true;
	}
}
