/*
 * Tests the delivery-address list and the add and edit form against the stub server, logging in
 * through ShopTestBase and reading stored addresses back with call(). The list screen has two
 * modes set by no_select_return: with false, tapping a row finishes with result 1 as a pick; with
 * true, it opens the edit form. The form test walks the four region levels through AlertDialog
 * item lists, then saves, edits and deletes, and checks the stored list after each step.
 */
package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.raltedex.activity.AddAddrActivity;
import com.raltedex.activity.DeliveryAddressActivity;
import com.raltedex.activity.LoginActivity;
import com.raltedex.tuan.suizhoutg.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ShopTestBase {
	/**
	 * The id extra and the mode flag go in the intent; the wait ends once rows have loaded and the
	 * loading dialog has closed, so callers see the final list.
	 */
	private DeliveryAddressActivity addresses(boolean no_select_return) throws Exception {
		Intent intent = new Intent(app(), DeliveryAddressActivity.class);
		intent.putExtra("id", "1");
		intent.putExtra("no_select_return", no_select_return);
		DeliveryAddressActivity a = start(DeliveryAddressActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.addrlist);
		waitFor(() -> list.getAdapter().getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private View row(DeliveryAddressActivity a) {
		ListView list = (ListView) a.findViewById(R.id.addrlist);
		// Builds a fresh view for the first row from the adapter; clicks on its children reach
		// whatever listeners the adapter attached.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void addressListReturnsOrEditsAnAddress() throws Exception {
		logIn();
		DeliveryAddressActivity pick = addresses(false);
		// In pick mode the row shows its confirm mark and the add button is visible.
		assertEquals(View.VISIBLE, row(pick).findViewById(R.id.addr_ok).getVisibility());
		assertEquals(View.VISIBLE, pick.findViewById(R.id.add_addr).getVisibility());
		row(pick).findViewById(R.id.edit_add_title).performClick();
		Intent edit = started(pick);
		assertEquals(AddAddrActivity.class.getName(), edit.getComponent().getClassName());
		row(pick).findViewById(R.id.addr_layout).performClick();
		// Tapping the row in pick mode returns result 1 and closes the list.
		assertEquals(1, shadowOf(pick).getResultCode());
		assertTrue(pick.isFinishing());

		DeliveryAddressActivity account = addresses(true);
		row(account).findViewById(R.id.addr_layout).performClick();
		assertEquals(AddAddrActivity.class.getName(), startedName(account));

		// With only one delivery address allowed, the add button is hidden.
		app().getSysCfg().setOnly_one_delivery(1);
		assertEquals(View.GONE, addresses(false).findViewById(R.id.add_addr).getVisibility());
	}

	@Test
	public void reloadedListChangesOnlyOnTheUiThread() throws Exception {
		logIn();
		DeliveryAddressActivity a = addresses(false);
		ListView list = (ListView) a.findViewById(R.id.addrlist);
		a.findViewById(R.id.add_addr).performClick();
		Intent add = started(a);
		// Stores a second address directly on the server, so the reload after the form's result
		// has a new row to show.
		call("{\"act\":\"save_addr\"," + USER + ",\"consignee\":\"李四\",\"phone\":\"13900000000\",\"delivery_detail\":\"江汉路8号\"}");
		// AsyncTasks now run on the calling thread, so the reload happens inside receiveResult.
		// The count still reads 1 straight after, which shows that the adapter changes later on
		// the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(a).receiveResult(add, 1, new Intent().putExtra("id", "2"));
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void addressListAsksForLoginOrANewAddress() throws Exception {
		DeliveryAddressActivity anonymous = start(DeliveryAddressActivity.class);
		// With no user logged in, the list asks for a login with startActivityForResult.
		waitFor(() -> shadowOf(anonymous).peekNextStartedActivityForResult() != null);
		assertEquals(LoginActivity.class.getName(), startedName(anonymous));

		logIn();
		// With the only address deleted, the list opens the add form instead of showing rows.
		call("{\"act\":\"del_addr\"," + USER + ",\"id\":\"1\"}");
		DeliveryAddressActivity none = start(DeliveryAddressActivity.class);
		waitFor(() -> shadowOf(none).peekNextStartedActivityForResult() != null);
		assertEquals(AddAddrActivity.class.getName(), startedName(none));
	}

	/**
	 * Remembers the previous dialog so the wait ends only when this click opens a new one, then
	 * checks the name at index and picks that item.
	 */
	private void region(AddAddrActivity a, int view, int index, String name) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(view).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(name, dialog.getItems()[index].toString());
		dialog.clickOnItem(index);
	}

	@Test
	public void addAddrSavesWithRegionsThenEditsAndDeletes() throws Exception {
		logIn();
		AddAddrActivity add = start(AddAddrActivity.class);
		add.findViewById(R.id.save).performClick();
		// The consignee is checked first; once it and the phone are filled, the detailed address
		// is checked next.
		assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.consignee_edit)).setText("李四");
		((EditText) add.findViewById(R.id.tel_edit)).setText("13900000000");
		add.findViewById(R.id.save).performClick();
		assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addr_edit)).setText("江汉路8号");
		add.findViewById(R.id.region_lv2).performClick();
		// A lower region level is refused until the level above it has been chosen.
		assertEquals("请先选择上一级地区", ShadowToast.getTextOfLatestToast());
		region(add, R.id.region_lv1, 0, "中国");
		region(add, R.id.region_lv2, 0, "湖北");
		region(add, R.id.region_lv3, 1, "武汉");
		region(add, R.id.region_lv4, 0, "江汉区");
		add.findViewById(R.id.save).performClick();
		waitFor(() -> add.isFinishing());
		// The new address gets id 2, which goes back to the caller in the result intent.
		assertEquals("2", shadowOf(add).getResultIntent().getStringExtra("id"));
		JSONArray stored = call("{\"act\":\"user_addr_list\"," + USER + "}").getJSONArray("item");
		assertEquals(2, stored.length());
		// The four chosen region names are stored joined by single spaces.
		assertEquals("中国 湖北 武汉 江汉区", stored.getJSONObject(1).getString("delivery"));

		DeliveryAddressActivity list = addresses(false);
		row(list).findViewById(R.id.edit_add_title).performClick();
		Intent edit = started(list);
		// The edit intent taken from the list starts a new form, which shows the first stored
		// address and a visible delete button.
		AddAddrActivity change = start(AddAddrActivity.class, edit);
		assertEquals("张三", text(change.findViewById(R.id.consignee_edit)));
		assertEquals("随州", text(change.findViewById(R.id.region_lv3)));
		assertEquals(View.VISIBLE, change.findViewById(R.id.delete).getVisibility());
		change.findViewById(R.id.delete).performClick();
		waitFor(() -> change.isFinishing());
		stored = call("{\"act\":\"user_addr_list\"," + USER + "}").getJSONArray("item");
		assertEquals(1, stored.length());
		assertEquals("李四", stored.getJSONObject(0).getString("consignee"));
	}
}
