/*
 * Tests the change-password screen. A valid change is kept by the app and by the server, which the
 * test shows by logging in with the new password and failing with the old one. Each invalid form
 * is refused with its own toast.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.raltedex.activity.EditUserPwdActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountPwdTest extends AccountTestBase {

	/**
	 * Starts a fresh screen for each attempt and submits without waiting, because the local checks
	 * answer at once.
	 */
	private EditUserPwdActivity edit(String old_pwd, String new_pwd, String re_pwd) {
		EditUserPwdActivity a = start(EditUserPwdActivity.class);
		type(a, R.id.old_pwd, old_pwd);
		type(a, R.id.new_pwd, new_pwd);
		type(a, R.id.re_pwd, re_pwd);
		click(a, R.id.ok_btn);
		return a;
	}

	@Test
	public void newPasswordIsKeptAndLogsIn() throws Exception {
		// The screen needs a logged-in user; id 1 with 123456 is the demo account that the login
		// tests use.
		app().setUserInfo(1, "demo", "123456");
		EditUserPwdActivity a = edit("123456", "654321", "654321");
		waitFor(a::isFinishing);
		assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("654321", app().getUser_pwd());

		app().setUserInfo(0, "", "");
		assertEquals(2, resultCode(login("demo@localhost", "654321")));
		assertEquals(1, app().getUser_id());
		login("demo@localhost", "123456");
		assertEquals("用户登录失败:用户名或密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordFormRefusesEachBadField() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		edit("", "a", "a");
		assertEquals("旧密码不能为空!", ShadowToast.getTextOfLatestToast());
		edit("123456", "", "");
		assertEquals("新密码不能为空!", ShadowToast.getTextOfLatestToast());
		edit("123456", "a", "b");
		assertEquals("新密码与确认密码不一至!", ShadowToast.getTextOfLatestToast());
		// A new password equal to the old one is refused before any request is sent.
		edit("123456", "123456", "123456");
		assertEquals("新旧密码一至,请重新输入新密码!", ShadowToast.getTextOfLatestToast());

		// A wrong old password passes the local checks and is refused by the server, so the test
		// waits for the toast; the kept password stays 123456.
		EditUserPwdActivity a = edit("wrong", "a", "a");
		toast("密码修改失败:旧密码错误");
		assertFalse(a.isFinishing());
		assertEquals("123456", app().getUser_pwd());
	}
}
