/*
 * Tests the shopping cart flow. Buy buttons on the goods list add CartGoods lines to the app's
 * cart, and an options dialog sets a line's price and limit. The cart screen caps quantities,
 * deletes lines and shows the total quantity, a post to the server replaces stale prices and flags
 * an over-limit quantity, and the pay button is gated on login, a non-zero quantity and a
 * non-empty cart. goodsList starts the list for city 1 and waits for goods 5; buy clicks a goods
 * row's buy button; line adds a line through the list, overrides its quantity and limit, and
 * finishes the list.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltedex.activity.GoodsListActivity;
import com.raltedex.activity.LoginActivity;
import com.raltedex.activity.OrderCartActivity;
import com.raltedex.activity.ShopCartActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.Goods;
import com.raltedex.tuan.suizhoutg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends ShopTestBase {

	private GoodsListActivity goodsList() throws Exception {
		app().setCurCityId(1);
		GoodsListActivity a = start(GoodsListActivity.class);
		ListView list = (ListView) a.findViewById(R.id.list);
		// Waits for goods 5 in particular because it is the goods with options, used by the option
		// tests.
		waitFor(() -> row(list, "5") != null);
		return a;
	}

	/**
	 * Skips adapter items that are not Goods and builds a fresh view for the match. It returns
	 * null when the id is absent, so waitFor keeps polling until the row loads.
	 */
	private static View row(ListView list, String goods_id) {
		ListAdapter adapter = list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			if (adapter.getItem(p) instanceof Goods && goods_id.equals(((Goods) adapter.getItem(p)).getGoods_id())) {
				return adapter.getView(p, null, list);
			}
		}
		return null;
	}

	private void buy(GoodsListActivity a, String goods_id) {
		row((ListView) a.findViewById(R.id.list), goods_id).findViewById(R.id.btn_buy).performClick();
	}

	/** Picks the option of this id in the dialog of an attribute's options. */
	private void pick(int attr_id) {
		((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attr_selector)).check(attr_id);
		ok();
	}

	@Test
	public void buyAddsLinesWithPriceAndLimitOfTheChosenOptions() throws Exception {
		GoodsListActivity a = goodsList();
		buy(a, "1");
		// Goods 1 has no options, so buying it goes straight to the cart screen with price 72 and
		// limit 5.
		assertEquals(ShopCartActivity.class.getName(), startedName(a));
		CartGoods plain = app().getCartList().get(0);
		assertEquals(72f, plain.getPrice(), 0.001);
		assertEquals(5, plain.getLimit_num());

		buy(a, "5");
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("白色", text(selector.findViewById(R.id.attr_1)));
		assertEquals("M", text(selector.findViewById(R.id.attr_2)));
		// black (+10, own limit 2) with XL (+5): 135, limit 2; added to the cart without opening it
		selector.findViewById(R.id.attr_1).performClick();
		RadioGroup options = (RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attr_selector);
		// The first option starts checked, and each later option's label shows its surcharge.
		assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
		assertEquals("黑色 + ¥10.00", text(options.getChildAt(1)));
		pick(12);
		selector.findViewById(R.id.attr_2).performClick();
		pick(22);
		selector.findViewById(R.id.buy_cart).performClick();
		assertEquals("已经加到购物车", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		CartGoods chosen = app().getCartList().get(1);
		assertEquals(135f, chosen.getPrice(), 0.001);
		assertEquals(2, chosen.getLimit_num());
		assertEquals("XL", chosen.getAttr_value_b());

		// Buying goods 5 with the default options through buy_deal opens the cart at the base
		// price of 120 with limit 5. That matches the chosen line above: 120 + 10 + 5 = 135.
		buy(a, "5");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buy_deal).performClick();
		assertEquals(ShopCartActivity.class.getName(), startedName(a));
		assertEquals(120f, app().getCartList().get(2).getPrice(), 0.001);
		assertEquals(5, app().getCartList().get(2).getLimit_num());
		// Each added line gets its own cart id.
		assertTrue(app().getCartList().get(0).getCart_id() != app().getCartList().get(1).getCart_id());
	}

	private CartGoods line(String goods_id, int num, int limit) throws Exception {
		GoodsListActivity a = goodsList();
		buy(a, goods_id);
		CartGoods line = app().getCartList().get(app().getCartList().size() - 1);
		line.setNum(num);
		line.setLimit_num(limit);
		// The list is finished so the tests that follow interact only with the cart screen.
		a.finish();
		return line;
	}

	private EditText editnum(ShopCartActivity cart, int i) {
		// Cart rows are direct children of a LinearLayout in cart order, so child i edits cart
		// line i.
		return (EditText) ((LinearLayout) cart.findViewById(R.id.list)).getChildAt(i).findViewById(R.id.editnum);
	}

	@Test
	public void cartCutsQuantitiesDeletesAndShowsTheTotalQuantity() throws Exception {
		line("3", 1, 5);
		line("4", 1, 0);
		ShopCartActivity cart = start(ShopCartActivity.class);
		LinearLayout list = (LinearLayout) cart.findViewById(R.id.list);

		// 8 is over the line's limit of 5, so it is cut to 5 with a toast; the row total 480.0 is
		// 5 × 96.
		editnum(cart, 0).setText("8");
		assertEquals("最多只能购买：5份", ShadowToast.getTextOfLatestToast());
		assertEquals("5", text(editnum(cart, 0)));
		assertEquals("480.0", text(list.getChildAt(0).findViewById(R.id.total)));
		// This line has limit 0, so only the general cap applies: 250 becomes 200.
		editnum(cart, 1).setText("250");
		assertEquals("购买数量不能超过 200", ShadowToast.getTextOfLatestToast());
		assertEquals(200, app().getCartList().get(1).getNum());
		// The badge sums quantities: 5 + 200 = 205.
		assertEquals("205", text(cart.findViewById(R.id.shopcar_num)));

		list.getChildAt(0).findViewById(R.id.del_cart_item).performClick();
		assertEquals(1, list.getChildCount());
		assertEquals("手工水饺一斤", app().getCartList().get(0).getGoods().getTitle());
		// After the first row is deleted, only the goods 4 line remains, so the badge falls to
		// 200.
		assertEquals("200", text(cart.findViewById(R.id.shopcar_num)));
	}

	@Test
	public void postcartTakesNewPricesAndRefusesAQuantityOverTheLimit() throws Exception {
		// Quantity 9 is over the server's limit of 5, and a stale price of 1 is set to see whether
		// the server's price replaces it.
		CartGoods line = line("1", 9, 0);
		line.setPrice(1f);
		ShopCartActivity cart = start(ShopCartActivity.class);
		TextView pay = (TextView) cart.findViewById(R.id.shopcart_pay);
		// Opening the cart posts it to the server; an error turns the pay button into "刷新" and
		// shows the error text.
		waitFor(() -> "刷新".equals(pay.getText().toString()));
		assertEquals(View.VISIBLE, cart.findViewById(R.id.has_error_info).getVisibility());
		assertTrue(text(cart.findViewById(R.id.error_info)).contains("最多只能购买5份"));

		line.setNum(2);
		// Posting again with a valid quantity clears the error, takes the server price of 72, and
		// leaves "登录" because no user is logged in.
		pay.performClick();
		waitFor(() -> "登录".equals(pay.getText().toString()));
		assertEquals(View.GONE, cart.findViewById(R.id.has_error_info).getVisibility());
		assertEquals(72f, line.getPrice(), 0.001);
		assertTrue(text(cart.findViewById(R.id.footer_view)).contains("麻辣火锅双人餐"));
	}

	@Test
	public void payButtonAsksForLoginThenOpensCheckoutButRefusesAnEmptyCart() throws Exception {
		line("3", 0, 5);
		ShopCartActivity cart = start(ShopCartActivity.class);
		View pay = cart.findViewById(R.id.shopcart_pay);
		// With no user logged in, pay opens the login screen before anything else is checked.
		pay.performClick();
		assertEquals(LoginActivity.class.getName(), startedName(cart));
		app().setUserInfo(1, "demo", "123456");
		pay.performClick();
		// Once logged in, a zero quantity is refused with a toast.
		assertEquals("购买数据不能为零", ShadowToast.getTextOfLatestToast());
		app().getCartList().get(0).setNum(1);
		pay.performClick();
		assertEquals(OrderCartActivity.class.getName(), startedName(cart));
		((LinearLayout) cart.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.del_cart_item).performClick();
		// After the only line is deleted, an empty cart is refused.
		pay.performClick();
		assertEquals("您的购物车中没有商品", ShadowToast.getTextOfLatestToast());
	}
}
