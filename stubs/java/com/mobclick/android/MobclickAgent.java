/*
 * Stand-in for the MobclickAgent analytics SDK, which no package registry serves: it takes the
 * calls that the screens make and sends nothing anywhere.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
