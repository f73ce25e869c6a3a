/*
 * Shows a search screen with two panels: a scrollable panel of category rows with tag buttons, and
 * a paged pull-to-refresh list of goods. onCreate wires the views and starts loadDataTask, which
 * fetches the categories ("searchcate") in the background and then builds the panel in
 * datatoLinearLayout. A tag button or the search button copies a keyword into editText, swaps to
 * the list and calls list.reLoad(). The list's refresh and page listeners run LoadSearchGoodsTask,
 * which reads the keyword and page, posts a "searchgoods" request and appends the results to
 * goodslist, the list the adapter displays. Each task cancels the one stored in currentTask before
 * it replaces it.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindGoodsListAdapter;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.entity.GoodsItem;
import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends TabBaseActivity {
	
	public static final String TAG="Search";
	private Display display;
	private EditText editText;
	private TextView searchBtn=null;
	private TextView map_btn;
	private TextView return_back;
	private LinearLayout LinearDataAdd;
	private ScrollView LinearDataAdd_scr;
	private PullToRefreshListView list;
	private BindGoodsListAdapter adapter;
	private List<Goods> goodslist;
	private List<GoodsItem> listItems; 
	private FHashMap pageInfo;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Width of one tag button, set to a quarter of the screen width so four buttons fill a row; a
	 * 480 px wide display gives 120 px per button.
	 */
	private int tagButtonWidth;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		tab_btn_index=R.id.search;
		super.initToolBar();

		editText=(EditText)findViewById(R.id.search_keyword);
		map_btn=(TextView)findViewById(R.id.map_btn);
		return_back=(TextView)findViewById(R.id.return_back);
		return_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the keyword and swaps back from the goods list to the category panel,
				// showing the map button and hiding this back button.
				editText.setText("");
				LinearDataAdd_scr.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
				map_btn.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				
			}
		});
		
		
		map_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//地图
				Intent intent = new Intent(); 
		    	intent.setClass(SearchActivity.this, NearbyGoodsMapActivity.class); 
		    	startActivity(intent);
				
			}
		});
		
		LinearDataAdd=(LinearLayout)findViewById(R.id.LinearDataAdd);
		
		searchBtn=(TextView)findViewById(R.id.ok);
		searchBtn.setOnClickListener(searchListener);
		
		list=(PullToRefreshListView)findViewById(R.id.list);
		goodslist=new ArrayList<Goods>();
		
		adapter=new BindGoodsListAdapter(this, goodslist, list);
		display = this.getWindowManager().getDefaultDisplay(); 
		tagButtonWidth=display.getWidth()/4;
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A refresh starts over: the old goods are dropped and shown as gone, the total
				// page count is reset to 0 and the page index to 1 before the first page is
				// requested.
				goodslist.clear();
				adapter.notifyDataSetChanged();
				list.setTotalPage(0);
				list.setCurrentPageIndex(1);//先还原到第一页
				new LoadSearchGoodsTask().execute(editText.getText().toString());
			}
			
			@Override
			public void onPageChanging(Integer pageIndex) {
				// The page sent is whatever list.getCurrentPageIndex() returns when the task runs,
				// and the new page's goods are appended to those already shown.
				new LoadSearchGoodsTask().execute(editText.getText().toString());
			}
		});
		
		list.setAdapter(adapter);
		
		LinearDataAdd_scr=(ScrollView)findViewById(R.id.LinearDataAdd_scr);
		// The category panel is shown first; the goods list stays hidden until a search or tag
		// click.
		LinearDataAdd_scr.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		new loadDataTask().execute();
	}
	
	
	/**
	 * Builds one inflated row per GoodsItem in listItems, each with an image, a name and its tag
	 * buttons. Runs on the UI thread from loadDataTask.onPostExecute, only after listItems has
	 * been filled.
	 */
	private void datatoLinearLayout()	{
		
		LayoutInflater inflater = getLayoutInflater();
		asyncImageLoader=new AsyncImageLoader(this);
		for(int j=0;j<listItems.size();j++)	{
			
			View view = new View(this);
			View rowView = inflater.inflate(R.layout.search_share_item, null);
			LinearDataAdd.addView(rowView);

			final FrameLayout ImageViewBox = (FrameLayout)rowView.findViewById(R.id.ImageViewBox);
			
			ImageView listTopImage=(ImageView)rowView.findViewById(R.id.BTImageView);
			final String imageUrl = listItems.get(j).getBg();
			// The URL is the view's tag so the load callback can find this ImageView again by that
			// tag inside ImageViewBox; if no view carries the tag, the drawable is dropped.
			listTopImage.setTag(imageUrl);
			final Drawable cachedImage= asyncImageLoader.loadDrawable(imageUrl, imageUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageWithTag) {
					ImageView imageViewByTAG = (ImageView) ImageViewBox.findViewWithTag(imageWithTag);
					if(imageViewByTAG != null && imageDrawable != null) {
						imageViewByTAG.setImageDrawable(imageDrawable);
					}
				}
			});
			
			// A drawable that is already cached is returned at once; otherwise the placeholder
			// stays until the callback sets the loaded image.
			if (cachedImage == null) {
				listTopImage.setImageResource(R.drawable.nopic);
			} else {
				listTopImage.setImageDrawable(cachedImage);
			}
			
			
			
			TextView textViewTop=(TextView)rowView.findViewById(R.id.textViewTop);
			textViewTop.setText(listItems.get(j).getName());
			
			LinearLayout LinearLayout_Two=(LinearLayout)rowView.findViewById(R.id.LinearLayout_Two);
			LinearLayout linearLayout= null;
			for(int i=0;i<listItems.get(j).getListItemTags().size();i++)	{
				// A new horizontal row starts at every fourth tag, so 6 tags give two rows holding
				// 4 and 2 buttons. Index 0 always creates a row first, so linearLayout is set
				// before the first addView.
				if ((i % 4) == 0){
					linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					linearLayout.setLayoutParams(params);
					LinearLayout_Two.addView(linearLayout);
				} 
				Button buttonTwo = new Button(this);
				buttonTwo.setText(listItems.get(j).getListItemTags().get(i).getTag_name());
				// The text color is changed only for a non-null, non-empty color string; otherwise
				// the button keeps its default text color.
				if(listItems.get(j).getListItemTags().get(i).getColor()!=null&&!listItems.get(j).getListItemTags().get(i).getColor().equals("")){
					buttonTwo.setTextColor(Color.parseColor(listItems.get(j).getListItemTags().get(i).getColor()));
					}
				buttonTwo.setTextSize(15);
				buttonTwo.setPadding(5, 10, 5, 10);
				// The tag name is kept as the view tag so buttonOnClickListener can copy it into
				// the search box.
				buttonTwo.setTag(listItems.get(j).getListItemTags().get(i).getTag_name());	
				buttonTwo.setOnClickListener(new buttonOnClickListener()); 			
				LinearLayout.LayoutParams ButtonTwoLayoutParams=new LinearLayout.LayoutParams(tagButtonWidth , 60);
				buttonTwo.setLayoutParams(ButtonTwoLayoutParams);

				// Backgrounds alternate by row of four: rows one and three use pink_btn, rows two
				// and four line_btn. Tags from index 16 on get no background set here.
				if (i < 4 && i >= 0)
				{
					buttonTwo.setBackgroundResource(R.drawable.pink_btn);
				}
				if (i >= 4 && i <8)
				{
					buttonTwo.setBackgroundResource(R.drawable.line_btn);
				}
				if (i >= 8 && i < 12)
				{
					buttonTwo.setBackgroundResource(R.drawable.pink_btn);
				}
				if (i >= 12 && i < 16)
				{
					buttonTwo.setBackgroundResource(R.drawable.line_btn);
				}
				
				linearLayout.addView(buttonTwo);

					
			}
			
			
		}
		 
	}
	
	 /**
	  * Runs a search for the clicked tag. The keyword goes into editText because
	  * LoadSearchGoodsTask reads it from there.
	  */
	 class buttonOnClickListener implements View.OnClickListener {
			
			@Override
			public void onClick(View v) {
				editText.setText(v.getTag().toString());
				LinearDataAdd_scr.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				map_btn.setVisibility(View.GONE);
				return_back.setVisibility(View.VISIBLE);
				list.reLoad();
			}
		}
	 
	 
	 
	 
private View.OnClickListener searchListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// An empty keyword only shows a prompt; the panels stay as they are and no request is
			// sent.
			if(editText.getText().toString().equals(""))
			{
				Toast.makeText(SearchActivity.this, "请输入关键词", Toast.LENGTH_LONG).show();
			}
			else
			{
				
				LinearDataAdd_scr.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				map_btn.setVisibility(View.GONE);
				return_back.setVisibility(View.VISIBLE);
				list.reLoad();
			}
		}
	};

	class LoadSearchGoodsTask extends AsyncTask<String, Void, Integer> {
		
		private Dialog dialog;
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private String keyword;
		private List<Goods> temp;
		@Override
		protected void onPreExecute() {
			try{
				// currentTask is replaced by this task, and the task it held is cancelled first;
				// any exception from that call, such as when no task is held yet, is swallowed.
				currentTask.cancel(true);//取消当前的任务
			}catch (Exception e) {
				
			}
			currentTask = this;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			Integer ret;
			JSONObject result;
			this.keyword = params[0];
			int page = list.getCurrentPageIndex();
			JSONObject req = new JSONObject();
			try {
				req.put("act", "searchgoods");
				req.put("city_id", raltedexApp.getCurCityId());
				req.put("keyword", this.keyword);
				req.put("page", page);
				// A null reply from readJSON, or any exception while building the request or
				// parsing the reply, gives STATE_ERROR.
				result = JSONReader.readJSON(getApplicationContext(),raltedexApp.getConfig().getProperty("server_url"), req.toString());
				if (result == null) {
					ret = STATE_ERROR;
				} else {
					temp=JSONReader.jsonToListGoods(result.getJSONArray("item"));
					// pageInfo is a field shared with onPostExecute, which reads "page_total" from
					// it after the background step.
					pageInfo = JSONReader.jsonToMap((JSONObject) result.get("page"));
					ret = STATE_FINISH;
				}
			}catch (Exception e) {
				ret=STATE_ERROR;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result == null) {
					Toast.makeText(getApplicationContext(),
							R.string.net_error, Toast.LENGTH_LONG)
							.show();
				} else {
					switch (result) {
					case STATE_ERROR:
						Toast.makeText(getApplicationContext(),
								"处理过程发生错误!", Toast.LENGTH_LONG)
								.show();
						// Passing false ends the refresh state after a failed load.
						list.onRefreshComplete(false);
						break;
					case STATE_FINISH:
						// The results are appended, never replaced. Paging builds on the earlier
						// pages, and a refresh relies on onRefresh clearing goodslist first.
						// Appended here on the UI thread: the list must not change under the ListView.
						goodslist.addAll(temp);
						// The list is hidden with a message only when nothing at all has been
						// loaded, counting the earlier pages too.
						if(goodslist.size()==0)
						{
							list.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(),
									"没有相关的产品", Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							
							list.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
						// page_total tells the list how many pages it may request. If the key is
						// missing or not a number, the exception is caught below and nothing is
						// reported.
						list.setTotalPage(Integer.valueOf(pageInfo.get("page_total").toString()));
						list.onRefreshComplete(true);
						break;
				}
			}
			} catch (Exception e) {
			}

		}
	}
	 
	 /**
	  * Loads the category and tag data once, for the panel built by datatoLinearLayout.
	  */
	 public class loadDataTask extends AsyncTask<String, Void, Integer> {
			private static final int STATE_ERROR = 0;
			private static final int STATE_FAIL = -1;
			private static final int STATE_FINISH = 1;
			private Dialog dialog;

			@Override
			protected void onPreExecute() {
				try{
					currentTask.cancel(true);//取消当前的任务
				}catch (Exception e) {
					
				}
				currentTask = this;
				// The loading dialog is shown only when a network connection exists; onPostExecute
				// dismisses it whatever the result.
				if (NetworkManager
						.isNetworkConnected(getApplicationContext())) {
					dialog = new RaltedexMessage(SearchActivity.this)
							.showLoading("正在加载中...");
				}
			}

			@Override
			protected Integer doInBackground(String... params) {
				Integer ret;
				
				JSONObject req = new JSONObject();
				try {
					req.put("act", "searchcate");
					JSONObject jsonObject = JSONReader.readJSON(
							getApplicationContext(),
							raltedexApp
							.getConfig().getProperty("server_url"), req.toString(), true);
					
					if (jsonObject != null) {
						
						// A new list replaces listItems in the background, and the UI thread reads
						// it only after onPostExecute runs.
						listItems=new ArrayList<GoodsItem>();
						JSONArray jsonArray = jsonObject.getJSONArray("item");
						
						// A parse failure stops the loop but keeps the items parsed so far, and
						// the task still reports STATE_FINISH, so the panel shows those items.
						try {
							for(int j = 0; j < jsonArray.length(); j++){
								JSONObject itemJson=(JSONObject)jsonArray.opt(j);//根据索引返回值
								GoodsItem item=new GoodsItem(itemJson);
								listItems.add(item);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						
						ret = STATE_FINISH;
					} else {
						ret = STATE_ERROR;
					}
				} catch (Exception e) {
					ret = STATE_ERROR;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (result == null) {
						Toast.makeText(getApplicationContext(),
								R.string.net_error, Toast.LENGTH_LONG)
								.show();
					} else {
						switch (result) {
							case STATE_ERROR:
								Toast.makeText(getApplicationContext(),
										"处理过程发生错误!", Toast.LENGTH_LONG)
										.show();
								break;
							case STATE_FINISH:
								// The category panel is filled only on success, here on the UI
								// thread.
								datatoLinearLayout();
								break;
							
							case STATE_FAIL:
								Toast.makeText(getApplicationContext(),
										"处理过程发生错误!", Toast.LENGTH_LONG)
										.show();
								break;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
}
