/*
 * Login screen that checks the two fields locally and then posts a login request on a worker
 * thread. validateLocalLogin rejects an empty email before an empty password, and only then runs
 * LoginTask with the email and password. When the reply's return is "1", the task stores the user
 * id and credentials in the app state, sets result code 2 and finishes. Otherwise it shows a toast
 * with the server's info or the network error. The register link opens RegisterActivity carrying
 * back_type and closes this screen.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity	
{
	private TextView email;
	private TextView password;
	private Button loginbtn;
	private Button backbtn;
	private String	back_type;
	private String	info;
	private String TAG = "Login";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		email = (TextView) findViewById(R.id.email);
		password = (TextView) findViewById(R.id.password);
		loginbtn = (Button) findViewById(R.id.loginbtn);
		loginbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				validateLocalLogin();
			}
		});
		
		backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LoginActivity.this.finish();
			}
		});	
		
		LinearLayout regbtn = (LinearLayout) findViewById(R.id.regbtn);
		regbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent itemintent = new Intent();		
				itemintent.setClass(LoginActivity.this, RegisterActivity.class);	
				Bundle b = new Bundle();
				b.putString("back_type", back_type);
				// back_type travels in a nested Bundle under EXTRA_INTENT rather than as a plain
				// extra, so the receiver has to unwrap it the same way.
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				LoginActivity.this.startActivity(itemintent);
				// Finishing here means that leaving the registration screen does not return to
				// this login screen.
				LoginActivity.this.finish();
			}
		});
	}	
	
	protected void validateLocalLogin() 
	{
		String emailText = email.getText().toString();
		String passwordText = password.getText().toString();
		// Checks run in order: with both fields empty, only the email message shows.
		if (emailText.equals("")) 
		{
			Toast.makeText(LoginActivity.this, "邮箱不能为空", Toast.LENGTH_LONG).show();
		}
		else if (passwordText.equals("")) 
		{
			Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
		}
		else 
		{
			new LoginTask().execute(emailText, passwordText);
		}
	}
	
class LoginTask extends AsyncTask<String, Integer, Integer> 
	{
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private Dialog dialog;
		@Override
		protected void onPreExecute() 
		{
			try{
				// Cancels the task this screen stored last; any exception from the call is ignored
				// before this task takes its place.
				currentTask.cancel(true);
	    	}catch(Exception e){}
	    	currentTask = this;
	    	// Reset on every attempt so that a reason from an earlier failed try does not carry
	    	// over.
	    	info = getString(R.string.net_error);
			dialog = new RaltedexMessage(LoginActivity.this).showLoading("正在登录，请稍后.....");
		}
		
		@Override
		protected Integer doInBackground(String... params) 
		{
			// The order matches execute(emailText, passwordText).
			String email = params[0];
			String pwd = params[1];	    
			int state = STATE_FINISH;	    
			JSONObject req = new JSONObject();
			try 
			{
				req.put("act", "login");
				req.put("email", email);
				req.put("pwd", pwd);
				JSONObject objResp = JSONReader.readJSON(getApplicationContext(), raltedexApp.getConfig().getProperty("server_url"), req.toString());		        
				if (objResp == null) {
					state = STATE_ERROR;
				}
				else {
					FHashMap user = JSONReader.jsonToMap(objResp);
					// Only the exact string "1" counts as success; "0", "true" or " 1" all take
					// the else branch.
					if ("1".equals(user.get("return").toString())) {
						// Integer.valueOf throws on a non-numeric user_id, and the catch turns
						// that into STATE_ERROR with the network-error text still in info.
						raltedexApp.setUserInfo(Integer.valueOf(user.get("user_id").toString()), email, pwd);
		            }
					else {
						// The server's reason; on a null response or an exception, info keeps
						// the network error set in onPreExecute.
						info = user.get("info").toString();
						state = STATE_ERROR;
					}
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
			try
			{
				dialog.dismiss();
				
				int state = result.intValue();
				if (state == STATE_FINISH) 
				{
					Toast.makeText(getApplicationContext(), "用户登录成功!", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();					
					// Reports success to whichever screen started this one for a result, as result
					// code 2 with no extras.
					LoginActivity.this.setResult(2, intent);
					LoginActivity.this.finish();
				}
				else 
				{
					// Shows either the server's reason or the network-error string set in
					// onPreExecute.
					Toast.makeText(getApplicationContext(), "用户登录失败:"+info, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){}
		}
	}
}
