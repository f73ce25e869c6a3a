/*
 * Shows a gallery of product images passed in through the launching Intent, together with the
 * product name and price. onCreate reads a JSON array string and a start position from the extras,
 * then starts loadZoomTask. The task parses the array into the activity's gallery list off the UI
 * thread and builds a ZoomGalleryAdapter. That adapter loads every image up front into the shared
 * drawables list, so getView only looks drawables up by index. When the task finishes, the Gallery
 * is bound, a page counter follows the selection, and the start position is selected.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.ImageCache;
import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZoomGalleryActivity extends BaseActivity{
	private String galleryStr;
	/**
	 * Parsed from galleryStr in the background task; each entry's toString is used as an image
	 * source by the adapter, and its size is the page counter's total.
	 */
	private List<Object> gallery;
	/**
	 * Index to select once the gallery is bound; read from the position extra, for which getInt
	 * gives 0 when the key is absent.
	 */
	private int position;
	private  ArrayList<Object> imgSizes = new ArrayList<Object>();
	/**
	 * Filled by ZoomGalleryAdapter's constructor with one drawable per gallery entry, in the same
	 * order, and read by getView.
	 */
	private List<Drawable> drawables;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_gallery);
		Button back_btn = (Button)findViewById(R.id.back);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZoomGalleryActivity.this.finish();
			}
		});
		
		
		Intent intent = getIntent();
		galleryStr = (String) intent.getExtras().get("gallery");
		position = intent.getExtras().getInt("position");
		
		TextView goods_name = (TextView)findViewById(R.id.goods_name);
		goods_name.setText(intent.getExtras().getString("goods_name"));
		TextView goods_price = (TextView)findViewById(R.id.goods_price);
		goods_price.setText(intent.getExtras().getString("goods_price"));
		// Parsing and image loading happen in the task, so name and price are on screen before the
		// gallery appears.
		new loadZoomTask().execute();
	}

	private class loadZoomTask extends AsyncTask<String, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private Dialog dialog;
		private ZoomGalleryAdapter adapter;

		@Override
		protected void onPreExecute() {
			 
			try {
				// Cancels whatever task the inherited currentTask field holds and registers this
				// one in its place; the empty catch absorbs the NullPointerException when none is
				// set yet.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			dialog = new RaltedexMessage(ZoomGalleryActivity.this).showLoading("正在加载图库列表...");
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				dialog.dismiss();

				switch (result) {
				case STATE_FINISH:
					final Gallery galleryView = (Gallery) findViewById(R.id.goods_gallery);
					galleryView.setAdapter(adapter);
					galleryView.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							TextView page_text = (TextView) findViewById(R.id.page_idx);
							// Shows a one-based index, e.g. position 0 with 5 entries reads 1/5.
							page_text.setText("图库列表  " + String.valueOf(position + 1) + "/"
									+ String.valueOf(gallery.size()));
						}
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Uses the activity's position field; the listener parameter of the same name
					// hides it only inside onItemSelected.
					galleryView.setSelection(position);	
					Toast.makeText(ZoomGalleryActivity.this,"加载完成", Toast.LENGTH_SHORT).show();
					
					break;
				case STATE_ERROR:
					Toast.makeText(ZoomGalleryActivity.this,"加载出错", Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				JSONArray galleryObjArray = new JSONArray(galleryStr);
				gallery = JSONReader.jsonToListObject(galleryObjArray);
				// The adapter is built here on the background thread, so its constructor's image
				// loading also runs off the UI thread; a malformed string reaches STATE_ERROR
				// before any adapter exists.
				adapter = new ZoomGalleryAdapter(ZoomGalleryActivity.this, gallery);
				return STATE_FINISH;
			} catch (JSONException e) {
				e.printStackTrace();
				return STATE_ERROR;
			}
		}
	}
	
	private class ZoomGalleryAdapter extends BaseAdapter {
		private Context mContext;
		private List<Object> gallery = new ArrayList<Object>();

		public ZoomGalleryAdapter(Context c,List<Object> gallery) {
			mContext = c;
			this.gallery = gallery;
			drawables = new ArrayList<Drawable>();
			for(int i = 0;i< gallery.size();i++){
				ImageCache imgCache = new ImageCache(ZoomGalleryActivity.this);
				drawables.add(imgCache.loadDrawable(gallery.get(i).toString()));	
			}
		}
		
		public int getCount() {
			return gallery.size();
		}

		/**
		 * Returns the position itself, not the gallery entry.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on every call; convertView is not reused.
			ImageView imageView = new ImageView(mContext);
			imageView.setImageDrawable(drawables.get(position));
			imageView.setPadding(20, 0, 20, 0);
			imageView.setAlpha(255);
			// Every item is fixed at 420 by 420 pixels, with the 20 pixels of side padding set
			// above.
			imageView.setLayoutParams(new Gallery.LayoutParams(420, 420));
			return imageView;
		}
	}
}
