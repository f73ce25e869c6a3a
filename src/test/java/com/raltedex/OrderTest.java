/*
 * Robolectric tests of the order list and order detail screens, run against the StubServer that
 * the base class starts fresh before each test. Each test logs a user in through the application
 * object, starts a screen, and then calls waitFor until a view shows loaded data, because the
 * screens load in the background and post their results to the main looper. The tests then check
 * the rendered rows, the paging footer, and the intents and activity results that link the list,
 * detail, pay and login screens.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.LoginActivity;
import com.raltedex.activity.MyOrderActivity;
import com.raltedex.activity.MyOrderDetailActivity;
import com.raltedex.activity.PayActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends StubTestBase {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Logs in as user 1 and returns the list only once its first page has loaded; the page
	 * indicator reading "1/2" means page one of two pages is on screen.
	 */
	private MyOrderActivity orders() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		MyOrderActivity a = start(MyOrderActivity.class);
		waitFor(() -> text(a, R.id.page_txt).equals("1/2"));
		return a;
	}

	private MyOrderDetailActivity detail(String id) throws Exception {
		app().setUserInfo(1, "demo", "123456");
		return detail(new Intent(RuntimeEnvironment.getApplication(), MyOrderDetailActivity.class).putExtra("id", id));
	}

	private MyOrderDetailActivity detail(Intent i) throws Exception {
		MyOrderDetailActivity a = start(MyOrderDetailActivity.class, i);
		// An empty order_date means the detail request has not answered yet, so a non-empty date
		// is the sign that every field is filled.
		waitFor(() -> !text(a, R.id.order_date).isEmpty());
		return a;
	}

	private static View row(MyOrderActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.order_list);
		// Passing a null convertView makes the adapter build a new row each call, so the row is
		// read from the adapter even where the ListView has not laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(MyOrderActivity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.order_list)).getAdapter();
		// The adapter's count includes one extra entry after the orders, so an adapter count of 6
		// gives 5 order rows.
		return adapter.getCount() - 1; // the footer
	}

	private static void confirmDelete(MyOrderDetailActivity a) {
		a.findViewById(R.id.del_order).performClick();
		// The delete click opens a confirmation dialog, which is the latest AlertDialog; pressing
		// its positive button sends the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listShowsOrdersAndARowOpensItsDetail() throws Exception {
		MyOrderActivity a = orders();
		View first = row(a, 0);
		assertEquals("2026121407", text(first, R.id.order_code));
		assertEquals("¥77.00", text(first, R.id.order_price));
		assertEquals("共有1件商品", text(first, R.id.order_num));
		assertEquals("未支付", text(first, R.id.order_status));
		assertEquals("2026-12-14 08:45", text(first, R.id.order_date));
		View line = ((LinearLayout) first.findViewById(R.id.goods_list)).getChildAt(0);
		assertEquals("麻辣火锅双人餐", text(line, R.id.goods_item_title));
		assertEquals("份", text(line, R.id.goods_item_num_unit));
		assertEquals("¥72.00", text(line, R.id.goods_item_total));

		// Opening a detail uses startActivityForResult, so the intent is read with
		// getNextStartedActivityForResult.
		first.findViewById(R.id.order_details).performClick();
		Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MyOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The extra is the order's id, not its sn; sn 2026121407 ends in the id padded to two
		// digits, "07".
		assertEquals("7", opened.getStringExtra("id"));
	}

	@Test
	public void footerPagesToBothEndsAndGreysThem() throws Exception {
		MyOrderActivity a = orders();
		Button prev = (Button) a.findViewById(R.id.prev_btn);
		Button next = (Button) a.findViewById(R.id.next_btn);
		// Page one holds 5 orders and is the first page, so prev is disabled and grey while next
		// stays black.
		assertEquals(5, rows(a));
		assertFalse(prev.isClickable());
		assertEquals(Color.GRAY, prev.getCurrentTextColor());
		assertEquals(Color.BLACK, next.getCurrentTextColor());

		next.performClick();
		waitFor(() -> text(a, R.id.page_txt).equals("2/2"));
		// The second page holds the last 2 orders, and its first order has two goods lines.
		assertEquals(2, rows(a));
		assertEquals("2026120202", text(row(a, 0), R.id.order_code));
		assertEquals(2, ((LinearLayout) row(a, 0).findViewById(R.id.goods_list)).getChildCount());
		assertFalse(next.isClickable());
		assertEquals(Color.GRAY, next.getCurrentTextColor());
		assertEquals(Color.BLACK, prev.getCurrentTextColor());

		prev.performClick();
		waitFor(() -> text(a, R.id.page_txt).equals("1/2"));
		assertEquals("2026121407", text(row(a, 0), R.id.order_code));
	}

	@Test
	public void expiredLoginOpensLoginAndSaysSo() throws Exception {
		// The password "expired" makes the orders request fail; the screen is expected to toast
		// the error and then open the login screen.
		app().setUserInfo(1, "demo", "expired");
		MyOrderActivity a = start(MyOrderActivity.class);
		waitFor(() -> "处理过程发生错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noOrderShowsEmptyPictureAndToast() throws Exception {
		// User 2 has no orders, so the empty picture replaces the list and a toast says so.
		app().setUserInfo(2, "newbie", "123456");
		MyOrderActivity a = start(MyOrderActivity.class);
		waitFor(() -> a.findViewById(R.id.order_empty_pic).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.order_list).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您暂时还没有订单"));
	}

	@Test
	public void detailShowsOrderAndItsTracking() throws Exception {
		MyOrderDetailActivity a = detail("2");
		assertTrue(text(a, R.id.order_code).contains("2026120202"));
		assertTrue(text(a, R.id.order_price).contains("¥169.00"));
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.goods_list)).getChildCount());
		assertEquals("颜色:黑色 尺码:XL", text(((LinearLayout) a.findViewById(R.id.goods_list)).getChildAt(0), R.id.goods_item_attr));
		assertTrue(text(a, R.id.delivery_address).contains("湖北随州曾都区解放路1号"));
		assertEquals("仅工作日", text(a, R.id.delivery_time));
		assertEquals("支付宝", text(a, R.id.pay_way_list));
		LinearLayout fees = (LinearLayout) a.findViewById(R.id.feeitemlist);
		assertEquals(3, fees.getChildCount());
		// The fee list has three lines; here the second is ¥0.00 and the third is the ¥169.00
		// total, the same as the order price.
		assertEquals("¥0.00", text(fees.getChildAt(1), R.id.fee_value));
		assertEquals("¥169.00", text(fees.getChildAt(2), R.id.fee_value));
		assertTrue(text(a, R.id.order_status).contains("已支付"));

		a.findViewById(R.id.order_kd).performClick();
		AlertDialog kd = ShadowAlertDialog.getLatestAlertDialog();
		ListView kdList = (ListView) kd.findViewById(R.id.order_kd_list);
		// The tracking dialog lists the two tracking entries of order 2, and the second entry is
		// checked.
		assertEquals(2, kdList.getAdapter().getCount());
		View entry = kdList.getAdapter().getView(1, null, kdList);
		assertEquals("2026-12-03 09:00", text(entry, R.id.myorder_kd_time));
		assertEquals("到达随州", text(entry, R.id.myorder_kd_context));

		a.findViewById(R.id.shopcart_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void unpaidDetailOpensPayAndDeletesThenListReloads() throws Exception {
		MyOrderActivity list = orders();
		row(list, 0).findViewById(R.id.order_details).performClick();
		// The intent is kept so that the same request can be answered later through receiveResult.
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		MyOrderDetailActivity a = detail(open);
		// Order 7 is unpaid, so the tracking button is hidden and the pay button opens PayActivity
		// for that order id.
		assertEquals(View.GONE, a.findViewById(R.id.order_kd).getVisibility());
		a.findViewById(R.id.save_order).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("7", pay.getStringExtra("order_id"));

		confirmDelete(a);
		waitFor(a::isFinishing);
		// After a delete the detail finishes with result code 1, which the list takes as a reason
		// to reload.
		assertEquals(1, shadowOf(a).getResultCode());

		shadowOf(list).receiveResult(open, 1, null);
		// With order 7 deleted, order 6 (sn 2026121206) heads the reloaded list.
		waitFor(() -> text(row(list, 0), R.id.order_code).equals("2026121206"));

		MyOrderDetailActivity other = detail("4");
		confirmDelete(other);
		waitFor(other::isFinishing);
		// The second delete happens in a detail the list did not start, so no result reaches the
		// list and its refresh button has to reload it.
		list.findViewById(R.id.refresh_order).performClick();
		waitFor(() -> text(list, R.id.page_txt).equals("1/1"));
		// Seven orders less the two deleted leave five, which fit on one page, so the indicator
		// reads "1/1".
		assertEquals(5, rows(list));
	}

	@Test
	public void onlyAnUnpaidOrderCanBeDeleted() throws Exception {
		MyOrderDetailActivity paid = detail("2");
		assertEquals(View.GONE, paid.findViewById(R.id.del_order).getVisibility());
		assertEquals(View.GONE, paid.findViewById(R.id.save_order).getVisibility());
		// performClick still fires on the hidden delete button; the paid order must then give a
		// refusal dialog and stay open.
		confirmDelete(paid);
		waitFor(() -> "已支付的订单不能删除".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(paid.isFinishing());
		// Opening order 2 again shows that the refused delete left it in place.
		assertTrue(text(detail("2"), R.id.order_code).contains("2026120202"));

		MyOrderDetailActivity unpaid = detail("1");
		assertEquals("请尽快发货", text(unpaid, R.id.message));
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.del_order).getVisibility());
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.save_order).getVisibility());
	}
}
