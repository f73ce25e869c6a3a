/*
 * Builds the checkout for the app's cart list and submits it. The user's choices live in
 * address_id, delivery_time_id, payment_id and content, and orderRequest packs them with the
 * credentials and the cart into every request. CalcOrderTask (calc_order) runs on open and after
 * each change of address, time or payment, redrawing the fee lines and error box. DoneCartTask
 * (done_cart) places the order and opens PayActivity for a result. onActivityResult handles
 * results from the address and payment screens.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.CartGoods;
import com.raltedex.entity.DeliveryAddr;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * 结算: the cart's goods, the delivery address, time and payment, a message to the shop and the
 * fee lines; done_cart places the order and opens its payment.
 */
public class OrderCartActivity extends BaseActivity {
	public static final String TAG = "OrderCartActivity";
	/**
	 * The request codes tell apart the address screen's result and the payment screen's result in
	 * onActivityResult.
	 */
	private static final int ADDR_REQUEST = 1;
	private static final int PAY_REQUEST = 2;
	private LinearLayout has_error_info;
	private TextView error_info;
	private TextView delivery_address;
	private TextView delivery_time;
	private TextView message;
	private RadioGroup pay_way_list;
	private LinearLayout feeitemlist;
	/**
	 * Empty means no address is chosen yet. CalcOrderTask then shows the address the server
	 * returns, and showAddress sets this field.
	 */
	private String address_id = "";
	/**
	 * Both ids start from the system config's defaults and double as RadioButton view ids.
	 */
	private int delivery_time_id;
	private int payment_id;
	private String content = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordercart);

		findViewById(R.id.shopcart_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		has_error_info = (LinearLayout) findViewById(R.id.has_error_info);
		has_error_info.setVisibility(View.GONE);
		error_info = (TextView) findViewById(R.id.error_info);

		LinearLayout goods_list = (LinearLayout) findViewById(R.id.goods_list);
		for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
			CartGoods cartGoods = raltedexApp.getCartList().get(i);
			// Each non-null attribute adds a space and its value. For example, values "Red" and
			// "L" give " Red L", and the row reads title, attributes, two spaces, then price x num
			// = total.
			String attr = "";
			if (cartGoods.getAttr_value_a() != null)
				attr = " " + cartGoods.getAttr_value_a();
			if (cartGoods.getAttr_value_b() != null)
				attr = attr + " " + cartGoods.getAttr_value_b();
			TextView row = new TextView(this);
			row.setText(cartGoods.getGoods().getTitle() + attr + "  " + cartGoods.getPrice() + " x "
					+ cartGoods.getNum() + " = " + cartGoods.getTotal());
			goods_list.addView(row);
		}

		delivery_address = (TextView) findViewById(R.id.delivery_address);
		delivery_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent itemintent = new Intent();
				itemintent.setClass(OrderCartActivity.this, DeliveryAddressActivity.class);
				// The current address_id goes along, so the address screen knows which one is in
				// use.
				itemintent.putExtra("id", address_id);
				startActivityForResult(itemintent, ADDR_REQUEST);
			}
		});

		delivery_time_id = raltedexApp.getSysCfg().getSelect_delivery_time_id();
		delivery_time = (TextView) findViewById(R.id.delivery_time);
		delivery_time.setText(name(raltedexApp.getSysCfg().getDelivery_time_list(), delivery_time_id));
		findViewById(R.id.has_delivery_time_setting).setOnClickListener(onDeliveryTimeClickListener);

		message = (TextView) findViewById(R.id.message);
		findViewById(R.id.has_message_setting).setOnClickListener(onMessageClickListener);

		payment_id = raltedexApp.getSysCfg().getSelect_payment_id();
		pay_way_list = (RadioGroup) findViewById(R.id.pay_way_list);
		List<FHashMap> payment_list = raltedexApp.getSysCfg().getPayment_list();
		for (int i = 0; i < payment_list.size(); i++) {
			RadioButton rBtn = new RadioButton(this);
			rBtn.setText(payment_list.get(i).get("name").toString());
			// Each payment's numeric id becomes the button's view id, so check(payment_id) and the
			// listener's checkedId are payment ids directly.
			rBtn.setId(Integer.parseInt(payment_list.get(i).get("id").toString()));
			pay_way_list.addView(rBtn);
		}
		// Checked before the listener is set, so the initial selection doesn't trigger a second
		// calculation.
		pay_way_list.check(payment_id);
		pay_way_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				payment_id = checkedId;
				// Every payment change recalculates the fees with the new payment_id.
				new CalcOrderTask().execute();
			}
		});

		feeitemlist = (LinearLayout) findViewById(R.id.feeitemlist);

		findViewById(R.id.done_cart).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DoneCartTask().execute();
			}
		});

		new CalcOrderTask().execute();
	}

	/** The name of the item of this id in a list of {id, name}. */
	private String name(List<FHashMap> list, int id) {
		for (int i = 0; i < list.size(); i++) {
			// Ids are compared as strings, so id 3 matches an entry whose "id" prints as "3". If
			// nothing matches, the result is an empty string.
			if (String.valueOf(id).equals(list.get(i).get("id").toString()))
				return list.get(i).get("name").toString();
		}
		return "";
	}

	private View.OnClickListener onDeliveryTimeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final View view = View.inflate(OrderCartActivity.this, R.layout.order_input_delivery_time, null);
			final RadioGroup group = (RadioGroup) view.findViewById(R.id.delivery_time_list);
			List<FHashMap> list = raltedexApp.getSysCfg().getDelivery_time_list();
			for (int i = 0; i < list.size(); i++) {
				RadioButton rBtn = new RadioButton(OrderCartActivity.this);
				rBtn.setText(list.get(i).get("name").toString());
				rBtn.setId(Integer.parseInt(list.get(i).get("id").toString()));
				group.addView(rBtn);
			}
			// The dialog reopens with the current delivery time already checked.
			group.check(delivery_time_id);
			new RaltedexMessage(OrderCartActivity.this).showView("送货时间", view,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// If no button is checked, nothing changes and nothing is
							// recalculated.
							if (group.getCheckedRadioButtonId() != View.NO_ID) {
								delivery_time_id = group.getCheckedRadioButtonId();
								delivery_time.setText(name(raltedexApp.getSysCfg().getDelivery_time_list(),
										delivery_time_id));
								new CalcOrderTask().execute();
							}
						}
					}, null);
		}
	};

	private View.OnClickListener onMessageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			View view = View.inflate(OrderCartActivity.this, R.layout.order_input_content, null);
			final EditText order_content = (EditText) view.findViewById(R.id.order_content);
			order_content.setText(content);
			new RaltedexMessage(OrderCartActivity.this).showView("给商家留言", view,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A new message doesn't trigger a recalculation; it is only sent with
							// later requests.
							content = order_content.getText().toString();
							message.setText(content);
						}
					}, null);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// From the address screen, only result 1 with an address JSON counts, so backing out keeps
		// the previous address. From the payment screen, result 1 closes checkout too.
		if (requestCode == ADDR_REQUEST && resultCode == 1 && data != null && data.hasExtra("DeliveryAddrJson")) {
			try {
				showAddress(new DeliveryAddr(new JSONObject(data.getStringExtra("DeliveryAddrJson"))));
				new CalcOrderTask().execute();
			} catch (Exception e) {
				handleException(e);
			}
		} else if (requestCode == PAY_REQUEST && resultCode == 1) {
			finish();
		}
	}

	private void showAddress(DeliveryAddr addr) {
		address_id = addr.getId();
		// Shown as consignee and phone on one line, then region, detail and postcode on the next.
		delivery_address.setText(addr.getConsignee() + " " + addr.getPhone() + "\n" + addr.getDelivery() + " "
				+ addr.getDelivery_detail() + " " + addr.getPostcode());
	}

	/** The request of an act with the user, the cart and the choices of this screen. */
	private JSONObject orderRequest(String act) throws Exception {
		JSONObject req = new JSONObject();
		req.put("act", act);
		req.put("email", raltedexApp.getUser_name());
		req.put("pwd", raltedexApp.getUser_pwd());
		JSONObject cartData = new JSONObject();
		// Cart entries go in as an object keyed "0", "1", ... in list order, not as a JSON array.
		for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
			JSONObject goods = new JSONObject();
			JSONReader.ObjectTojson(goods, raltedexApp.getCartList().get(i));
			cartData.put(String.valueOf(i), goods);
		}
		req.put("cartdata", cartData);
		req.put("address_id", address_id);
		req.put("delivery_time_id", delivery_time_id);
		req.put("payment_id", payment_id);
		req.put("content", content);
		return req;
	}

	private void showError(String info) {
		// A null or empty info hides the error box; any other info is shown as HTML.
		if (info != null && !"".equals(info)) {
			has_error_info.setVisibility(View.VISIBLE);
			error_info.setText(Html.fromHtml(info));
		} else
			has_error_info.setVisibility(View.GONE);
	}

	/** Loads the fee lines of the current choices (and the address when none is chosen yet). */
	class CalcOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private static final int STATE_LOGIN = 2;
		JSONObject objResp = null;

		/**
		 * No onPreExecute: this task neither shows a loading dialog nor cancels or replaces
		 * currentTask.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), orderRequest("calc_order").toString());
				if (objResp == null)
					return STATE_ERROR;
				// A user_login_status of 0 sends the user to login; a response without that key is
				// treated as logged in.
				if (objResp.has("user_login_status") && objResp.getInt("user_login_status") == 0)
					return STATE_LOGIN;
				return STATE_FINISH;
			} catch (Exception e) {
				handleException(e);
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				switch (result) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
					break;
				case STATE_LOGIN:
					Intent itemintent = new Intent();
					itemintent.setClass(OrderCartActivity.this, LoginActivity.class);
					startActivity(itemintent);
					break;
				case STATE_FINISH:
					// The server's address is used only while none is chosen, so a user's pick is
					// never overwritten.
					if ("".equals(address_id) && objResp.has("address"))
						showAddress(new DeliveryAddr(objResp.getJSONObject("address")));
					// Old fee rows are removed so each calculation shows only its own lines.
					feeitemlist.removeAllViews();
					List<FHashMap> fees = JSONReader.jsonToList(objResp.getJSONArray("feeinfo"));
					for (int i = 0; i < fees.size(); i++) {
						View v = View.inflate(OrderCartActivity.this, R.layout.orderfreeitem, null);
						((TextView) v.findViewById(R.id.fee_item)).setText(fees.get(i).get("item").toString());
						((TextView) v.findViewById(R.id.fee_value)).setText(fees.get(i).get("value").toString());
						feeitemlist.addView(v);
					}
					// The server's info fills the error box, and an empty or missing info hides
					// it.
					showError(objResp.optString("info"));
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	/** Places the order; on success its payment opens. */
	class DoneCartTask extends AsyncTask<Void, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private static final int STATE_LOGIN = 2;
		private Dialog dialog;
		JSONObject objResp = null;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task in currentTask and stores this one; a failing cancel is
				// ignored.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			dialog = new RaltedexMessage(OrderCartActivity.this).showLoading("正在提交订单,请稍后...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), orderRequest("done_cart").toString());
				if (objResp == null)
					return STATE_ERROR;
				if (objResp.has("user_login_status") && objResp.getInt("user_login_status") == 0)
					return STATE_LOGIN;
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
				case STATE_LOGIN:
					Intent login = new Intent();
					login.setClass(OrderCartActivity.this, LoginActivity.class);
					startActivity(login);
					break;
				case STATE_FINISH:
					// On return 1 the error box is cleared and payment opens for the new order_id
					// under PAY_REQUEST. Any other return shows the server's info in the error box
					// and keeps the checkout open.
					if (objResp.getInt("return") == 1) {
						showError("");
						Intent itemintent = new Intent();
						itemintent.setClass(OrderCartActivity.this, PayActivity.class);
						itemintent.putExtra("order_id", objResp.getString("order_id"));
						startActivityForResult(itemintent, PAY_REQUEST);
					} else
						showError(objResp.optString("info"));
					break;
				}
			} catch (Exception e) {
			}
		}
	}
}
