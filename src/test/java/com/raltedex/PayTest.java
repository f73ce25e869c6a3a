/*
 * Robolectric tests of the pay screen against the StubServer, started with an order id as the
 * "order_id" extra. A test waits until the pay button becomes visible, which marks that the
 * order's payment state has loaded, then clicks it. The secure-pay answer comes from the static
 * status in MobileSecurePayer, which one test switches to paid and resets afterwards. Other checks
 * cover the login redirect and the buttons that go back to the order list and detail.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.raltedex.activity.LoginActivity;
import com.raltedex.activity.MyOrderActivity;
import com.raltedex.activity.MyOrderDetailActivity;
import com.raltedex.activity.PayActivity;
import com.raltedex.alipay.MobileSecurePayer;
import com.raltedex.entity.CartGoods;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayTest extends ShopTestBase {
	private PayActivity pay(String order_id) {
		Intent intent = new Intent(app(), PayActivity.class);
		intent.putExtra("order_id", order_id);
		return start(PayActivity.class, intent);
	}

	@Test
	public void cashOnDeliveryShowsDoneAndEmptiesTheCart() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		// The cart gets one line so that the test can check that paying empties it.
		app().getCartList().add(new CartGoods());
		PayActivity pay = pay("1");
		waitFor(() -> pay.findViewById(R.id.pay_btn).getVisibility() == View.VISIBLE);
		assertEquals("2026120101", text(pay.findViewById(R.id.order_sn)));
		assertEquals("¥120.00", text(pay.findViewById(R.id.order_money)));
		pay.findViewById(R.id.pay_btn).performClick();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(text(done.findViewById(R.id.content)).startsWith("货到付款"));
		// Confirming the cash-on-delivery dialog clears the cart, sets result code 1 and finishes
		// the screen.
		ok();
		assertEquals(0, app().getCartList().size());
		assertEquals(1, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());

		PayActivity paid = pay("2");
		// The loaded state of order 2 shows up as a new dialog, so the test waits until the latest
		// dialog is no longer the one from order 1.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != done);
		assertEquals("订单 2026120202 已支付", text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content)));
		assertEquals(View.GONE, paid.findViewById(R.id.pay_btn).getVisibility());
	}

	@Test
	public void securePayAnswersUnpaidUnlessATestSetsPaid() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		// The order is placed through the server directly with payment 2, so the pay screen offers
		// a secure-pay button labelled with the amount.
		String order_id = call("{\"act\":\"done_cart\"," + USER + ",\"address_id\":\"1\",\"payment_id\":2,"
				+ "\"cartdata\":[{\"goods_id\":\"3\",\"num\":1}]}").getString("order_id");
		PayActivity pay = pay(order_id);
		waitFor(() -> pay.findViewById(R.id.pay_btn).getVisibility() == View.VISIBLE);
		assertEquals("支付宝支付(¥101.00)", text(pay.findViewById(R.id.pay_btn)));
		pay.findViewById(R.id.pay_btn).performClick();
		// MobileSecurePayer answers status 6001 by default, which the screen shows as a cancel
		// message.
		waitFor(() -> "用户中途取消".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		MobileSecurePayer.setResultStatus("9000");
		try {
			pay.findViewById(R.id.pay_btn).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content) != null);
			assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content)).endsWith("支付成功"));
		} finally {
			MobileSecurePayer.setResultStatus("6001");
		}
		// A paid answer makes the app confirm the order with the server, so pay_order now reports
		// it as paid.
		assertEquals(1, call("{\"act\":\"pay_order\"," + USER + ",\"order_id\":\"" + order_id + "\"}").getInt("pay_status"));
	}

	@Test
	public void withoutLoginOpensLoginAndBackButtonsOpenTheOrders() throws Exception {
		PayActivity pay = pay("1");
		// No user is set, so the screen opens the login screen, and the test waits until that
		// start has happened.
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), startedName(pay));
		pay.findViewById(R.id.back_order_list_btn).performClick();
		assertEquals(MyOrderActivity.class.getName(), startedName(pay));
		pay.findViewById(R.id.back_order_detail_btn).performClick();
		Intent detail = started(pay);
		assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("id"));
	}
}
