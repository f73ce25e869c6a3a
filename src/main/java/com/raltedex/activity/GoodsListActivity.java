/*
 * Shows a paged, pull-to-refresh list of goods for the current city and catalog, fetched as JSON
 * from the configured server URL. A pull-to-refresh empties the list and goes back to page 1,
 * while a page change keeps the rows already shown; both start a LoadNearByGoodsesTask, which
 * first cancels whatever task currentTask holds. The category and city buttons open pickers for a
 * result, and onActivityResult updates the app's current ids and the "city*category" title before
 * reloading. Each successful load appends its rows, switches between the list and the empty-state
 * views, and, outside verify mode, embeds an advertisement WebView.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindGoodsListAdapter;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GoodsListActivity extends TabBaseActivity {
	
	private String TAG = "GoodsListActivity";
	private PullToRefreshListView list;
	private BindGoodsListAdapter adapter;
	private List<Goods> goodslist;
	private int is_end = 0;
	private ImageView goods_empty_pic;
	private TextView goods_empty_txt;
	private String cate_keyword = "";
	private ImageView login;
	private ImageView avatar;
	private TextView cate_title;
	private TextView classify_button;
	private TextView city_button;
	/**
	 * Request codes that let onActivityResult tell which picker returned: 1 is the category list,
	 * 2 is the city list.
	 */
	private final static int city_requestCode = 2;
	private final static int cate_requestCode = 1;
	private Timer timer;
	private Handler timerHandler;
	private TextSwitcher notification;
	private FHashMap currentNews;
	private int currentNewsIdx = 0;
	private WebView adView;
	private boolean timerStarted = false;
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute for "page_total".
	 */
	private FHashMap pageInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_list);
		tab_btn_index = R.id.classify;
		super.initToolBar();
		
	
		goods_empty_pic = (ImageView)this.findViewById(R.id.goods_empty_pic);
		goods_empty_txt = (TextView)this.findViewById(R.id.goods_empty_txt);
		// The empty-state views start hidden, and onPostExecute shows them only when no goods have
		// been loaded at all.
		goods_empty_pic.setVisibility(View.GONE);
		goods_empty_txt.setVisibility(View.GONE);
		
		
		cate_title = (TextView)this.findViewById(R.id.cate_title);		
		classify_button = (TextView) this.findViewById(R.id.classify_button);
		city_button = (TextView) this.findViewById(R.id.city_button);
		
		classify_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setClass(GoodsListActivity.this, CateListActivity.class);
	            startActivityForResult(intent,cate_requestCode);
			}
		});
		
		city_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setClass(GoodsListActivity.this, CityListActivity.class);
	            startActivityForResult(intent,city_requestCode);
			}
		});
		list = (PullToRefreshListView)this.findViewById(R.id.list);

		
		goodslist = new ArrayList<Goods>();
		
		
		// The adapter is given goodslist itself, so the rows change only through clear or addAll
		// on that list followed by notifyDataSetChanged.
		adapter = new BindGoodsListAdapter(GoodsListActivity.this,goodslist,list);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The list is cleared and the paging reset to total 0, page 1 before the fetch,
				// because doInBackground reads getCurrentPageIndex to choose the page to request.
				goodslist.clear();
				adapter.notifyDataSetChanged();
				list.setTotalPage(0);
				list.setCurrentPageIndex(1);
				new LoadNearByGoodsesTask().execute();
			}
			

			@Override
			public void onPageChanging(Integer pageIndex) {
				
				// The list is not cleared here, so the new page's goods are appended after the
				// rows already loaded.
				new LoadNearByGoodsesTask().execute();
			}
		});
		// The catalog is reset to 0 on both the app and its system config each time the activity
		// is created, so an earlier choice does not carry over; a non-zero "cate_id" extra then
		// overrides it.
		raltedexApp.setCurCatalogId(0);
		raltedexApp.getSysCfg().setNewcatalog_id(0);
		
		
		if(getIntent().getIntExtra("cate_id",0) != 0)
		{
			raltedexApp.setCurCatalogId(getIntent().getIntExtra("cate_id",0));
			// The title uses the form "city*category"; here the city part is empty, for example
			// "*Food".
			cate_title.setText("*"+getIntent().getStringExtra("cate_name"));
		}
		
		
		
		list.setAdapter(adapter);
		list.reLoad();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The title is split at the first "*": "Suizhou*Food" gives city "Suizhou" and cate
		// "Food", while a title with no "*" gives an empty city and the whole title as cate.
		String title = cate_title.getText().toString(); 
	
		String city = "";
		String cate = "";
		
		int index = title.indexOf("*");
		if(index!=-1)
		{
			city = title.substring(0, index);
			cate = title.substring(index+1, title.length());
		}
		else
		{
			cate = title;
		}
		
		int newcate_id = 0;
		switch (requestCode) {
		case cate_requestCode:
			
			// Only result code 2 from the category picker is handled, and the new id comes from
			// the system config rather than from the returned intent.
			switch (resultCode) {
			case 2:
				
				
				newcate_id = raltedexApp.getSysCfg().getNewcatalog_id();
				
				try {
					
					// The id and the title change only when the picked id differs from the current
					// one, but the list reloads either way; id 0 shows the all-categories label.
					if(newcate_id!=raltedexApp.getCurCatalogId())
					{
						raltedexApp.setCurCatalogId(newcate_id);
						
						
						if(newcate_id == 0)
						{
							cate_title.setText(city+"*"+"全部分类");
						}
						else
						{
							cate_title.setText(city+"*"+data.getStringExtra("cate_name"));
						}
					}
		            	
		            
		            
		            list.reLoad();
					
				} catch (Exception ex) {
					
				}
				
				break;
			}
			break;
		case city_requestCode:
			switch (resultCode) {
			case 1:
				// City picker result code 1 carries "city_id" as a string, parsed to int; the
				// title is rebuilt with the new city name in front of the existing category part.
				raltedexApp.setCurCityId(Integer.parseInt(data.getStringExtra("city_id")));
				cate_title.setText(data.getStringExtra("city_name")+"*"+cate);
				list.reLoad();
				break;
			}
			break;
		}
	}
	
	/**
	 * Schedules a rotation only when the news list is non-empty, yet timerStarted is set true
	 * either way. The TimerTask runs off the UI thread and advances the index with wraparound;
	 * with 3 items, index 2 goes to 0. It then sends a message to the Handler, which updates the
	 * TextSwitcher on the thread that created it. The first tick runs at once and moves from 0 to
	 * 1.
	 */
	private void startTimer()
	{
		if(raltedexApp.getRaltedexNewsList().size()>0)
		{
			
			timer = new Timer();
			timerHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					notification.setTag(currentNews);
			    	notification.setText(currentNews.get("title").toString());
				}
			};
			
	    	timer.schedule(new TimerTask(){
				@Override
				public void run() {
					int nextIdx = currentNewsIdx+1;
					if(nextIdx>=raltedexApp.getRaltedexNewsList().size()){ currentNewsIdx=0; }else{ currentNewsIdx+=1;}
			    	currentNews = raltedexApp.getRaltedexNewsList().get(currentNewsIdx);
		        	Message message = new Message();      
		        	timerHandler.sendMessage(message);    
				}
	    	}, 0, 5000);
		}
		timerStarted = true;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		
		try{
			// Any error from cancel, including a timer that was never created, is ignored so that
			// super.onStop always runs.
			timer.cancel();
		}catch(Exception ex){
		}
		
		super.onStop();
	}
	
	
	// 查询列表数据
	class LoadNearByGoodsesTask extends AsyncTask<String, Void, Integer> {
		private Dialog dialog;
		/**
		 * Result codes returned by doInBackground and switched on in onPostExecute.
		 */
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private String keyword;
		private List<Goods> pageGoods;
		
		@Override
		protected void onPreExecute() {
			try{
				// Cancelling the task recorded in currentTask before replacing it means that only
				// the latest request drives the list; an error here, for example when nothing has
				// been recorded yet, is ignored.
				currentTask.cancel(true);
			}catch(Exception ex){}
			currentTask = this;
		}
		

		@Override
		protected Integer doInBackground(String... params) {
			JSONObject req = new JSONObject();
			// The page comes from the list's state, which is 1 after a refresh or the index the
			// list set when paging.
			int page = list.getCurrentPageIndex();
			try{
				timer.cancel();
			}catch(Exception ex){}
			try {
				req.put("act", "nearbygoodses");
				req.put("city_id", raltedexApp.getCurCityId());
				req.put("catalog_id", raltedexApp.getCurCatalogId());
				req.put("page", page);
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				// A null reply and any exception while parsing both count as STATE_ERROR.
				JSONObject jsonObject = JSONReader.readJSON(getApplicationContext(),raltedexApp.getConfig().getProperty("server_url"), req.toString(),true);
				if (jsonObject == null) {
					return STATE_ERROR;
				} else {
					// A reply without an "item" array or a "page" object throws and ends in
					// STATE_ERROR, so pageGoods and pageInfo are only set together.
					pageGoods = JSONReader.jsonToListGoods(jsonObject.getJSONArray("item"));
					pageInfo = JSONReader.jsonToMap((JSONObject) jsonObject.get("page"));
					return STATE_FINISH;
				}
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
				
				if(result == null)
				{
					if (dialog != null) {
						dialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), R.string.net_error,Toast.LENGTH_LONG).show();
					return;
				}
				switch (result) {
				case STATE_ERROR:
					if (dialog != null) {
						dialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), "处理过程发生错误!",
							Toast.LENGTH_LONG).show();
					list.onRefreshComplete(false);
					break;
				case STATE_FINISH:
					// Appended on the UI thread: the list must not change under the ListView.
					goodslist.addAll(pageGoods);
					// The check runs on the accumulated list, so only an empty first page shows
					// the empty state.
					if (goodslist.size() == 0) {
						goods_empty_pic.setVisibility(View.VISIBLE);
						goods_empty_txt.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
					} else {
						goods_empty_pic.setVisibility(View.GONE);
						goods_empty_txt.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
					
					adapter.notifyDataSetChanged();
					// page_total arrives as a value whose string form is parsed, and it tells the
					// list how many pages exist for later paging.
					list.setTotalPage(Integer.valueOf(pageInfo.get("page_total").toString()));
					list.onRefreshComplete(true);
					
					// The ad is shown only when the app is not in verify mode and the ad URL is
					// non-empty; the container is emptied each time, so successive loads keep a
					// single WebView.
					if(!raltedexApp.isVerify()){
						if(raltedexApp.getRaltedexAdv()!=null && !raltedexApp.getRaltedexAdv().equals("")){
							adView = new WebView(GoodsListActivity.this);
							adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							adView.getSettings().setJavaScriptEnabled(true);
							adView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
							adView.getSettings().setAppCacheEnabled(true);
			    			adView.getSettings().setLoadsImagesAutomatically(true);
			    			((LinearLayout)findViewById(R.id.adView)).removeAllViews();
			    			((LinearLayout)findViewById(R.id.adView)).addView(adView);
			    			if(!raltedexApp.getRaltedexAdv().equals("")){
			    				adView.loadUrl(raltedexApp.getRaltedexAdv());
			    			}
						}
					}
					
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
