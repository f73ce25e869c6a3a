/*
 * Registers a new account from the email, nickname, password and confirmation fields.
 * validateLocalReg checks the inputs in order and, once all pass, runs RegisterTask, which posts a
 * register request to the configured server. When the server returns "1", the user id, name and
 * local password are saved through raltedexApp and the page closes. Otherwise the failure text in
 * the shared info field is shown in a toast. onPreExecute resets info to the network-error string,
 * and doInBackground may replace it with the server's message.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private String TAG = "Register";
	private Button reg_btn;
	private TextView email;
	private TextView user_name;
	private TextView password;
	private TextView re_password;
	private Button backbtn;

	/**
	 * The failure message shown after a registration attempt. It defaults to the network-error
	 * string and can be replaced by the server's "info" text.
	 */
	private String info;

	private String back_type;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.register);

		email = (TextView) findViewById(R.id.email);
		user_name = (TextView) findViewById(R.id.user_name);
		password = (TextView) findViewById(R.id.password);
		re_password = (TextView) findViewById(R.id.re_password);

		// 注册
		reg_btn = (Button) findViewById(R.id.reg_btn);
		reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateLocalReg(email.getText().toString(),
						user_name.getText().toString(), password.getText()
								.toString(), re_password.getText().toString());
			}
		});

		// 返回上一页
		backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
	}

	public boolean checkEmail(String email) {
		int at = email.indexOf('@');
		int lastAt = email.lastIndexOf('@');
		int dot = email.indexOf('.');
		int lastDot = email.lastIndexOf('.');
		int lastIndex = email.length() - 1;
		// * @ 不能在首尾
		// * @仅仅出现1次
		// * @前\后必须有内容
		// * .至少出现1次
		// * .出现在 . @ 之后
		// * .不能在首尾
		return (at > 0 && at < lastIndex && at == lastAt && lastIndex > 3 && dot > 0 && lastDot < lastIndex
				&& at + 1 != dot && at - 1 != dot && lastDot > at);
	}

	protected void validateLocalReg(String email, String userName,
			String password, String re_password) {
		// Only the first failing check shows a toast. A malformed non-empty email is checked
		// before an empty email, then the password, the confirmation and the nickname.
		if (!"".equals(email) && !checkEmail(email)) {// 无效的邮箱
			Toast.makeText(this, "无效的邮箱格式:" + email, Toast.LENGTH_SHORT).show();
		} else if ("".equals(email)) {
			Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!password.equals(re_password)) {
			Toast.makeText(this, "确认密码失败", Toast.LENGTH_SHORT).show();
		} else if ("".equals(userName)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// The argument order email, password, userName matches params[0..2] in doInBackground.
			new RegisterTask().execute(email, password, userName);
		}
	}

	class RegisterTask extends AsyncTask<String, Integer, Integer> {
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			try {
				currentTask.cancel(true);
			} catch (Exception ex) {
			}

			currentTask = this;
			info = getString(R.string.net_error);

			dialog = new RaltedexMessage(RegisterActivity.this)
					.showLoading("正在注册，请稍后.....");
		}

		@Override
		protected Integer doInBackground(String... params) {
			String email = params[0];
			String pwd = params[1];
			String userName = params[2];

			JSONObject req = new JSONObject();
			Integer state;
			try {

				req.put("act", "register");
				req.put("email", email);// 邮箱
				req.put("pwd", pwd);// 密码
				req.put("user_name", userName);// 昵称
				JSONObject objResp = JSONReader.readJSON(
						getApplicationContext(), raltedexApp.getConfig()
								.getProperty("server_url"), req.toString());
				if (objResp == null)// 如果提交服务器出错
				{
					state = STATE_ERROR;
				} else {
					FHashMap user = JSONReader.jsonToMap(objResp);
					// A "return" of "1" means success. A non-numeric user_id throws, which leads
					// to STATE_ERROR with the default message. The stored password is the one
					// typed in, not a server value.
					if ("1".equals(user.get("return").toString())) {
						raltedexApp.setUserInfo(Integer.valueOf(user.get(
								"user_id").toString()), user.get("user_name")
								.toString(), pwd);
						state = STATE_FINISH;
					} else {
						state = STATE_ERROR;
						// state is already STATE_ERROR here, so if "info" is missing the exception
						// leaves that state and the default message.
						info = user.get("info").toString();
					}
				}
			} catch (Exception ex) {
				handleException(ex);
				state = STATE_ERROR;
			}
			return state;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result) {
			try {
				int state = result;
				dialog.dismiss();
				if (state == STATE_FINISH) {
					Toast.makeText(getApplicationContext(), "用户注册成功，返回上一级!",
							Toast.LENGTH_LONG).show();
					// On success the page finishes, which returns to the previous screen.
					RegisterActivity.this.finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"用户注册失败:" + info, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
			}
		}

	};
}
