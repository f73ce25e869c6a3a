/*
 * Lets the signed-in user change their password. The click listener checks the three fields
 * locally and starts RePwdTask only when all checks pass. The task sends "my_edit_pwd" with the
 * stored user name plus the typed old and new passwords, and reads the numeric "return" field of
 * the reply. On success, new_pwd is passed to setUserInfo and the screen closes. On failure a
 * toast shows the server's info text. Like the address screen, it cancels and replaces the shared
 * currentTask before each request.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * 编辑会员密码
 */
public class EditUserPwdActivity extends TabBaseActivity {
	public static final String TAG = "EditUserPwdActivity";
	private Button back_btn;
	private Button ok_btn;
	private TextView text_old_pwd, text_new_pwd, text_re_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_edit_pwd);
		tab_btn_index = R.id.more;
		super.initToolBar();
		text_old_pwd = (TextView) findViewById(R.id.old_pwd);
		text_new_pwd = (TextView) findViewById(R.id.new_pwd);
		text_re_pwd = (TextView) findViewById(R.id.re_pwd);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(onClickListener);
		back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ok_btn) {
				String old_pwd = text_old_pwd.getText().toString();
				String new_pwd = text_new_pwd.getText().toString();
				String re_pwd = text_re_pwd.getText().toString();
				// Checks run in order and only the first failure is shown; for example, old "a",
				// new "b", confirm "c" stops at the mismatch toast, and old "a", new "a", confirm
				// "a" stops at the same-password toast, with no request sent in either case.
				if ("".equals(old_pwd)) {
					Toast.makeText(getApplicationContext(), "旧密码不能为空!",
							Toast.LENGTH_LONG).show();

				} else if ("".equals(new_pwd)) {
					Toast.makeText(getApplicationContext(), "新密码不能为空!",
							Toast.LENGTH_LONG).show();
				} else if (!new_pwd.equals(re_pwd)) {
					Toast.makeText(getApplicationContext(), "新密码与确认密码不一至!",
							Toast.LENGTH_LONG).show();
				} else if (new_pwd.equals(old_pwd)) {
					Toast.makeText(getApplicationContext(), "新旧密码一至,请重新输入新密码!",
							Toast.LENGTH_LONG).show();
				} else {
					new RePwdTask().execute(new String[] { old_pwd, new_pwd,
							re_pwd });
				}
			} else if (v.getId() == R.id.back_btn) {
				finish();
			}
		}

	};

	

	class RePwdTask extends AsyncTask<String, Integer, Integer> {
		private JSONObject objResp;
		private Dialog dialog;
		private String old_pwd;
		private String new_pwd;
		/**
		 * Filled from the server's "info" field, or with a network message when no reply arrives;
		 * onPostExecute appends it to the failure toast.
		 */
		private String info;
		private String re_pwd;
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;

		protected void onPreExecute() {
			try{
				currentTask.cancel(true);
			}catch(Exception e){
				
			}
			currentTask = this;
			dialog = new RaltedexMessage(EditUserPwdActivity.this).showLoading("正在提交数据，请稍后.....");
		};

		protected Integer doInBackground(String... params) {
			old_pwd = params[0];
			new_pwd = params[1];
			re_pwd = params[2];
			JSONObject req = new JSONObject();
			try {
				req.put("act", "my_edit_pwd");
				req.put("email", raltedexApp.getUser_name());
				// The typed old password, not the stored one, goes out as "pwd", while the stored
				// user name goes out as "email".
				req.put("pwd", old_pwd);
				req.put("new_pwd", new_pwd);
				objResp=JSONReader.readJSON(
								getApplicationContext(),
								raltedexApp.getConfig().getProperty("server_url"),
								req.toString());
				if (objResp == null) {
					info = "网络通信出错!";
					return STATE_ERROR;
				}
				else {
					// Both branches behave the same way: the outcome depends only on "return"
					// being 1, whatever user_login_status says.
					if (objResp.has("user_login_status")
							&& objResp.getInt("user_login_status") == 0) {
						if (objResp.getInt("return") == 1) {
							return STATE_FINISH;

						} else {
							info = objResp.getString("info");
							return STATE_ERROR;
						}

					} else {
						if (objResp.getInt("return") == 1) {
							return STATE_FINISH;

						} else {
							info = objResp.getString("info");
							return STATE_ERROR;
						}
					}
				}
			} catch (Exception e) {
				// After the exception is handled, control falls through to STATE_ERROR with info
				// left as it was.
				handleException(e);
				e.printStackTrace();
			}
			return STATE_ERROR;
		};

		protected void onPostExecute(Integer result) {
			try{
			dialog.dismiss();
				switch (result) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "密码修改失败:"+info,
							Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					// The unchanged id and name are passed back together with new_pwd, so the
					// app's saved login changes only in its password.
					raltedexApp.setUserInfo(raltedexApp.getUser_id(), raltedexApp.getUser_name(),
							new_pwd);
					Toast.makeText(getApplicationContext(), "密码修改成功!",
							Toast.LENGTH_LONG).show();
					// The screen closes only on success; after an error it stays open so the
					// fields can be corrected and sent again.
					finish();
					break;
				}
			}catch(Exception e){}
		}
	}
}
