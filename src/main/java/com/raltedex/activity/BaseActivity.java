/*
 * Shared base for the app's activities. On creation each instance registers with
 * MyActivityManager, hides the title bar and keeps the application object and cache directory
 * path. While the activity is started, a timer checks once a minute for a flagged new version and
 * offers to upgrade on the main thread. Accepting runs DownUpdateFile, which saves the package
 * under a progress dialog and then opens it with the installer. Subclasses share currentTask so
 * that a new background load can cancel the previous one.
 */
package com.raltedex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.raltedex.entity.FHashMap;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.MyActivityManager;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序主窗口基类
 */
public class BaseActivity extends Activity {
	/**
	 * Holds the runtime class name, so in a subclass it is the subclass's full name; onKeyDown and
	 * the update handler compare it with fixed class names.
	 */
	private final String TAG = this.getClass().getName();
	private Timer timer;
	private Handler handler;
	private Bundle extras;
	/**
	 * Subclass tasks store themselves here in onPreExecute; onDestroy cancels whichever task is
	 * stored.
	 */
	protected AsyncTask currentTask;
	protected Context mContext = null;
	public RaltedexApplication raltedexApp;// 全局变量
	protected String cacheDir; // 缓存的目录
	/**
	 * Kept so the minute timer does not open a second upgrade prompt while one is still showing.
	 */
	private Dialog tipDialog = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// Only the back key on the five listed screens asks to quit, and confirming calls
		// removeAllActivity. It returns false without calling super.onKeyDown, so the default back
		// handling there is skipped; other keys and screens go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (this.TAG.equals("com.raltedex.activity.HomeActivity")
						|| this.TAG.equals("com.raltedex.activity.GoodsListActivity")
						|| this.TAG.equals("com.raltedex.activity.SearchActivity") || this.TAG
							.equals("com.raltedex.activity.ShopCartActivity") || this.TAG
								.equals("com.raltedex.activity.MoreActivity"))) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyActivityManager.getActivityManager().removeAllActivity();
				}
			};
			new RaltedexMessage(BaseActivity.this).confirm("警告", "确定退出系统吗？",
					listener, null);
			consumed = false;
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		mContext = this.getApplicationContext();
		MyActivityManager.getActivityManager().addActivity(this);
		// requestWindowFeature must run before a content view is set, so subclasses call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		raltedexApp = (RaltedexApplication) this.getApplication();
		cacheDir = getCacheDir().getAbsolutePath();
	}

	private void baseInit() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new Timer is made on each start because onStop cancels the old one, and a cancelled
		// java.util.Timer cannot schedule again. It fires at once, then every 60,000 ms.
		timer = new Timer();
		// The timer thread must not touch the UI, so each tick posts an empty Message to this
		// main-looper Handler, which decides whether to show the prompt.
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// InitActivity never shows the prompt; each tick there sets the tip flag back to
				// true so that a later screen can prompt.
				if (!TAG.equals("com.raltedex.activity.InitActivity")) {
					if (raltedexApp.isNeedUpdate() && raltedexApp.isUpdateTip()) {
						if (tipDialog == null || !tipDialog.isShowing()) {
							tipDialog = new RaltedexMessage(BaseActivity.this)
									.confirm("提示", "有新版本，是否需要立即升级？",
											confirmListener, cancelListener);
						}
					}
				} else {
					raltedexApp.setUpdateTip(true);
				}
			}
		};
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				handler.sendMessage(message);
			}
		}, 0, 1000 * 60);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel(); // 取消检测新版本定时器
	}

	@Override
	protected void onDestroy() {
		// currentTask is null until a subclass task starts; the resulting exception is ignored.
		try {
			currentTask.cancel(true);
		} catch (Exception e) {
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyActivityManager.getActivityManager().pushActivity(this);
	}

	protected void handleException(Exception e) {

	}

	protected class DownUpdateFile extends AsyncTask<String, Integer, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;
		private static final int STATE_BACK = 2;
		private Dialog dialog;
		private String downloadFile;
		private File installFile;
		private List<FHashMap> regionlist;
		private ProgressDialog progressDialog;
		private FileOutputStream fos;
		private HttpURLConnection conn;
		private InputStream is;

		@Override
		protected void onPreExecute() {
			// The size from RaltedexApplication becomes the bar's maximum, and onProgressUpdate
			// counts toward it.
			downloadFile = raltedexApp.getUpdateFile();
			progressDialog = new ProgressDialog(BaseActivity.this);

			// 进度条样式
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// 大标题
			progressDialog.setTitle("系统升级");
			// 提示信息
			progressDialog.setMessage("正在下载升级文件");
			// 最大值
			progressDialog.setMax(raltedexApp.getUpdateFileSize());
			// 初始进度为0
			progressDialog.setProgress(0);
			// 不模糊显示
			progressDialog.setIndeterminate(false);
			// 不可以取消
			progressDialog.setCancelable(false);
			// Stopping cancels the task and closes the connection and both streams so the read in
			// doInBackground ends; close failures are ignored.
			progressDialog.setButton("终止下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownUpdateFile.this.cancel(true);
					try {
						conn.disconnect();
						is.close();
						fos.close();
					} catch (Exception e) {
					}
					dialog.dismiss();
				}
			});

			progressDialog.show();

		}

		@Override
		protected Integer doInBackground(String... params) {
			File tmpFile = new File(getExternalFilesDir(null), "raltedex");
			if (!tmpFile.exists()) {
				tmpFile.mkdir();
			}
			// Each download overwrites raltedex/updata.apk under the external files directory.
			installFile = new File(tmpFile, "updata.apk");

			Integer resultCode;
			try {
				URL url = new URL(downloadFile);
				try {
					conn = (HttpURLConnection) url.openConnection();
					is = conn.getInputStream();
					fos = new FileOutputStream(installFile);
					// Reads in 256-byte chunks until read returns 0 or -1, but only when the
					// status code is below 400.
					byte buf[] = new byte[256];
					conn.connect();
					if (conn.getResponseCode() < 400) {
						int count = 1;
						while (is != null) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
							}
							this.publishProgress(count);
							count++;
						}
					} else {
						Toast.makeText(BaseActivity.this, "连接超时", Toast.LENGTH_SHORT)
								.show();
					}
					conn.disconnect();
					fos.close();
					is.close();
					resultCode = STATE_FINISH;
				} catch (IOException e) {
					e.printStackTrace();
					resultCode = STATE_ERROR;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				resultCode = STATE_ERROR;
			}

			return resultCode;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// Adds the whole buffer size per chunk, not numRead: reads of 256, 256 and 88 bytes
			// move the bar by 768.
			progressDialog.incrementProgressBy(256);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				progressDialog.dismiss();
				switch (result) {
				case STATE_ERROR:
					new RaltedexMessage(BaseActivity.this).alert("下载失败", "下载失败");
					break;
				case STATE_FINISH:
				case STATE_BACK:
					Toast.makeText(getApplicationContext(), "下载成功!",
							Toast.LENGTH_LONG).show();
					openFile(installFile);
					break;
				}
			} catch (Exception e) {
				new RaltedexMessage(BaseActivity.this).alert("安装失败", "无法打开升级文件");
			}
		}

		private void openFile(File file) {
			Log.e("OpenFile", file.getName());
			Intent intent = new Intent();
			// ACTION_VIEW with the package-archive MIME type and a file Uri hands the saved file
			// to the system installer; NEW_TASK starts it in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(file), type);
			startActivity(intent);
		}
	}

	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the tip flag before downloading keeps the minute timer from prompting
			// again.
			raltedexApp.setUpdateTip(false);
			dialog.dismiss();
			new DownUpdateFile().execute();
		}
	};
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Declining also clears the flag, so the prompt stays hidden until InitActivity's
			// ticks set it again.
			raltedexApp.setUpdateTip(false);
			dialog.dismiss();
		}
	};
}
