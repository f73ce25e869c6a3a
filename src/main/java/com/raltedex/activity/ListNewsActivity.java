/*
 * Shows the shared news list and lets the user reload it from the server. onCreate copies the
 * app-wide list into news_list, which backs the adapter. The refresh button runs LoadNewsTask,
 * which fetches a newslist reply on a worker thread and then swaps both lists on the UI thread. A
 * failed fetch redraws news_list from the app-wide list. The close button just finishes the
 * screen.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindNewsListAdapter;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListNewsActivity extends BaseActivity
{
	private ListView listView;
	private TextView refresh_news;
	private BindNewsListAdapter adapter;
	private ArrayList<FHashMap> news_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listnews);
		
		TextView okbtn = (TextView)findViewById(R.id.ok);
		okbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ListNewsActivity.this.finish();
			}
		});
		
		refresh_news = (TextView)findViewById(R.id.refresh_news);
		refresh_news.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new LoadNewsTask().execute();
			}
		});
		
		listView = (ListView) findViewById(R.id.news_list);
		
		// A separate list backs the adapter, so it can be cleared and refilled apart from the
		// shared one.
		news_list	=	new	ArrayList<FHashMap>();
		news_list.addAll(raltedexApp.getRaltedexNewsList());		
		
		adapter = new BindNewsListAdapter(ListNewsActivity.this, news_list, listView);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Redraws rows from news_list on every start; it does not copy the shared list again.
		adapter.notifyDataSetChanged();
	}
	
	class LoadNewsTask extends AsyncTask<String, Integer, Integer> 
	{
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private Dialog dialog;
		private List<FHashMap> siteNewsList;
		
		@Override
		protected void onPreExecute() 
		{
			try{
				// Cancels the task this screen stored last, so only one request is live; any
				// exception from that call is ignored, and this task then becomes the current one.
				currentTask.cancel(true);
	    	}catch(Exception e){}
	    	currentTask = this;	
		    
			dialog = new RaltedexMessage(ListNewsActivity.this).showLoading("正在更新,请稍后...");
		}
		
		@Override
		protected Integer doInBackground(String... params) 
		{
			int state = STATE_FINISH;

			JSONObject req = new JSONObject();
			try 
			{
				// Neither list is touched here: onPostExecute replaces both on success.
				req.put("act", "newslist");
			
				JSONObject objResp = JSONReader.readJSON(getApplicationContext(), raltedexApp.getConfig().getProperty("server_url"), req.toString());
		        
				if (objResp == null) {
					// A null reply leaves siteNewsList unset; onPostExecute reads it only on
					// STATE_FINISH.
					state = STATE_ERROR;
				}
				else {
					siteNewsList = JSONReader.jsonToList(objResp.getJSONArray("newslist"));
	            }			
			}
			catch (Exception e) 
			{
				handleException(e);
				state = STATE_ERROR;
			}
			
			return state;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			// Any exception in here, including one from dismissing the dialog, is swallowed, and
			// the user then sees no toast.
			try
			{
				dialog.dismiss();
				
				int state = result.intValue();
				if (state == STATE_FINISH) 
				{
					// Both lists are replaced only after a successful fetch, on the UI thread.
					news_list.clear();
					news_list.addAll(siteNewsList);
					raltedexApp.getRaltedexNewsList().clear();
					raltedexApp.getRaltedexNewsList().addAll(news_list);
					ListNewsActivity.this.adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "更新完成!", Toast.LENGTH_LONG).show();
				}
				else 
				{
					//如果不成功放入原来的
					news_list.clear();
					// The shared list is untouched on failure, so copying it back just redraws the
					// last good data.
					news_list.addAll(raltedexApp.getRaltedexNewsList());
					ListNewsActivity.this.adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "更新出错!", Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){}
		}
	}
}
