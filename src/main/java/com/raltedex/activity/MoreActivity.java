/*
 * Shows the account and settings screen of a tab: the user's name, balance and login or logout
 * row, links to coupons, orders, addresses, password change, news, about text and support phone or
 * email, plus a version check. initData rebinds the labels and row click handlers from the stored
 * user id, so rows open the login screen until a user id is set. CheckLoginTask re-logs in with
 * the stored credentials on create and on restart, then feeds the balance text back into initData.
 * checkVersionTask asks the system server for the latest version and may offer a download. Both
 * tasks share the inherited currentTask slot, so starting one cancels whichever task ran before.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.network.NetworkManager;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends TabBaseActivity
{
	public static final String TAG = "More";
	private TextView username;
	private LinearLayout logout;
	private TextView login;
	private TextView money;
	private LinearLayout my_ticket_list;
	private LinearLayout my_order_list;
	private LinearLayout my_send_address;
	private LinearLayout my_edit_pwd;
	private TextView kefu_phone;
	private TextView kefu_email;
	/**
	 * Never assigned: onCreate binds the news row through a local variable of the same name.
	 */
	private LinearLayout news_list_layout;	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		tab_btn_index = R.id.more;
		super.initToolBar();
		
		username = (TextView) findViewById(R.id.user_name);
		logout = (LinearLayout)findViewById(R.id.logout);
		login = (TextView)findViewById(R.id.login);
		money = (TextView) findViewById(R.id.money);
		
		my_ticket_list = (LinearLayout)findViewById(R.id.my_ticket_list);
		my_order_list = (LinearLayout)findViewById(R.id.my_order_list);
		my_send_address = (LinearLayout)findViewById(R.id.my_send_address);
		kefu_phone = (TextView)findViewById(R.id.kf_phone);
		// Support phone and email come from the app's system configuration, and the click handlers
		// later read them back from these views.
		kefu_phone.setText(raltedexApp.getSysCfg().getKf_phone());
		kefu_email = (TextView)findViewById(R.id.kf_email);
		kefu_email.setText(raltedexApp.getSysCfg().getKf_email());
		
		LinearLayout kf_phone_layout = (LinearLayout)findViewById(R.id.kf_phone_layout);
		LinearLayout kf_email_layout = (LinearLayout)findViewById(R.id.kf_email_layout);
		LinearLayout news_list_layout = (LinearLayout)findViewById(R.id.news_list_layout);		
		
		kf_phone_layout.setOnClickListener(this.onClickListener);
		kf_email_layout.setOnClickListener(this.onClickListener);
		news_list_layout.setOnClickListener(this.onClickListener);
		
		my_edit_pwd = (LinearLayout)findViewById(R.id.my_edit_pwd);
		
		// Draws the screen at once from the cached login state; when a user id is set, the login
		// check then replaces the default balance text with the server's value.
		initData("￥未知");		
		if(raltedexApp.getUser_id()>0)
		{				
			new CheckLoginTask().execute();
		}		
		
		findViewById(R.id.about_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title","");
				// isVerify picks which of two stored about texts is shown; the title extra is left
				// empty.
				if(raltedexApp.isVerify()==true){
					intent.putExtra("content", raltedexApp.getAboutInfo());
				}else{
					intent.putExtra("content", raltedexApp.getRaltedexAboutInfo());
				}			
				intent.setClass(MoreActivity.this, NewsShowActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		((TextView)findViewById(R.id.current_version)).setText("    当前版本："+
				                   this.raltedexApp.getConfig().getProperty("system_version")+"."+
				                   this.raltedexApp.getConfig().getProperty("user_version"));
		
		// Tapping the version row starts a fresh server check each time rather than reusing an
		// earlier result.
		findViewById(R.id.system_version).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 new checkVersionTask().execute();
			}
		});
	}

	/**
	 * Bound to the account rows while no user id is set, so tapping any of them, logout included,
	 * opens the login screen instead.
	 */
	private View.OnClickListener onLoginClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			
				Intent itemintent = new Intent();
				itemintent.setClass(MoreActivity.this, LoginActivity.class);
				MoreActivity.this.startActivity(itemintent);
						
		}

	};

	/**
	 * Shared handler that dispatches on the tapped view's id; initData binds it to the account
	 * rows only when a user id is set, and onCreate binds it to the support and news rows.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.my_send_address)
			{				
				Intent intent=new Intent();
				intent.setClass(MoreActivity.this, DeliveryAddressActivity.class);
				intent.putExtra("id","");
				intent.putExtra("no_select_return", true);	
				MoreActivity.this.startActivity(intent);
	
			}
			else if(v.getId() == R.id.my_ticket_list)
			{
	
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(MoreActivity.this, CouponActivity.class);
				MoreActivity.this.startActivity(intent);
	
			}
			else if(v.getId() == R.id.my_order_list)
			{
	
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(MoreActivity.this, MyOrderActivity.class);
				MoreActivity.this.startActivity(intent);
				
			}
			else if(v.getId() == R.id.logout)
			{
				// Logout stores user id 0 with empty name and password, then redraws, which
				// rebinds every account row to the login handler.
				raltedexApp.setUserInfo(0, "", "");
				initData("￥未知");
			}
			else if(v.getId() == R.id.kf_phone_layout)
			{
				// ACTION_DIAL only opens the dialer with the number filled in from the support
				// phone view; it does not place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, 
						Uri.parse("tel:"+ kefu_phone.getText()));
				MoreActivity.this.startActivity(intent);
			}
			else if(v.getId() == R.id.kf_email_layout)
			{
				// Wrapping the send intent in a chooser lets the user pick any app that accepts
				// it, addressed to the support email with a fixed subject.
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { kefu_email.getText().toString() });
				intent.putExtra(Intent.EXTRA_SUBJECT, "问题反馈");
				MoreActivity.this.startActivity(Intent.createChooser(intent, ""));
			}
			else if(v.getId() == R.id.my_edit_pwd)
			{
				Intent intent=new Intent();
				intent.setClass(MoreActivity.this, EditUserPwdActivity.class);
				MoreActivity.this.startActivity(intent);
			}
			else if(v.getId() == R.id.news_list_layout)
			{
				Intent intent=new Intent();		
				intent.setClass(MoreActivity.this, ListNewsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}

		}

	};

	/**
	 * money_format is used only when a user id is set; with id 0 the balance always shows the
	 * default unknown text, whatever was passed.
	 */
	public void initData(String money_format)
	{		
		if(raltedexApp.getUser_id()==0)
		{
			username.setText("未登录");
			login.setText("点击登录");
			money.setText("￥未知");
			my_ticket_list.setOnClickListener(onLoginClickListener);
			my_order_list.setOnClickListener(onLoginClickListener);
			my_send_address.setOnClickListener(onLoginClickListener);
			logout.setOnClickListener(onLoginClickListener);
			my_edit_pwd.setOnClickListener(onLoginClickListener);
		}
		else
		{
			login.setText("退出登录");
			username.setText(raltedexApp.getUser_name());
			money.setText(money_format);
			my_ticket_list.setOnClickListener(onClickListener);
			my_order_list.setOnClickListener(onClickListener);			
			my_send_address.setOnClickListener(onClickListener);
			logout.setOnClickListener(onClickListener);
			my_edit_pwd.setOnClickListener(onClickListener);
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		initData("￥未知");		
		if(raltedexApp.getUser_id()>0)
		{				
			new CheckLoginTask().execute();
		}
	}
	
	/**
	 * Returns one of three states from doInBackground, and onPostExecute reads objResp, which only
	 * the background step fills.
	 */
	class CheckLoginTask extends AsyncTask<Void, Integer, Integer>
	{

		private static final int STATE_FINISH = 1;
		private static final int STATE_NO_NET = 2;
		private static final int STATE_ERROR = 0;
		private JSONObject objResp;
		@Override
		protected void onPreExecute()
		{
			// Cancels the previous task so only the newest one owns currentTask; any failure while
			// cancelling is ignored.
			try
			{
				currentTask.cancel(true);
			}
			catch (Exception ignore)
			{

			}
			currentTask = this;
		}
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			
			// Without a connection no request is sent and the screen keeps the cached login state,
			// marked as offline.
			if (!NetworkManager.isNetworkConnected(getApplicationContext()))
			{
				return STATE_NO_NET;
			}
			
			JSONObject req = new JSONObject();

			try
			{
				
				req.put("act", "login");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());				
				
				// Logs in again with the stored name and password, and success is judged only by
				// user_login_status being 1.
				objResp = JSONReader.readJSON(
						getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"),
						req.toString());
				if (objResp != null)
				
				{	
					if (objResp.has("user_login_status")
							&& objResp.getInt("user_login_status") == 1)
					{
						return STATE_FINISH;						
						
					}
					else
					{
						return STATE_ERROR;
					}
				}
				else
				{
					// A null response, like any exception below, is reported as STATE_NO_NET, so
					// the stored login is kept rather than cleared.
					return STATE_NO_NET;
				}
			}

			catch (Exception e)
			{
				handleException(e);
				e.printStackTrace();
				return STATE_NO_NET;
			}
			
			
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				int state = result;
					
				if (state == STATE_FINISH)
				{		
					
					try
					{
						// On success the balance text comes straight from the server's
						// user_money_format field; if that field is missing, the exception is only
						// printed and the labels are left as they were.
						initData(objResp.getString("user_money_format"));
					}
					catch (JSONException e)
					{		
						e.printStackTrace();
					}
					
				}
				else if (state == STATE_NO_NET)
				{
					
					initData("网络未连接");
				}
				
				else
				{
					
					// Only an explicit rejection clears the stored user, so a network problem
					// never logs the user out.
					raltedexApp.setUserInfo(0, "", "");					
					initData("￥未知");
				} 
			}
			catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Shows a loading dialog, compares the server's version with the local system_version and
	 * user_version properties, and confirms with a second request before offering a download.
	 */
	class checkVersionTask extends AsyncTask<Void, Integer, Integer>
	{

		private static final int STATE_NEED_UPDATE = 1;
		private static final int STATE_NEEDNOT_UPDATE = 2;
		private static final int STATE_ERROR = 0;
		
		private Dialog dialog;
		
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
			// The dialog is kept so onPostExecute can dismiss it.
			dialog=new RaltedexMessage(MoreActivity.this).showLoading("检测中......");
			
		}
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			
			JSONObject req = new JSONObject();
			
			try
			{
				req.put("act", "checkversion");
				req.put("systemid", raltedexApp.getConfig().getProperty("system_id"));
				req.put("dev_type", raltedexApp.getConfig().getProperty("dev_type"));
				req.put("soft_type", raltedexApp.getConfig().getProperty("soft_type"));
				req.put("domain",raltedexApp.getConfig().getProperty("domain") );	
				
				JSONObject jsonObject = JSONReader.readJSON(
						       getApplicationContext(),
				                raltedexApp.getSystem_url(),
				                req.toString());
				
				// systemVersion is expected as major.minor; for example "3.5" splits into major 3
				// and minor 5. A value with no dot throws, and the catch turns that into
				// STATE_ERROR.
				String raltedexSysVersion = jsonObject.getString("systemVersion");
				   
				int currentVersion = Integer.valueOf(raltedexApp.getConfig().getProperty("system_version"));
				   
				int currentUserVersion = Integer.valueOf(raltedexApp.getConfig().getProperty("user_version"));
				   
				String[] strArray = raltedexSysVersion.split("[.]");
				   
				int raltedexVersion =  Integer.valueOf(strArray[0]);
				   
				int userVersion =  Integer.valueOf(strArray[1]);
				   
				// An update needs hasfile 1 and either part newer, each compared on its own: with
				// local 3 and 4, server "3.5" qualifies because 5 > 4.
				if ((Integer.valueOf(jsonObject.getString("hasfile")).intValue() == 1)
						   && ((raltedexVersion > currentVersion || userVersion>currentUserVersion)))
				{
					// Reuses the same request body with only act changed, sending it to server_url
					// instead of the system URL.
					req.put("act", "version");
					JSONObject versionObject = JSONReader.readJSON(
											getApplicationContext(),
												raltedexApp.getConfig().getProperty("server_url"),
												req.toString());
					float serverVersion = Float.parseFloat(versionObject.getString("version"));
									
					// The integer major is compared with the float version, so 3 matches "3" or
					// "3.0" but not "3.5"; only on a match are the update flags, file name and
					// size stored.
					if(raltedexVersion == serverVersion)
					{
						raltedexApp.setNeedUpdate(true);		
						raltedexApp.setUpdateFile(jsonObject.getString("filename"));	
						raltedexApp.setUpdateFileSize(Integer.parseInt(jsonObject.getString("filesize")));							
						return STATE_NEED_UPDATE;						
					}
					else
					{
						raltedexApp.setNeedUpdate(false);
						return STATE_NEEDNOT_UPDATE; 
					}
					
				}
				else
				{
					raltedexApp.setNeedUpdate(false);
					return STATE_NEEDNOT_UPDATE;
				}					
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return STATE_ERROR;
			}					
			
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				// The loading dialog is dismissed before any result is shown; exceptions here are
				// swallowed.
				dialog.dismiss();
				int state = result;
					
				if (state == STATE_NEED_UPDATE)
				{		
					new RaltedexMessage(MoreActivity.this).confirm("提示",
							"有新版本，是否需要立即升级？",
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Accepting clears the update tip flag and starts
									// DownUpdateFile; the null negative listener means declining
									// only closes the dialog.
									raltedexApp.setUpdateTip(false);
									dialog.dismiss();
									new DownUpdateFile().execute();								
								}
							}, null);
					
				}
				else if (state == STATE_NEEDNOT_UPDATE)
				{
					
					Toast.makeText(MoreActivity.this,
							"已经是最新版本，无需更新",
							Toast.LENGTH_LONG).show();
				}
				
				else
				{
					Toast.makeText(MoreActivity.this,
							"检测失败，请重试",
							Toast.LENGTH_LONG).show();
				} 
			}
			catch (Exception ex)
			{

			}
		}
	}
}
