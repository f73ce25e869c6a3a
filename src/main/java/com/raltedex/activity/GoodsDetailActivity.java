/*
 * Shows one group-buy item, fetched by the "goods_id" extra. LoadGoodsTask posts act goodsdetail,
 * builds a Goods and loads every gallery image in the background. Only on success are these copied
 * into goods and drawables, and showGoods is called to fill the text views and attach a
 * GalleryAdapter over drawables. The gallery shows position/size on selection and opens
 * ZoomGalleryActivity on a click. The detail button shows the description as HTML, and refresh
 * reruns the same task.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.Goods;
import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.ImageCache;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 团购详情: the goods of the "goods_id" extra; a tap on a gallery image opens the zoomed gallery.
 */
public class GoodsDetailActivity extends BaseActivity {
	private String goods_id;
	/**
	 * goods and drawables stay null until the first successful load. The detail button, the
	 * gallery listeners and the adapter all read them.
	 */
	private Goods goods;
	private List<Drawable> drawables;
	private Gallery goods_gallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);
		goods_id = getIntent().getStringExtra("goods_id");

		findViewById(R.id.refresh_goods).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadGoodsTask().execute();
			}
		});

		findViewById(R.id.detail_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDescBox();
			}
		});

		goods_gallery = (Gallery) findViewById(R.id.goods_gallery);
		goods_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Positions are 0-based, so the first image shows as 1/n.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) findViewById(R.id.gallery_pager)).setText((position + 1) + "/" + drawables.size());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		goods_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(GoodsDetailActivity.this, ZoomGalleryActivity.class);
				// The whole gallery array goes as a string along with the tapped index, so the
				// zoom screen can start at the same image.
				intent.putExtra("gallery", goods.getGallery().toString());
				intent.putExtra("position", position);
				intent.putExtra("goods_name", goods.getTitle());
				intent.putExtra("goods_price", goods.getCur_price_format());
				startActivity(intent);
			}
		});

		new LoadGoodsTask().execute();
	}

	/** The description in a box of its own; ok closes it. */
	private void showDescBox() {
		// A full-screen dialog with no title bar; its WebView renders the description HTML with no
		// base URL.
		final Dialog box = new Dialog(this, android.R.style.Theme_NoTitleBar);
		box.setContentView(R.layout.goods_desc_box);
		((WebView) box.findViewById(R.id.goods_desc_box)).loadDataWithBaseURL(null, goods.getDescription(),
				"text/html", "utf-8", null);
		box.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				box.dismiss();
			}
		});
		box.show();
	}

	/** The time from now to end_time (seconds), as days, hours and minutes. */
	private String timeLeft(long end_time) {
		// end_time is in seconds, so the current millis are divided by 1000 before subtracting;
		// zero or less means the sale has ended.
		long left = end_time - System.currentTimeMillis() / 1000;
		if (left <= 0) {
			return "已结束";
		}
		// Example: left = 90061 gives 90061/86400 = 1 day, 3661/3600 = 1 hour and 61/60 = 1
		// minute. The remaining seconds are dropped.
		return "剩余" + left / 86400 + "天" + left % 86400 / 3600 + "小时" + left % 3600 / 60 + "分";
	}

	/**
	 * Fills the screen from goods. The discount is rounded to two decimals, so 7.456 becomes
	 * Math.round(745.6)/100.0 = 7.46.
	 */
	private void showGoods() {
		((TextView) findViewById(R.id.title)).setText(goods.getTitle());
		((TextView) findViewById(R.id.current_price)).setText(goods.getCur_price_format());
		((TextView) findViewById(R.id.origin_price)).setText(goods.getOri_price_format());
		((TextView) findViewById(R.id.discount)).setText(Double.toString(Math.round(goods.getDiscount() * 100.0) / 100.0));
		((TextView) findViewById(R.id.bought)).setText(String.valueOf(goods.getBuy_count()));
		((TextView) findViewById(R.id.goods_brief)).setText(goods.getBrief());
		((TextView) findViewById(R.id.sp_address)).setText(goods.getAddress());
		((TextView) findViewById(R.id.time_down)).setText(timeLeft(goods.getEnd_time()));
		// A new adapter on every load, so a refresh replaces the images shown.
		goods_gallery.setAdapter(new GalleryAdapter(this));
	}

	/**
	 * Loads one goods item and its images. Results are handed over only on success, so a failed
	 * refresh leaves the previous item on screen.
	 */
	class LoadGoodsTask extends AsyncTask<String, Void, Integer> {
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private Dialog dialog;
		private String info;
		private Goods loaded;
		private List<Drawable> images = new ArrayList<Drawable>();

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the task in currentTask and stores this one, so only the latest load
				// delivers its result; a failing cancel is ignored.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			// The loading dialog appears only when the network is up, which is why onPostExecute
			// checks dialog for null.
			if (NetworkManager.isNetworkConnected(getApplicationContext())) {
				dialog = new RaltedexMessage(GoodsDetailActivity.this).showLoading("正在加载中...");
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			JSONObject req = new JSONObject();
			try {
				req.put("act", "goodsdetail");
				req.put("goods_id", goods_id);
				JSONObject jsonObject = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				if (jsonObject == null) {
					return STATE_ERROR;
				}
				// Any return other than 1 keeps the server's info for the toast. A null response
				// leaves info null, and the generic message is used.
				if (jsonObject.optInt("return") != 1) {
					info = jsonObject.optString("info");
					return STATE_ERROR;
				}
				loaded = new Goods(jsonObject.getJSONObject("item"));
				for (int i = 0; i < loaded.getGallery().length(); i++) {
					// Images load one at a time in gallery order, so drawables index i matches
					// gallery entry i and a click position maps straight to it.
					images.add(new ImageCache(GoodsDetailActivity.this).loadDrawable(loaded.getGallery().getString(i)));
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
					Toast.makeText(getApplicationContext(), info != null ? info : "处理过程发生错误!",
							Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					goods = loaded;
					drawables = images;
					showGoods();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class GalleryAdapter extends BaseAdapter {
		private Context mContext;

		public GalleryAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return drawables.size();
		}

		public Object getItem(int position) {
			// The position itself stands for the item; the adapter reads drawables directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView on each call, wrap width by full height; convertView is not reused.
			ImageView imageView = new ImageView(mContext);
			imageView.setImageDrawable(drawables.get(position));
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}
	}
}
