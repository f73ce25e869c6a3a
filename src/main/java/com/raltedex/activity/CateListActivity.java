/*
 * Shows the category list. onCreate sets up the layout, title, toolbar and back button, then
 * starts LoadCateListTask. The task posts a cate_list request to the configured server_url and
 * turns each returned item into an FHashMap. It saves the list in the application's system config
 * and appends it to cate_list. Back on the UI thread it binds cate_list to the ListView through
 * BindCateListAdapter.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindCateListAdapter;
import com.raltedex.entity.Category;
import com.raltedex.entity.FHashMap;
import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CateListActivity extends TabBaseActivity {
	/**
	 * A separate static constant; BaseActivity's back-key check uses its own private instance TAG,
	 * not this field.
	 */
	public static final String TAG = "CateListActivity";
	public List<FHashMap> cate_list;
	private BindCateListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cate_list);

		((TextView) this.findViewById(R.id.cate_title)).setText("分类浏览 ");
		tab_btn_index = R.id.classify;
		super.initToolBar();

		listView = (ListView) findViewById(R.id.list);

		cate_list = new ArrayList<FHashMap>();
		new LoadCateListTask().execute();

		((TextView) findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CateListActivity.this.finish();
					}
				});
	}

	public class LoadCateListTask extends AsyncTask<Integer, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task this screen last started, ignoring the failure while
				// currentTask is still null, then records this task so that onDestroy can cancel
				// it.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			// The loading dialog appears only when a network is connected, so dialog may stay
			// null; onPostExecute checks for that.
			if (NetworkManager
					.isNetworkConnected(getApplicationContext())) {
				dialog = new RaltedexMessage(CateListActivity.this)
						.showLoading("正载入分类信息...");
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			JSONObject req = new JSONObject();
			Integer resultCode;
			try {
				req.put("act", "cate_list");
				req.put("cate_type", 0);
				req.put("pid", 0);
				JSONObject jsonObject = JSONReader.readJSON(
						getApplicationContext(), raltedexApp.getConfig()
								.getProperty("server_url"), req.toString(), true);
				if (jsonObject != null) {
					JSONArray Cates = jsonObject.getJSONArray("item");
					List<FHashMap> list = new ArrayList<FHashMap>();
					// Category parses each item, which is then copied into a map under the keys
					// id, name, icon, pid and has_child.
					for (int i = 0; i < Cates.length(); i++) {
						Category category = new Category(
								Cates.getJSONObject(i));
						FHashMap fhash = new FHashMap();
						fhash.put("id", category.getId());
						fhash.put("name", category.getName());
						fhash.put("icon", category.getIcon());
						fhash.put("pid", category.getPid());
						fhash.put("has_child", category.getHas_child());
						list.add(fhash);
					}
					raltedexApp.getSysCfg().setCatalog_list_save(list);
					// Appends the saved list to cate_list, which onCreate creates empty before
					// starting the task.
					cate_list.addAll(raltedexApp.getSysCfg()
							.getCatalog_list_save());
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
						// A successful but empty reply only shows a toast; the adapter is set only
						// when there is at least one category.
						if (cate_list.size() == 0) {
							Toast.makeText(getApplicationContext(), "分类",
									Toast.LENGTH_LONG).show();
						} else {
							CateListActivity.this.adapter = new BindCateListAdapter(
									CateListActivity.this, cate_list, listView);
							listView.setAdapter(adapter);
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
