/*
 * Drives the login and register screens with the AccountTestBase helpers and checks the toasts,
 * the result code and the user id, name and password that the app object keeps. The asserted
 * numbers are what these tests expect from the stub server: user id 1 for demo@localhost with
 * 123456, and id 3 for a newly registered account. In each validation case exactly one field is
 * bad, and the latest toast shows which check refused it.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raltedex.activity.LoginActivity;
import com.raltedex.activity.RegisterActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountLoginTest extends AccountTestBase {

	@Test
	public void loginKeepsUserAndAnswers2() throws Exception {
		LoginActivity a = start(LoginActivity.class);
		click(a, R.id.loginbtn);
		// With no email typed, the email check answers first; the password check is reached only
		// after an email is entered.
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.email, "demo@localhost");
		click(a, R.id.loginbtn);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		// login waits for any toast, so the assertions below run after the server has answered.
		a = login("demo@localhost", "123456");
		assertEquals("用户登录成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(2, resultCode(a));
		assertEquals(1, app().getUser_id());
		assertEquals("123456", app().getUser_pwd());
	}

	@Test
	public void wrongPasswordIsRefusedAndRegbtnOpensRegister() throws Exception {
		LoginActivity a = login("demo", "wrong");
		assertEquals("用户登录失败:用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login leaves the screen open and the user id at 0.
		assertFalse(a.isFinishing());
		assertEquals(0, app().getUser_id());

		click(a, R.id.regbtn);
		assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens a fresh register screen, fills all four fields and presses the button without waiting;
	 * callers wait themselves when a request goes to the server.
	 */
	private RegisterActivity register(String email, String name, String pwd, String re) {
		RegisterActivity a = start(RegisterActivity.class);
		type(a, R.id.email, email);
		type(a, R.id.user_name, name);
		type(a, R.id.password, pwd);
		type(a, R.id.re_password, re);
		click(a, R.id.reg_btn);
		return a;
	}

	@Test
	public void registeredUserIsKeptAndCanLogIn() throws Exception {
		RegisterActivity a = register("new@local.host", "newcomer", "abc", "abc");
		// Registering answers asynchronously, so the test waits for the screen to finish before it
		// reads the toast.
		waitFor(a::isFinishing);
		assertEquals("用户注册成功，返回上一级!", ShadowToast.getTextOfLatestToast());
		assertEquals(3, app().getUser_id());
		assertEquals("newcomer", app().getUser_name());

		// Clearing the kept user shows that the next login really comes from the server and does
		// not reuse the registration.
		app().setUserInfo(0, "", "");
		assertEquals(2, resultCode(login("new@local.host", "abc")));
		assertEquals(3, app().getUser_id());
	}

	@Test
	public void registerRefusesEachBadField() throws Exception {
		// These cases fail before any request is sent, so each toast can be read straight away.
		register("bad@x", "n", "p", "p");
		assertEquals("无效的邮箱格式:bad@x", ShadowToast.getTextOfLatestToast());
		register("", "n", "p", "p");
		assertEquals("邮箱地址不能为空", ShadowToast.getTextOfLatestToast());
		register("a@b.cn", "n", "", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		register("a@b.cn", "n", "p", "q");
		assertEquals("确认密码失败", ShadowToast.getTextOfLatestToast());
		register("a@b.cn", "", "p", "p");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		waitFor(register("a@b.cn", "one", "p", "p")::isFinishing);
		app().setUserInfo(0, "", "");
		register("a@b.cn", "two", "p", "p");
		toast("用户注册失败:邮箱已被注册");
		register("c@b.cn", "demo", "p", "p");
		toast("用户注册失败:昵称已被使用");
		assertEquals(0, app().getUser_id());
	}
}
