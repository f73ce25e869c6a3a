/*
 * Adds view helpers and a login routine to StubTestBase for the account tests. The helpers look
 * views up by id on an activity that has already been started, so its layout must exist.
 */
package com.raltedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.raltedex.activity.LoginActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.robolectric.shadows.ShadowToast;

/** Typing, clicking and toasts for the account tests. */
public abstract class AccountTestBase extends StubTestBase {

	/**
	 * The cast to TextView also covers EditText fields.
	 */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for this toast (the latest one). */
	protected void toast(String text) throws InterruptedException {
		// If the wait times out, its error is replaced by one naming the toast actually shown, so
		// a failing test says what appeared.
		try {
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError("latest toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Logs in through the login screen; returns it once it has answered. */
	protected LoginActivity login(String email, String pwd) throws InterruptedException {
		// Clearing toasts first makes the wait below end on this login's answer and not on an
		// older toast.
		ShadowToast.reset();
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.email, email);
		type(a, R.id.password, pwd);
		click(a, R.id.loginbtn);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return a;
	}

	protected static int resultCode(Activity a) {
		return shadowOf(a).getResultCode();
	}
}
