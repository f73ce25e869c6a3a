/*
 * Lists the user's orders one page at a time, with a footer row showing the page number and
 * previous and next buttons. Each page load runs as a new MyOrderTask that posts the stored
 * credentials and page number to the server, then rebuilds the adapter or shows the empty-state
 * views. The footer buttons start new tasks for the neighbouring page, and the refresh button and
 * a result code of 1 reload page 1. Tasks share the inherited currentTask slot, so a new load
 * cancels the one before it.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindOrderListAdapter;
import com.raltedex.entity.Order;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

public class MyOrderActivity extends TabBaseActivity
{
	private ListView order_list_view;
	private List<Order> order_list;
	private float density;
	private ImageView order_empty_pic;
	private TextView order_empty;
	private View footerView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_list);
		tab_btn_index = R.id.more;
		super.initToolBar();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen density is passed on to the list adapter.
		density = displayMetrics.density;
		order_empty_pic = (ImageView)findViewById(R.id.order_empty_pic);
		order_empty = (TextView)findViewById(R.id.order_empty);
		order_empty_pic.setVisibility(View.GONE);
		order_empty.setVisibility(View.GONE);
		
		order_list_view = (ListView)findViewById(R.id.order_list);
		TextView btn_back = (TextView)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView refresh_order = (TextView)findViewById(R.id.refresh_order);
		refresh_order.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new MyOrderTask().execute(1);
			}
		});
		
		footerView = LayoutInflater.from(this).inflate(R.layout.page_row,
				null);
		
		// The footer is added with isSelectable false, so it is not treated as an order row.
		order_list_view.addFooterView(footerView, null, false);
	
		new MyOrderTask().execute(1);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from a screen this activity started reloads from page 1; other codes
		// are ignored.
		if (resultCode == 1){
			new MyOrderTask().execute(1 );
		}
	}	
	
	/**
	 * Each page load is a new instance, so totalPages and totalRows start at 0 in every request
	 * and only nowPage carries the page number.
	 */
	class MyOrderTask extends AsyncTask<Integer, Integer, Integer>
	{
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private JSONObject objResp;
		
		private Dialog dialog;
		private BindOrderListAdapter adapter;
		
		int totalPages = 0;
		int icount = 0;
		int nowPage = 1;
		int totalRows = 0;
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				currentTask.cancel(true);
			}
			catch (Exception ignore)
			{

			}
			currentTask = this;
			
			dialog = new RaltedexMessage(MyOrderActivity.this)
					.showLoading("正在加载订单数据,请稍后...");
					
		}
		@Override
		protected Integer doInBackground(Integer... arg0)
		{
			// The page to fetch is always the first argument.
			nowPage = arg0[0];	
			
			JSONObject req = new JSONObject();
	
			try
			{				
				req.put("act", "my_order_list");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());					
			
				req.put("totalPages",totalPages);
				req.put("totalRows",totalRows);	
				req.put("nowPage", nowPage);
				
				// The page number is sent under both nowPage and page.
				req.put("page", nowPage);
				req.put("totalRows", totalRows);					
			
				objResp = JSONReader.readJSON(
								getApplicationContext(),
								raltedexApp.getConfig().getProperty("server_url"),
								req.toString(),true);
				if (objResp != null)
				{
					// Totals are read before the login check, so a response missing these keys
					// throws and ends as STATE_ERROR.
					totalRows = objResp.getInt("totalRows");
					totalPages = objResp.getInt("totalPages");	
					
					if (objResp.has("user_login_status")
							&& objResp.getInt("user_login_status") == 0)
					{
						// A rejected login opens the login screen from the background step and
						// still returns STATE_ERROR, so the error toast is shown as well.
						Intent itemintent = new Intent();
						itemintent.setClass(MyOrderActivity.this, LoginActivity.class);
						startActivity(itemintent);
						return STATE_ERROR;
					}					
					
					else if(objResp.getInt("return") == 1)
					{
						// Fills the activity's order_list field, which onPostExecute reads back on
						// the UI thread.
						order_list = JSONReader.jsonToListOrder(objResp.getJSONArray("item"));
						return STATE_FINISH;	
					}
					else
					{
						return STATE_ERROR;
					}
				}
				else
				{
					return STATE_ERROR;
				}				
			}

			catch (Exception e)
			{
				handleException(e);
				e.printStackTrace();
				return STATE_ERROR;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				dialog.dismiss();
				int state = result;
				if(state == STATE_FINISH) 
				{
					// An empty page hides the list and shows the empty picture and text instead.
					if(order_list.size() == 0)
					{
						order_empty_pic.setVisibility(View.VISIBLE);
						order_empty.setVisibility(View.VISIBLE);
						order_list_view.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "您暂时还没有订单,快去下订单吧 优惠等着你!", Toast.LENGTH_LONG).show();
					}
					else
					{
						order_empty_pic.setVisibility(View.GONE);
						order_empty.setVisibility(View.GONE);
						order_list_view.setVisibility(View.VISIBLE);						
						// The adapter is rebuilt for every page rather than updated in place.
						adapter = new BindOrderListAdapter(MyOrderActivity.this,order_list,order_list_view,density);				
						order_list_view.setAdapter(adapter);						
						
						((TextView) footerView.findViewById(R.id.page_txt))
								.setText(String.valueOf(nowPage) + "/"
										+ String.valueOf(totalPages));
						
						// Page 1 greys out and disables previous; on page 2 of 5 the footer reads
						// "2/5" and both buttons are enabled.
						if (1 == nowPage)
						{
							((Button) footerView.findViewById(R.id.prev_btn))
									.setClickable(false);
							((Button) footerView.findViewById(R.id.prev_btn))
									.setTextColor(Color.GRAY);
						}
						else
						{
							((Button) footerView.findViewById(R.id.prev_btn))
									.setClickable(true);
							((Button) footerView.findViewById(R.id.prev_btn))
									.setOnClickListener(prev_listener);
							((Button) footerView.findViewById(R.id.prev_btn))
									.setTextColor(Color.BLACK);
						}
						// Next is disabled only when nowPage equals totalPages exactly.
						if (nowPage == totalPages)
						{
							((Button) footerView.findViewById(R.id.next_btn))
									.setClickable(false);
							((Button) footerView.findViewById(R.id.next_btn))
									.setTextColor(Color.GRAY);
						}
						else
						{
							((Button) footerView.findViewById(R.id.next_btn))
									.setClickable(true);
							((Button) footerView.findViewById(R.id.next_btn))
									.setOnClickListener(next_listener);
							((Button) footerView.findViewById(R.id.next_btn))
									.setTextColor(Color.BLACK);
						}					
					}
				}
				else 
				{
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();												
				}	
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
			}
		}
		/**
		 * These handlers read this task's nowPage, so from page 3 previous loads page 2 and next
		 * loads page 4.
		 */
		private View.OnClickListener prev_listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new MyOrderTask().execute(nowPage - 1);					
			}
		};
		
		private View.OnClickListener next_listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new MyOrderTask().execute(nowPage + 1);					
			}
		};		
	}	
}
