/*
 * Tests the home screen against the stub server: banners and index rows load, and a pull reload
 * reflects changed stub data. The bottom tabs open their screens while the badge shows the cart
 * quantity, the back key asks before finishing, and the activity manager removes the top activity.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.raltedex.activity.GoodsListActivity;
import com.raltedex.activity.HomeActivity;
import com.raltedex.activity.MoreActivity;
import com.raltedex.activity.SearchActivity;
import com.raltedex.activity.ShopCartActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.MyActivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends StubTestBase {

	private HomeActivity loadedHome() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		// 1 + 7 counts the pull header plus seven index rows.
		waitFor(() -> list.getAdapter().getCount() == 1 + 7);
		return home;
	}

	@Test
	public void showsBannersAndRowsAndPullReloads() throws Exception {
		HomeActivity home = loadedHome();
		assertEquals(3, ((ViewFlipper) home.findViewById(R.id.viewFlipper)).getChildCount());
		ListView list = (ListView) home.findViewById(R.id.list);
		// Position 1 is the first data row because position 0 is the header.
		assertEquals("网页专题", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.home_list_text)).getText());

		// Removing the first index entry on the stub means that, after the pull, the former second
		// entry "团购搜索" becomes the first row.
		server.data.getJSONArray("indexs").remove(0);
		pull(list);
		waitFor(() -> list.getAdapter().getCount() == 1 + 6);
		assertEquals("团购搜索", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.home_list_text)).getText());
	}

	@Test
	public void tabsOpenTheirScreensAndBadgeShowsQuantity() throws Exception {
		// A bare line with quantity 3, enough for the badge to show "3".
		CartGoods line = new CartGoods();
		line.setNum(3);
		app().getCartList().add(line);
		Class<?>[] screens = { GoodsListActivity.class, SearchActivity.class, ShopCartActivity.class, MoreActivity.class };
		int[] tabs = { R.id.classify, R.id.search, R.id.shopcar, R.id.more };
		for (int i = 0; i < tabs.length; i++) {
			// A fresh home screen for each tab, so each click's started intent is the only one
			// queued.
			HomeActivity home = start(HomeActivity.class);
			TextView badge = (TextView) home.findViewById(R.id.shopcar_num);
			assertEquals(View.VISIBLE, badge.getVisibility());
			assertEquals("3", badge.getText().toString());
			home.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backAsksToLeaveAndOkFinishes() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back only opens a confirmation dialog and does not finish the screen.
		assertTrue(!home.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work posted by the positive button runs before the
		// finish is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void removingTheTopActivityTakesItOffTheStack() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		MoreActivity more = start(MoreActivity.class);
		// Removing the top activity finishes MoreActivity and leaves home as the current one.
		MyActivityManager.getActivityManager().removeActivity();
		assertTrue(more.isFinishing());
		assertSame(home, MyActivityManager.getActivityManager().currentActivity());
	}
}
