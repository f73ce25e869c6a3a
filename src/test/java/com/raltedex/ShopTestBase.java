/*
 * Shared helpers for the shop tests, which talk to the StubServer both through the screens and
 * directly over its request API.
 */
package com.raltedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the cart, checkout, address and payment tests. */
public abstract class ShopTestBase extends StubTestBase {
	/**
	 * The JSON fields that identify the demo user, the same user that logIn sets in the app.
	 */
	protected static final String USER = "\"email\":\"demo\",\"pwd\":\"123456\"";

	/**
	 * Sends a raw request to the configured server_url, bypassing the screens, so that a test can
	 * set up or check server state.
	 */
	protected JSONObject call(String req) throws Exception {
		return JSONReader.readJSON(app(), app().getConfig().getProperty("server_url"), req);
	}

	/** Logs the demo user in and loads the site settings. */
	protected void logIn() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		app().getSysCfg().setJSON(call("{\"act\":\"init\"}"));
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	protected static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	protected static String startedName(Activity a) {
		return started(a).getComponent().getClassName();
	}

	protected static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts follow-up work to the main looper; idling runs that work before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
