package com.raltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.AddAddrActivity;
import com.raltedex.activity.DeliveryAddressActivity;
import com.raltedex.activity.LoginActivity;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends StubTestBase {
	private static final String USER = "\"email\":\"demo\",\"pwd\":\"123456\"";

	private JSONObject call(String req) throws Exception {
		return JSONReader.readJSON(app(), app().getConfig().getProperty("server_url"), req);
	}

	private void logIn() throws Exception {
		app().setUserInfo(1, "demo", "123456");
		app().getSysCfg().setJSON(call("{\"act\":\"init\"}"));
	}

	private DeliveryAddressActivity addresses(boolean no_select_return) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeliveryAddressActivity.class);
		intent.putExtra("id", "1");
		intent.putExtra("no_select_return", no_select_return);
		DeliveryAddressActivity a = start(DeliveryAddressActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.addrlist);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return a;
	}

	private View row(DeliveryAddressActivity a) {
		ListView list = (ListView) a.findViewById(R.id.addrlist);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void addressListReturnsOrEditsAnAddress() throws Exception {
		logIn();
		DeliveryAddressActivity pick = addresses(false);
		assertEquals("张三", ((TextView) row(pick).findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, row(pick).findViewById(R.id.addr_ok).getVisibility());
		assertEquals(View.VISIBLE, pick.findViewById(R.id.add_addr).getVisibility());
		row(pick).findViewById(R.id.edit_add_title).performClick();
		Intent edit = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(AddAddrActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getStringExtra("DeliveryAddrJson").contains("张三"));
		row(pick).findViewById(R.id.addr_layout).performClick();
		assertEquals(1, shadowOf(pick).getResultCode());
		assertTrue(pick.isFinishing());

		DeliveryAddressActivity account = addresses(true);
		row(account).findViewById(R.id.addr_layout).performClick();
		assertEquals(AddAddrActivity.class.getName(),
				shadowOf(account).getNextStartedActivityForResult().intent.getComponent().getClassName());

		app().getSysCfg().setOnly_one_delivery(1);
		assertEquals(View.GONE, addresses(false).findViewById(R.id.add_addr).getVisibility());
	}

	@Test
	public void addressListAsksForLoginOrANewAddress() throws Exception {
		DeliveryAddressActivity anonymous = start(DeliveryAddressActivity.class);
		waitFor(() -> shadowOf(anonymous).peekNextStartedActivityForResult() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(anonymous).getNextStartedActivityForResult().intent.getComponent().getClassName());

		logIn();
		call("{\"act\":\"del_addr\"," + USER + ",\"id\":\"1\"}");
		DeliveryAddressActivity none = start(DeliveryAddressActivity.class);
		waitFor(() -> shadowOf(none).peekNextStartedActivityForResult() != null);
		assertEquals(AddAddrActivity.class.getName(),
				shadowOf(none).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Taps a region level and picks the item of this index from the regions the stub lists. */
	private void region(AddAddrActivity a, int view, int index, String... names) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(view).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(names.length, dialog.getItems().length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], dialog.getItems()[i].toString());
		}
		dialog.clickOnItem(index);
	}

	@Test
	public void addAddrSavesWithRegionsThenEditsAndDeletes() throws Exception {
		logIn();
		AddAddrActivity add = start(AddAddrActivity.class);
		add.findViewById(R.id.save).performClick();
		assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.consignee_edit)).setText("李四");
		((EditText) add.findViewById(R.id.tel_edit)).setText("13900000000");
		add.findViewById(R.id.save).performClick();
		assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addr_edit)).setText("江汉路8号");
		assertEquals(View.GONE, add.findViewById(R.id.delete).getVisibility());
		add.findViewById(R.id.region_lv2).performClick();
		assertEquals("请先选择上一级地区", ShadowToast.getTextOfLatestToast());
		region(add, R.id.region_lv1, 0, "中国");
		region(add, R.id.region_lv2, 0, "湖北");
		region(add, R.id.region_lv3, 1, "随州", "武汉");
		region(add, R.id.region_lv4, 0, "江汉区");
		add.findViewById(R.id.save).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals(1, shadowOf(add).getResultCode());
		assertEquals("2", shadowOf(add).getResultIntent().getStringExtra("id"));
		JSONArray stored = call("{\"act\":\"user_addr_list\"," + USER + "}").getJSONArray("item");
		assertEquals(2, stored.length());
		assertEquals("中国 湖北 武汉 江汉区", stored.getJSONObject(1).getString("delivery"));
		assertEquals("李四", stored.getJSONObject(1).getString("consignee"));

		DeliveryAddressActivity list = addresses(false);
		row(list).findViewById(R.id.edit_add_title).performClick();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		AddAddrActivity change = start(AddAddrActivity.class, edit);
		assertEquals("张三", ((EditText) change.findViewById(R.id.consignee_edit)).getText().toString());
		assertEquals("随州", ((TextView) change.findViewById(R.id.region_lv3)).getText().toString());
		((EditText) change.findViewById(R.id.postcode_edit)).setText("441399");
		change.findViewById(R.id.save).performClick();
		waitFor(() -> change.isFinishing());
		assertEquals("1", shadowOf(change).getResultIntent().getStringExtra("id"));
		stored = call("{\"act\":\"user_addr_list\"," + USER + "}").getJSONArray("item");
		assertEquals("441399", stored.getJSONObject(0).getString("postcode"));
		assertEquals("中国 湖北 随州 曾都区", stored.getJSONObject(0).getString("delivery"));

		AddAddrActivity remove = start(AddAddrActivity.class, edit);
		assertEquals(View.VISIBLE, remove.findViewById(R.id.delete).getVisibility());
		remove.findViewById(R.id.delete).performClick();
		waitFor(() -> remove.isFinishing());
		assertEquals(1, shadowOf(remove).getResultCode());
		stored = call("{\"act\":\"user_addr_list\"," + USER + "}").getJSONArray("item");
		assertEquals(1, stored.length());
		assertEquals("李四", stored.getJSONObject(0).getString("consignee"));
	}
}
