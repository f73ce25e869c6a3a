/*
 * Tests the checkout screen against the stub server. It checks the fees and the default address,
 * time and pay way, then picks an address on the address screen and feeds the result back. It also
 * sets a time and a message through dialogs and places the order, which opens the pay screen and
 * stores the chosen pay code. A second test shows the stub refusing an order over the limit or one
 * with no address. setUp logs in and adds one hand-built cart line with limit 5.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.raltedex.activity.DeliveryAddressActivity;
import com.raltedex.activity.OrderCartActivity;
import com.raltedex.activity.PayActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.Goods;
import com.raltedex.tuan.suizhoutg.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CheckoutTest extends ShopTestBase {

	/** Logs in, loads the site settings and puts a line of this goods in the cart. */
	private CartGoods setUp(String goods_id, float price, int num) throws Exception {
		logIn();
		CartGoods line = new CartGoods();
		line.setGoods_id(goods_id);
		// The Goods is built from JSON holding only an id and a title "T" + id.
		line.setGoods(new Goods(new JSONObject().put("goods_id", goods_id).put("title", "T" + goods_id)));
		line.setPrice(price);
		line.setNum(num);
		line.setLimit_num(5);
		app().getCartList().add(line);
		return line;
	}

	@Test
	public void checkoutShowsChoicesAndFeesThenPlacesTheOrder() throws Exception {
		setUp("3", 96f, 1);
		OrderCartActivity order = start(OrderCartActivity.class);
		LinearLayout fees = (LinearLayout) order.findViewById(R.id.feeitemlist);
		waitFor(() -> fees.getChildCount() == 3);
		// The third fee row is the total: ¥101.00 for one item at 96.
		assertEquals("¥101.00", text(fees.getChildAt(2).findViewById(R.id.fee_value)));
		assertTrue(text(order.findViewById(R.id.delivery_address)).startsWith("张三"));
		assertEquals("任何时间", text(order.findViewById(R.id.delivery_time)));
		// The radio button with id 1 is the default pay way.
		assertEquals(1, ((RadioGroup) order.findViewById(R.id.pay_way_list)).getCheckedRadioButtonId());

		order.findViewById(R.id.delivery_address).performClick();
		// The address screen is started with the current address id, "1".
		Intent pick = started(order);
		assertEquals("1", pick.getStringExtra("id"));
		DeliveryAddressActivity addresses = start(DeliveryAddressActivity.class, pick);
		ListView list = (ListView) addresses.findViewById(R.id.addrlist);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.addr_layout).performClick();
		// The address screen's result is passed back to checkout by hand because the test runs the
		// two activities separately.
		shadowOf(order).receiveResult(pick, 1, shadowOf(addresses).getResultIntent());
		assertTrue(text(order.findViewById(R.id.delivery_address)).contains("中国 湖北 随州 曾都区 解放路1号"));

		order.findViewById(R.id.has_delivery_time_setting).performClick();
		((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delivery_time_list)).check(3);
		ok();
		assertEquals("仅周末", text(order.findViewById(R.id.delivery_time)));
		order.findViewById(R.id.has_message_setting).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.order_content)).setText("周末送");
		ok();
		assertEquals("周末送", text(order.findViewById(R.id.message)));
		((RadioGroup) order.findViewById(R.id.pay_way_list)).check(2);

		order.findViewById(R.id.done_cart).performClick();
		// Placing the order is asynchronous. peek does not consume the intent, so started() can
		// still take it next.
		waitFor(() -> shadowOf(order).peekNextStartedActivityForResult() != null);
		Intent pay = started(order);
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// Reads the order back from the stub to confirm that pay way 2 was sent as "malipay".
		JSONObject stored = call("{\"act\":\"pay_order\"," + USER + ",\"order_id\":\"" + pay.getStringExtra("order_id") + "\"}");
		assertEquals("malipay", stored.getString("pay_code"));

		shadowOf(order).receiveResult(pay, 1, new Intent());
		// A result from the pay screen finishes checkout.
		assertTrue(order.isFinishing());
	}

	@Test
	public void stubRefusesAnOrderOverTheLimitOrWithoutAnAddress() throws Exception {
		CartGoods line = setUp("1", 72f, 9);
		OrderCartActivity order = start(OrderCartActivity.class);
		View has_error_info = order.findViewById(R.id.has_error_info);
		// Loading checkout already shows the over-limit error. It is hidden so the next wait
		// passes only on the error from placing the order.
		waitFor(() -> has_error_info.getVisibility() == View.VISIBLE);
		has_error_info.setVisibility(View.GONE);
		order.findViewById(R.id.done_cart).performClick();
		waitFor(() -> has_error_info.getVisibility() == View.VISIBLE);
		assertEquals("麻辣火锅双人餐: 最多只能购买5份", text(order.findViewById(R.id.error_info)));

		line.setNum(1);
		// The user's only address is deleted directly on the stub, which returns 1.
		assertEquals(1, call("{\"act\":\"del_addr\"," + USER + ",\"id\":\"1\"}").getInt("return"));
		has_error_info.setVisibility(View.GONE);
		order.findViewById(R.id.done_cart).performClick();
		waitFor(() -> has_error_info.getVisibility() == View.VISIBLE);
		assertEquals("请选择收货地址", text(order.findViewById(R.id.error_info)));
	}
}
