/*
 * Checks the account screen: what it shows for a user who is logged out, logged in or refused,
 * which activity or intent each row starts, and the version check from the update dialog through
 * to installing a downloaded package. Rows are clicked through open(), which takes the next
 * started intent from the Robolectric shadow, so each click's intent is consumed before the next
 * click. Some tests change the stub server's data or stop the server to steer the version answer.
 * init() runs the start-up screen first when a test needs its effects.
 */
package com.raltedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.raltedex.activity.CouponActivity;
import com.raltedex.activity.DeliveryAddressActivity;
import com.raltedex.activity.EditUserPwdActivity;
import com.raltedex.activity.InitActivity;
import com.raltedex.activity.ListNewsActivity;
import com.raltedex.activity.LoginActivity;
import com.raltedex.activity.MoreActivity;
import com.raltedex.activity.MyOrderActivity;
import com.raltedex.activity.NewsShowActivity;
import com.raltedex.tuan.suizhoutg.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountMoreTest extends AccountTestBase {

	/**
	 * getNextStartedActivity removes the intent it returns, so consecutive calls each see the
	 * intent of their own row.
	 */
	private Intent open(MoreActivity a, int row) {
		click(a, row);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Waits until the start-up screen has started its next screen and isUpdateTip has become true.
	 */
	private void init() throws InterruptedException {
		InitActivity init = start(InitActivity.class);
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null && app().isUpdateTip());
	}

	@Test
	public void failedCheckLogsOutAndRowsThenOpenLogin() throws Exception {
		// A stored password that the server refuses; the screen checks it on start and clears the
		// user, which brings the id back to 0.
		app().setUserInfo(1, "demo", "wrong");
		MoreActivity a = start(MoreActivity.class);
		waitFor(() -> app().getUser_id() == 0);
		assertEquals("未登录", text(a, R.id.user_name));
		// While logged out, each of these account rows opens LoginActivity.
		for (int row : new int[] { R.id.my_order_list, R.id.my_ticket_list, R.id.my_send_address, R.id.my_edit_pwd, R.id.logout }) {
			assertEquals(LoginActivity.class.getName(), open(a, row).getComponent().getClassName());
		}
	}

	@Test
	public void loggedInShowsBalanceAndRowsOpenTheirScreens() throws Exception {
		init();
		app().setUserInfo(1, "demo", "123456");
		MoreActivity a = start(MoreActivity.class);
		// The balance arrives asynchronously, so waiting for its text also waits for the user
		// check to succeed.
		waitFor(() -> "¥88.50".equals(text(a, R.id.money)));
		assertEquals("demo", text(a, R.id.user_name));
		assertEquals("    当前版本：1.0", text(a, R.id.current_version));

		assertEquals(CouponActivity.class.getName(), open(a, R.id.my_ticket_list).getComponent().getClassName());
		assertEquals(MyOrderActivity.class.getName(), open(a, R.id.my_order_list).getComponent().getClassName());
		Intent addr = open(a, R.id.my_send_address);
		assertEquals(DeliveryAddressActivity.class.getName(), addr.getComponent().getClassName());
		// The address screen is opened in manage mode, where tapping a row edits the address
		// instead of returning it.
		assertTrue(addr.getBooleanExtra("no_select_return", false));
		assertEquals(EditUserPwdActivity.class.getName(), open(a, R.id.my_edit_pwd).getComponent().getClassName());
		assertEquals(ListNewsActivity.class.getName(), open(a, R.id.news_list_layout).getComponent().getClassName());
		Intent dial = open(a, R.id.kf_phone_layout);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0722-0000000", dial.getDataString());
		Intent mail = open(a, R.id.kf_email_layout);
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertArrayEquals(new String[] { "service@localhost" },
				((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent about = open(a, R.id.about_us);
		assertEquals(NewsShowActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("<p>随州团购：本地生活团购平台。</p>", about.getStringExtra("content"));

		// The logout row clears the user and the name label as soon as it is clicked.
		click(a, R.id.logout);
		assertEquals(0, app().getUser_id());
		assertEquals("未登录", text(a, R.id.user_name));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// No init() here, so the version check runs on click; accepting the dialog downloads the
		// package and starts the installer.
		MoreActivity a = start(MoreActivity.class);
		click(a, R.id.system_version);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The package has the 4096 bytes the stub serves, and it was written under the app's
		// external files directory, which lies inside the build's target directory.
		assertEquals(4096, apk.length());
		assertTrue(apk.getAbsolutePath(), apk.getAbsolutePath().startsWith(new File("target").getAbsolutePath()));
		assertTrue(apk.getAbsolutePath(), apk.getAbsolutePath().startsWith(app().getExternalFilesDir(null).getAbsolutePath()));
	}

	@Test
	public void minuteTimerAsksAgainWhileUpdatePending() throws Exception {
		init();
		MoreActivity a = start(MoreActivity.class);
		click(a, R.id.system_version);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The update is declined; opening another screen later brings up a new dialog, so the test
		// waits for one that is not the declined dialog.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		start(LoginActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertEquals("有新版本，是否需要立即升级？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Toasts are cleared first so that toast() waits for this check's own answer and not for an
	 * earlier one.
	 */
	private void check(MoreActivity a, String toast) throws InterruptedException {
		ShadowToast.reset();
		click(a, R.id.system_version);
		toast(toast);
	}

	@Test
	public void noUpdateUnlessNewerAndAgreed() throws Exception {
		MoreActivity a = start(MoreActivity.class);
		// A server version equal to the app's 1.0 gives no update.
		server.data.getJSONObject("version").put("systemVersion", "1.0");
		check(a, "已经是最新版本，无需更新");
		server.data.getJSONObject("version").put("systemVersion", "1.1");
		// Even with 1.1 on the server, setting the config version to 2 still reports no update.
		server.data.getJSONObject("config").put("version", 2);
		check(a, "已经是最新版本，无需更新");
		// A stopped server gives the failure toast, and none of the three checks showed an update
		// dialog.
		server.stop();
		check(a, "检测失败，请重试");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
