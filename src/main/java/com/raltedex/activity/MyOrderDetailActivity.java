/*
 * Shows one order, chosen by the "id" extra, and lets the user pay or delete it. LoadOrderTask
 * posts my_order_detail with the stored credentials. On return 1 it builds the Order, the fee
 * lines and the tracking list kdList, and onPostExecute fills goods rows, address, time, payment,
 * message, fees, status and date. Pay opens PayActivity with the order id. Delete confirms first;
 * DelOrderTask then posts del_order and closes with result 1 on success.
 */
package com.raltedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindOrderGoodsListAdapter;
import com.raltedex.adapter.BindOrderKdAdapter;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Order;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * 订单详情: 商品、收货信息、费用、物流跟踪; 未支付的订单可支付或删除
 */
public class MyOrderDetailActivity extends BaseActivity {
	private String id;
	/**
	 * Written by LoadOrderTask in the background and read by the tracking button. That button
	 * stays hidden until a load finds at least one entry.
	 */
	private List<FHashMap> kdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_detail);
		id = getIntent().getStringExtra("id");

		findViewById(R.id.shopcart_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyOrderDetailActivity.this, PayActivity.class);
				intent.putExtra("order_id", id);
				startActivity(intent);
			}
		});
		findViewById(R.id.del_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DelOrderTask starts only from the confirm listener; the other choice does
				// nothing.
				new RaltedexMessage(MyOrderDetailActivity.this).confirm("提示", "确定删除该订单吗？",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DelOrderTask().execute();
							}
						}, null);
			}
		});
		findViewById(R.id.order_kd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is inflated without a parent, because the AlertDialog hosts it through
				// setView.
				View view = LayoutInflater.from(MyOrderDetailActivity.this).inflate(R.layout.my_order_kd, null);
				((ListView) view.findViewById(R.id.order_kd_list))
						.setAdapter(new BindOrderKdAdapter(MyOrderDetailActivity.this, kdList));
				new AlertDialog.Builder(MyOrderDetailActivity.this).setTitle("物流跟踪").setView(view)
						.setPositiveButton("确定", null).create().show();
			}
		});

		new LoadOrderTask().execute();
	}

	class LoadOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		/**
		 * Kept so onPostExecute can read the order's plain fields and, on failure, the server's
		 * info.
		 */
		private JSONObject objResp;
		private Dialog dialog;
		private Order order;
		private List<FHashMap> feeList;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task last stored in currentTask and stores this one; a failing
				// cancel is ignored.
				currentTask.cancel(true);
			} catch (Exception ignore) {
			}
			currentTask = this;
			dialog = new RaltedexMessage(MyOrderDetailActivity.this).showLoading("正在加载订单数据,请稍后...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			JSONObject req = new JSONObject();
			try {
				req.put("act", "my_order_detail");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				req.put("id", id);
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				// A null response or any return other than 1 gives STATE_ERROR; onPostExecute then
				// shows the server's info if the response has one.
				if (objResp != null && objResp.getInt("return") == 1) {
					order = new Order(objResp);
					feeList = JSONReader.jsonToList(objResp.getJSONArray("feeinfo"));
					// Both "feeinfo" and "kd" are required. If either is missing, getJSONArray
					// throws and the load counts as failed.
					kdList = JSONReader.jsonToList(objResp.getJSONArray("kd"));
					return STATE_FINISH;
				}
				return STATE_ERROR;
			} catch (Exception e) {
				handleException(e);
				e.printStackTrace();
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Any exception while filling the screen is swallowed, so a missing key such as
				// "delivery_address" stops the filling part way with no message.
				dialog.dismiss();
				if (result == STATE_FINISH) {
					((TextView) findViewById(R.id.order_code)).setText("订单号:" + order.getSn());
					((TextView) findViewById(R.id.order_price)).setText("订单金额:" + order.getTotal_money_format());
					LinearLayout goods_list = (LinearLayout) findViewById(R.id.goods_list);
					BindOrderGoodsListAdapter adapter = new BindOrderGoodsListAdapter(MyOrderDetailActivity.this,
							order.getOrderGoods(), goods_list);
					// Cleared first so the container holds exactly this order's goods.
					goods_list.removeAllViews();
					for (int i = 0; i < adapter.getCount(); i++) {
						// Each row comes from the adapter's getView with no recycled view and no
						// parent, inserted at index i to keep the adapter's order.
						goods_list.addView(adapter.getView(i, null, null), i);
					}
					((TextView) findViewById(R.id.delivery_address)).setText(objResp.getString("delivery_address"));
					((TextView) findViewById(R.id.delivery_time)).setText(objResp.getString("delivery_time"));
					((TextView) findViewById(R.id.pay_way_list)).setText(objResp.getString("payment"));
					((TextView) findViewById(R.id.message)).setText(objResp.getString("content"));
					LinearLayout feeitemlist = (LinearLayout) findViewById(R.id.feeitemlist);
					feeitemlist.removeAllViews();
					for (FHashMap fee : feeList) {
						View row = getLayoutInflater().inflate(R.layout.orderfreeitem, null);
						((TextView) row.findViewById(R.id.fee_item)).setText(fee.get("item").toString());
						((TextView) row.findViewById(R.id.fee_value)).setText(fee.get("value").toString());
						feeitemlist.addView(row);
					}
					((TextView) findViewById(R.id.order_status)).setText("订单状态:" + order.getStatus());
					((TextView) findViewById(R.id.order_date)).setText("下单时间:" + order.getCreate_time_format());
					findViewById(R.id.order_kd).setVisibility(kdList.size() > 0 ? View.VISIBLE : View.GONE);
					// A pay_status of 0 shows both pay and delete; any other value hides both.
					int payActionsVisibility = objResp.getInt("pay_status") == 0 ? View.VISIBLE : View.GONE;
					findViewById(R.id.save_order).setVisibility(payActionsVisibility);
					findViewById(R.id.del_order).setVisibility(payActionsVisibility);
				} else if (objResp != null && objResp.has("info")) {
					new RaltedexMessage(MyOrderDetailActivity.this).alert("提示", objResp.getString("info"));
				} else {
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
			}
		}
	}

	class DelOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private JSONObject objResp;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task in currentTask and stores this one; a failing cancel is
				// ignored.
				currentTask.cancel(true);
			} catch (Exception ignore) {
			}
			currentTask = this;
			dialog = new RaltedexMessage(MyOrderDetailActivity.this).showLoading("正在删除订单,请稍后...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			JSONObject req = new JSONObject();
			try {
				req.put("act", "del_order");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				req.put("id", id);
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				// Anything other than a non-null response with return 1 is a failure.
				if (objResp != null && objResp.getInt("return") == 1) {
					return STATE_FINISH;
				}
				return STATE_ERROR;
			} catch (Exception e) {
				handleException(e);
				e.printStackTrace();
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				dialog.dismiss();
				// On success the server's info is toasted, result 1 is returned to the caller and
				// the screen closes.
				if (result == STATE_FINISH) {
					Toast.makeText(getApplicationContext(), objResp.getString("info"), Toast.LENGTH_LONG).show();
					setResult(1);
					finish();
				} else if (objResp != null && objResp.has("info")) {
					new RaltedexMessage(MyOrderDetailActivity.this).alert("提示", objResp.getString("info"));
				} else {
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
			}
		}
	}
}
