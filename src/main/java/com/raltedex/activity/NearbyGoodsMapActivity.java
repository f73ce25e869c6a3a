/*
 * Loads every page of nearby goods for the current city, then binds them all into the layout2
 * container. LoadNearByGoodsesTask fetches the pages in one background loop, appending each to
 * goodslist. On success, BindGoodsListLoader renders the whole list in one pass.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltedex.adapter.BindGoodsListLoader;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 附近团购: the goods of the current city, listed under the map. The map (bmapView) is a renderer
 * that is not rebuilt here: a plain view holds its place.
 */
public class NearbyGoodsMapActivity extends BaseActivity {
	private List<Goods> goodslist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_goods_map);
		// The task appends every page to this list, and the binder reads it once loading ends.
		goodslist = new ArrayList<Goods>();
		new LoadNearByGoodsesTask().execute();
	}

	class LoadNearByGoodsesTask extends AsyncTask<String, Void, Integer> {
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task in currentTask and stores this one; a failing cancel is
				// ignored.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			// The dialog is made only when the network is up, so onPostExecute checks for null.
			if (NetworkManager.isNetworkConnected(getApplicationContext())) {
				dialog = new RaltedexMessage(NearbyGoodsMapActivity.this).showLoading("正在加载中...");
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			int page = 1;
			// Starts at 1 so the first request always runs, and each response replaces it.
			// Example: page_total 3 leads to requests for pages 1, 2 and 3, and the loop stops
			// when page reaches 4.
			int page_total = 1;
			try {
				// Every page of the city's goods, one request a page.
				while (page <= page_total) {
					JSONObject req = new JSONObject();
					req.put("act", "nearbygoodses");
					req.put("city_id", raltedexApp.getCurCityId());
					req.put("catalog_id", 0);
					req.put("page", page);
					JSONObject jsonObject = JSONReader.readJSON(getApplicationContext(),
							raltedexApp.getConfig().getProperty("server_url"), req.toString());
					// A null response on any page fails the whole load, and nothing is shown even
					// if earlier pages were already appended.
					if (jsonObject == null) {
						return STATE_ERROR;
					}
					goodslist.addAll(JSONReader.jsonToListGoods(jsonObject.getJSONArray("item")));
					FHashMap pageInfo = JSONReader.jsonToMap(jsonObject.getJSONObject("page"));
					page_total = Integer.parseInt(pageInfo.get("page_total").toString());
					page++;
				}
				return STATE_FINISH;
			} catch (Exception e) {
				e.printStackTrace();
				return STATE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				switch (result) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					new BindGoodsListLoader(NearbyGoodsMapActivity.this, goodslist,
							(LinearLayout) findViewById(R.id.layout2)).bind();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
