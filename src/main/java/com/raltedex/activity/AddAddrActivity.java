/*
 * Edits one delivery address and sends it to the server. onCreate wires the four text fields, the
 * four region pickers and the save and delete buttons. When the "DeliveryAddrJson" extra is
 * present, onCreate fills the form from it, sets id and shows delete. A tap on a region row runs
 * RegionTask, which loads the children of the level above and writes the pick into region_id and
 * region, clearing the deeper levels. Save and delete both run AddrTask with their act, posting
 * every field plus region_id[1..4].
 */
package com.raltedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.DeliveryAddr;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * 新增/编辑收货地址: a new address, or the one in "DeliveryAddrJson"; save and delete return
 * result 1 with the address "id".
 */
public class AddAddrActivity extends BaseActivity {
	public static final String TAG = "AddAddrActivity";
	/**
	 * Both tables are indexed by level 1..4 and slot 0 is a filler, so a level number indexes them
	 * directly, just as it does region and region_id.
	 */
	private static final int[] REGION_SETTING_IDS = { 0, R.id.has_region_lv1_setting, R.id.has_region_lv2_setting,
			R.id.has_region_lv3_setting, R.id.has_region_lv4_setting };
	private static final int[] REGION_IDS = { 0, R.id.region_lv1, R.id.region_lv2, R.id.region_lv3, R.id.region_lv4 };
	/**
	 * Empty for a new address; filled from the extra when editing, and sent as "id" with every
	 * save or delete.
	 */
	private String id = "";
	private EditText consignee_edit;
	private EditText tel_edit;
	private EditText addr_edit;
	private EditText postcode_edit;
	/**
	 * Slot 0 stays null; onCreate fills slots 1..4.
	 */
	private TextView[] region = new TextView[5];
	/** The chosen region of each level (index 1..4); 0 is none. */
	private int[] region_id = new int[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_addr);

		consignee_edit = (EditText) findViewById(R.id.consignee_edit);
		tel_edit = (EditText) findViewById(R.id.tel_edit);
		addr_edit = (EditText) findViewById(R.id.addr_edit);
		postcode_edit = (EditText) findViewById(R.id.postcode_edit);
		for (int lv = 1; lv <= 4; lv++) {
			region[lv] = (TextView) findViewById(REGION_IDS[lv]);
			// The tag carries the level, so the one shared listener knows which row was tapped.
			region[lv].setTag(lv);
			region[lv].setOnClickListener(onRegionClickListener);
			// The region rows show only when the system config's has_region is 1, but their
			// TextViews are wired either way.
			findViewById(REGION_SETTING_IDS[lv]).setVisibility(
					raltedexApp.getSysCfg().getHas_region() == 1 ? View.VISIBLE : View.GONE);
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Consignee, phone and detail are checked in that order, and only the first empty
				// one is reported. Because of trim, an all-spaces field counts as empty. Postcode
				// and regions are not checked.
				if ("".equals(consignee_edit.getText().toString().trim())) {
					Toast.makeText(AddAddrActivity.this, "请输入收货人", Toast.LENGTH_SHORT).show();
				} else if ("".equals(tel_edit.getText().toString().trim())) {
					Toast.makeText(AddAddrActivity.this, "请输入电话", Toast.LENGTH_SHORT).show();
				} else if ("".equals(addr_edit.getText().toString().trim())) {
					Toast.makeText(AddAddrActivity.this, "请输入详细地址", Toast.LENGTH_SHORT).show();
				} else {
					new AddrTask().execute("save_addr");
				}
			}
		});
		// Wired for every screen, but made visible only when an existing address was passed in.
		View delete = findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AddrTask().execute("del_addr");
			}
		});

		Intent startingIntent = getIntent();
		if (startingIntent != null && startingIntent.hasExtra("DeliveryAddrJson")) {
			try {
				JSONObject json = new JSONObject(startingIntent.getStringExtra("DeliveryAddrJson"));
				DeliveryAddr addr = new DeliveryAddr(json);
				id = addr.getId();
				consignee_edit.setText(addr.getConsignee());
				tel_edit.setText(addr.getPhone());
				addr_edit.setText(addr.getDelivery_detail());
				postcode_edit.setText(addr.getPostcode());
				for (int lv = 1; lv <= 4; lv++) {
					// optInt gives 0 for a missing key, the same value as "none chosen", so a
					// level the JSON lacks starts unselected.
					region_id[lv] = json.optInt("region_lv" + lv);
					region[lv].setText(json.optString("region_lv" + lv + "_name"));
				}
				delete.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// A parse failure goes to handleException and keeps whatever fields were already
				// filled; delete stays hidden.
				handleException(e);
			}
		}
	}

	private View.OnClickListener onRegionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int lv = (Integer) v.getTag();
			// Level 1 is always allowed. Level n needs level n-1 chosen, because its list is
			// requested with that level's id as pid. For example, tapping level 3 while
			// region_id[2] == 0 shows the toast and sends nothing.
			if (lv > 1 && region_id[lv - 1] == 0) {
				Toast.makeText(AddAddrActivity.this, "请先选择上一级地区", Toast.LENGTH_SHORT).show();
				return;
			}
			new RegionTask().execute(lv);
		}
	};

	/** Lists the regions under the level above and lets the user pick one of them. */
	class RegionTask extends AsyncTask<Integer, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private int lv;
		private List<FHashMap> regionlist;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Kept in a field because onPostExecute and the dialog's item listener read it later.
			lv = params[0];
			try {
				JSONObject req = new JSONObject();
				req.put("act", "region_list");
				// For level 1 this reads region_id[0], which is never written and stays 0, so pid
				// 0 asks for the top level.
				req.put("pid", region_id[lv - 1]);
				JSONObject objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				if (objResp == null)
					return STATE_ERROR;
				regionlist = JSONReader.jsonToList(objResp.getJSONArray("item"));
				return STATE_FINISH;
			} catch (Exception e) {
				handleException(e);
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == STATE_ERROR) {
				Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
				return;
			}
			// Names are built in regionlist order, so the dialog's index which maps straight back
			// to the same entry.
			String[] names = new String[regionlist.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = regionlist.get(i).get("name").toString();
			}
			new AlertDialog.Builder(AddAddrActivity.this).setTitle("请选择地区")
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							region_id[lv] = Integer.parseInt(regionlist.get(which).get("id").toString());
							region[lv].setText(regionlist.get(which).get("name").toString());
							// The levels below belong to the region chosen before.
							for (int i = lv + 1; i <= 4; i++) {
								region_id[i] = 0;
								region[i].setText("");
							}
						}
					}).show();
		}
	}

	/** Saves (act save_addr) or deletes (act del_addr) the address, then returns result 1. */
	class AddrTask extends AsyncTask<String, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private Dialog dialog;
		JSONObject objResp = null;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task last stored in currentTask before storing this one, so an
				// earlier task's result is not delivered. Any failure of the cancel is ignored.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			dialog = new RaltedexMessage(AddAddrActivity.this).showLoading("正在处理,请稍后...");
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				JSONObject req = new JSONObject();
				req.put("act", params[0]);
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				// The request shape is the same for save_addr and del_addr; only the act differs.
				req.put("id", id);
				req.put("consignee", consignee_edit.getText().toString());
				req.put("phone", tel_edit.getText().toString());
				req.put("delivery_detail", addr_edit.getText().toString());
				req.put("postcode", postcode_edit.getText().toString());
				for (int lv = 1; lv <= 4; lv++) {
					req.put("region_lv" + lv, region_id[lv]);
				}
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				if (objResp == null)
					return STATE_ERROR;
				// A user_login_status of 0 opens the login screen and reports an error. A response
				// without that key is treated as logged in.
				if (objResp.has("user_login_status") && objResp.getInt("user_login_status") == 0) {
					Intent itemintent = new Intent();
					itemintent.setClass(AddAddrActivity.this, LoginActivity.class);
					startActivity(itemintent);
					return STATE_ERROR;
				}
				return STATE_FINISH;
			} catch (Exception e) {
				handleException(e);
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				dialog.dismiss();
				switch (result) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					// Only return 1 ends the screen, handing back result 1 with the server's id.
					// Any other value shows the server's info and keeps the form open.
					if (objResp.getInt("return") == 1) {
						Intent intent = new Intent();
						intent.putExtra("id", objResp.optString("id"));
						setResult(1, intent);
						finish();
					} else
						Toast.makeText(getApplicationContext(), objResp.optString("info"), Toast.LENGTH_LONG).show();
					break;
				}
			} catch (Exception e) {
			}
		}
	}
}
