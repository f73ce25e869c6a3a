/*
 * Lists the user's coupons under four status tabs, with a previous/next paging footer. The state
 * lives in view tags: tabView's tag holds the selected tab number and footerView's tag holds the
 * current page, and LoadCouponTask reads both in the background. setTabIndex highlights a tab,
 * resets the page to 1 and starts a load. The task posts a couponlist request with the stored user
 * name and password, then fills couponList and pageInfo. On the UI thread it rebuilds the adapter
 * and the footer, whose buttons move the page tag by one and start a new task.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindCouponListAdapter;
import com.raltedex.entity.Coupon;
import com.raltedex.entity.FHashMap;
import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

public class CouponActivity extends TabBaseActivity {
	private View tabView;
	private ListView list;
	private View footerView;
	private List<Coupon> couponList;
	private FHashMap pageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		list = (ListView) findViewById(R.id.list);
		footerView = LayoutInflater.from(this).inflate(R.layout.page_row, null);
		// Added before any adapter is set, as ListView footers require on older platform versions;
		// false makes the footer row unselectable.
		list.addFooterView(footerView, null, false);
		tabView = findViewById(R.id.cp_tabs);

		tab_btn_index = R.id.classify;

		super.initToolBar();
		// Selecting tab 1 here starts the first load.
		setTabIndex("1");

		((TextView) this.findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CouponActivity.this.finish();
					}
				});
		tabView.findViewById(R.id.cp_tab_1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setTabIndex("1");
					}
				});
		tabView.findViewById(R.id.cp_tab_2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setTabIndex("2");
					}
				});
		tabView.findViewById(R.id.cp_tab_3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setTabIndex("3");
					}
				});
		tabView.findViewById(R.id.cp_tab_4).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setTabIndex("4");
					}
				});
	}

	/**
	 * idx is expected to be "1" to "4"; any other value is stored as the tag but leaves tab 1
	 * highlighted. All four tabs are reset to a transparent background and the normal colour
	 * before the chosen tab gets the highlight drawable and colour.
	 */
	private void setTabIndex(String idx) {
		tabView.setTag(idx);
		int tb_idx = R.id.cp_tab_1;
		if (idx.equals("1"))
			tb_idx = R.id.cp_tab_1;
		if (idx.equals("2"))
			tb_idx = R.id.cp_tab_2;
		if (idx.equals("3"))
			tb_idx = R.id.cp_tab_3;
		if (idx.equals("4"))
			tb_idx = R.id.cp_tab_4;
		tabView.findViewById(R.id.cp_tab_1).setBackgroundColor(
				Color.TRANSPARENT);
		tabView.findViewById(R.id.cp_tab_2).setBackgroundColor(
				Color.TRANSPARENT);
		tabView.findViewById(R.id.cp_tab_3).setBackgroundColor(
				Color.TRANSPARENT);
		tabView.findViewById(R.id.cp_tab_4).setBackgroundColor(
				Color.TRANSPARENT);
		((TextView) tabView.findViewById(R.id.cp_tab_1)).setTextColor(this
				.getResources().getColor(R.color.coupon_tab_normal_color));
		((TextView) tabView.findViewById(R.id.cp_tab_2)).setTextColor(this
				.getResources().getColor(R.color.coupon_tab_normal_color));
		((TextView) tabView.findViewById(R.id.cp_tab_3)).setTextColor(this
				.getResources().getColor(R.color.coupon_tab_normal_color));
		((TextView) tabView.findViewById(R.id.cp_tab_4)).setTextColor(this
				.getResources().getColor(R.color.coupon_tab_normal_color));
		tabView.findViewById(tb_idx).setBackgroundResource(
				R.drawable.cp_tab_idx);
		((TextView) tabView.findViewById(tb_idx)).setTextColor(this
				.getResources().getColor(R.color.coupon_tab_color));
		// A tab change always starts again at page 1.
		footerView.setTag("1");
		new LoadCouponTask().execute();
	}

	private class LoadCouponTask extends AsyncTask<String, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private Dialog dialog;
		private BindCouponListAdapter adapter;

		@Override
		protected void onPreExecute() {
			try {
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			if (NetworkManager.isNetworkConnected(CouponActivity.this
					.getApplicationContext())) {
				dialog = new RaltedexMessage(CouponActivity.this)
						.showLoading("正在加载团购券数据...");
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Tags are read through toString, so both the String from setTabIndex and the Integer
			// from the paging listeners parse. After next on page 2 the tag is Integer 3 and page
			// is 3; a page of 0 becomes 1.
			int status = Integer.valueOf(tabView.getTag().toString());
			int page = Integer.valueOf(footerView.getTag().toString());
			if (page == 0) {
				page = 1;
			}
			JSONObject req = new JSONObject();
			Integer resultCode;
			try {
				req.put("act", "couponlist");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				// The selected tab number is sent to the server as tag.
				req.put("tag", status);
				req.put("page", page);
				JSONObject jsonObject = JSONReader.readJSON(
						getApplicationContext(), raltedexApp.getConfig()
								.getProperty("server_url"), req.toString(), true);
				if (jsonObject != null) {
					couponList = JSONReader.jsonToListCoupon(jsonObject
							.getJSONArray("item"));
					// pageInfo must hold page and page_total, because onPostExecute reads both.
					pageInfo = JSONReader.jsonToMap((JSONObject) jsonObject.get("page"));
					resultCode = STATE_FINISH;
				} else {
					resultCode = STATE_ERROR;
				}

			} catch (Exception e) {
				resultCode = STATE_ERROR;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (result == null) {
					Toast.makeText(getApplicationContext(), R.string.net_error,
							Toast.LENGTH_LONG).show();
				} else {
					switch (result) {
					case STATE_ERROR:
						Toast.makeText(getApplicationContext(), "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						break;
					case STATE_FINISH:
						// An empty reply hides the list but leaves the old adapter in place.
						if (couponList.size() == 0) {
							list.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "没有团购券",
									Toast.LENGTH_LONG).show();
						} else {
							list.setVisibility(View.VISIBLE);
							adapter = new BindCouponListAdapter(CouponActivity.this, couponList,list);
							list.setAdapter(adapter);
							
							TextView page_txt = (TextView) footerView.findViewById(R.id.page_txt);
							// The footer shows page/page_total, such as 2/5, and its tag is reset
							// to the page the server returned, so the next click counts from
							// there.
							page_txt.setText(pageInfo.get("page").toString()
									+ "/"
									+ pageInfo.get("page_total").toString());
							footerView.setTag(pageInfo.get("page").toString());
							
							// Previous is disabled and greyed on page 1. Next is disabled when
							// page equals page_total as strings, so at 5/5 only previous works.
							if (pageInfo.get("page").toString().equals("1")) {
								((Button) footerView.findViewById(R.id.prev_btn)).setClickable(false);
								((Button) footerView.findViewById(R.id.prev_btn)).setTextColor(Color.GRAY);
							} else {
								((Button) footerView.findViewById(R.id.prev_btn)).setClickable(true);
								((Button) footerView.findViewById(R.id.prev_btn)).setOnClickListener(prev_listener);
								((Button) footerView.findViewById(R.id.prev_btn)).setTextColor(Color.BLACK);
							}

							if (pageInfo.get("page").toString().equals(pageInfo.get("page_total").toString())){
								((Button) footerView.findViewById(R.id.next_btn)).setClickable(false);
								((Button) footerView.findViewById(R.id.next_btn)).setTextColor(Color.GRAY);
							} else {
								((Button) footerView.findViewById(R.id.next_btn)).setClickable(true);
								((Button) footerView.findViewById(R.id.next_btn)).setOnClickListener(next_listener);
								((Button) footerView.findViewById(R.id.next_btn)).setTextColor(Color.BLACK);
							}
							
							
							Toast.makeText(getApplicationContext(), "加载完成!",Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Both listeners belong to the task that built the footer. Each click moves the page tag
		 * by one and starts a fresh LoadCouponTask, whose onPreExecute cancels the current task.
		 */
		private View.OnClickListener prev_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerView.setTag(Integer.parseInt(footerView.getTag()
						.toString()) - 1);
				new LoadCouponTask().execute();
			}
		};

		private View.OnClickListener next_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerView.setTag(Integer.parseInt(footerView.getTag()
						.toString()) + 1);
				new LoadCouponTask().execute();
			}
		};
	}
}
