/*
 * Robolectric tests of the start screen, which loads the site settings and then opens the home
 * screen. With the StubServer up, the settings have to appear in the application object before the
 * home screen opens. With the server stopped, a warning dialog offers a retry through its positive
 * button and a skip through its negative button.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.raltedex.activity.HomeActivity;
import com.raltedex.activity.InitActivity;
import com.raltedex.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends StubTestBase {

	private Intent nextStarted(InitActivity init) {
		// getNextStartedActivity removes the intent it returns, unlike peekNextStartedActivity,
		// which the waits use so that this method can still read the intent afterwards.
		return shadowOf(init).getNextStartedActivity();
	}

	@Test
	public void initFillsSysConfigThenOpensHome() throws Exception {
		InitActivity init = start(InitActivity.class);
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), nextStarted(init).getComponent().getClassName());
		assertEquals(2, app().getSysCfg().getCity_list().size());
		assertEquals(3, app().getSysCfg().getCatalog_list().size());
		assertEquals("mcod", app().getSysCfg().getPayment_list().get(0).get("code"));
		assertEquals(2, app().getRaltedexNewsList().size());
		assertEquals(1, app().getCurCityId());
		assertTrue(app().isVerify());
	}

	@Test
	public void serverDownOffersRetryThenIgnore() throws Exception {
		// With the server stopped, the init request fails and the warning dialog appears in place
		// of the home screen.
		server.stop();
		InitActivity init = start(InitActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().isEmpty());

		// The new server listens on the old port because the app's host setting still names that
		// port.
		server = new StubServer(server.port());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), nextStarted(init).getComponent().getClassName());
		assertEquals(2, app().getSysCfg().getCity_list().size());
	}

	@Test
	public void ignoreGoesHomeAtOnce() throws Exception {
		server.stop();
		InitActivity init = start(InitActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work that the skip button posted, so the home-screen start is on record
		// before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeActivity.class.getName(), nextStarted(init).getComponent().getClassName());
		assertTrue(init.isFinishing());
	}
}
