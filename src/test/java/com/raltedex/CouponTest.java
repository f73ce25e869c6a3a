/*
 * Tests the coupon screen against the stub server: four tabs filter coupons, prev and next buttons
 * page through them with "n/m" page text, a row opens a detail dialog, and failed or empty loads
 * are handled. Each test works through the shared fields a and shown. load clicks a view and waits
 * until the list's wrapped adapter differs from shown, then stores the new one, so each click is
 * seen as a fresh load.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.CouponActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CouponTest extends StubTestBase {
	private CouponActivity a;
	private ListAdapter shown;

	private ListView list() {
		return (ListView) a.findViewById(R.id.list);
	}

	/** Clicks a view (tab or footer button) and waits for the list it loads. */
	private void load(int id) throws Exception {
		a.findViewById(id).performClick();
		// A load counts as finished only when a new adapter object replaces the last one shown, so
		// this expects every load to install a fresh adapter.
		waitFor(() -> list().getAdapter() != null && ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter() != shown);
		shown = ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String sns() {
		String sns = "";
		for (int i = 0; i < shown.getCount(); i++) {
			// substring(4) drops the four-character prefix "序列号:", so "序列号:C1001" gives "C1001".
			sns += ((TextView) shown.getView(i, null, list()).findViewById(R.id.coupon_sn)).getText().toString().substring(4) + ";";
		}
		return sns;
	}

	private String page() {
		return ((TextView) a.findViewById(R.id.page_txt)).getText().toString();
	}

	private void open(String user) throws Exception {
		// "demo" logs in as user 1 and any other name as user 2.
		app().setUserInfo(user.equals("demo") ? 1 : 2, user, "123456");
		a = start(CouponActivity.class);
	}

	/** Opens the screen as a user with coupons and waits for its first tab's list. */
	private void openDemo() throws Exception {
		open("demo");
		waitFor(() -> list().getAdapter() != null);
		shown = ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	@Test
	public void usableTabListsCouponsAndARowOpensTheDetailDialog() throws Exception {
		openDemo();
		View row = shown.getView(0, null, list());
		assertEquals("麻辣火锅双人餐", ((TextView) row.findViewById(R.id.coupon_title)).getText().toString());
		assertEquals("序列号:C1001", ((TextView) row.findViewById(R.id.coupon_sn)).getText().toString());
		assertEquals("过期时间:2030-06-30 23:59", ((TextView) row.findViewById(R.id.coupon_msgbytag)).getText().toString());

		row.performClick();
		String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(detail, detail.contains("密码：8801"));
		assertTrue(detail, detail.contains("有效期至：2030-06-30 23:59"));
		assertTrue(detail, detail.contains("商户：随州火锅城"));
		assertTrue(detail, detail.contains("电话：0722-1111111"));
		assertTrue(detail, detail.contains("地址：随州市曾都区解放路1号"));
	}

	@Test
	public void tabsFilterAndFooterPagesToTheEnds() throws Exception {
		openDemo();
		Button prev = (Button) a.findViewById(R.id.prev_btn);
		Button next = (Button) a.findViewById(R.id.next_btn);
		// The first page of the first tab holds five coupons; on page 1, prev is not clickable and
		// is drawn gray.
		assertEquals("1/2", page());
		assertEquals("C1001;C1004;C1005;C1006;C1007;", sns());
		assertFalse(prev.isClickable());
		assertEquals(Color.GRAY, prev.getCurrentTextColor());
		load(R.id.next_btn);
		assertEquals("2/2", page());
		assertEquals("C1008;", sns());
		// On the last page, next is disabled and prev turns black again.
		assertFalse(next.isClickable());
		assertEquals(Color.GRAY, next.getCurrentTextColor());
		assertEquals(Color.BLACK, prev.getCurrentTextColor());
		load(R.id.prev_btn);
		assertEquals("1/2", page());

		load(R.id.cp_tab_2);
		assertEquals("1/1", page());
		assertEquals("C1002;", sns());
		// Tab 2 rows show a use time in place of an expiry time.
		assertEquals("使用时间:2026-11-20 18:00",
				((TextView) shown.getView(0, null, list()).findViewById(R.id.coupon_msgbytag)).getText().toString());

		load(R.id.cp_tab_3);
		assertEquals("C1003;", sns());
		shown.getView(0, null, list()).performClick();
		// Tab 3's detail dialog shows the expiry time.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("过期时间：2026-10-01 23:59"));

		load(R.id.cp_tab_4);
		assertEquals("1/2", page());
		load(R.id.next_btn);
		assertEquals("C1006;C1007;C1008;", sns());
	}

	@Test
	public void failedLoadClosesTheLoadingDialogAndSaysSo() throws Exception {
		// A wrong password makes the stub refuse the load.
		app().setUserInfo(1, "demo", "wrong");
		a = start(CouponActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noCouponSaysSo() throws Exception {
		open("newbie");
		// A user with no coupons gets a toast and a hidden list.
		waitFor(() -> "没有团购券".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, list().getVisibility());
	}
}
