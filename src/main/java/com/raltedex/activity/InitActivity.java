/*
 * Splash screen that loads startup data on a worker thread and then opens HomeActivity. initApp
 * first posts an init request to the configured server. A reply fills the shared app state. A null
 * reply instead triggers a maininfo request, which fills news, ad and about text, the verify flag,
 * api and host overrides and the update check. Results return to the UI thread through mHandler:
 * what 999 opens the home screen, and any other value shows a retry-or-ignore dialog. The shared
 * news list is cleared in onCreate before any thread appends to it.
 */
package com.raltedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

public class InitActivity extends BaseActivity
{
	private static final String TAG = "Init";
	private ImageView imageview;
	private int b;
	private int alpha = 255;
	private Handler mHandler;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		// Both window changes come before setContentView, because requesting a window feature
		// after the content is set throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏

		//先清空list
		super.onCreate(savedInstanceState);
		// initApp only appends to this shared list, so clearing it first keeps entries from an
		// earlier load from piling up with new ones.
		raltedexApp.getRaltedexNewsList().clear();
		// Bound to the main looper so handleMessage runs on the UI thread even though initApp
		// sends from a worker thread; the dialog and startActivity calls need that.
		mHandler = new Handler(Looper.getMainLooper()) 
		{
			@Override
	         public void handleMessage(Message msg) 
			 {  
				// 999 is sent once initApp finishes, including after a failed fallback; -1 comes
				// only from an exception in the init request.
				if(msg.what==999)
				{
					Intent intent = new Intent(InitActivity.this, HomeActivity.class);
					InitActivity.this.startActivity(intent);
					InitActivity.this.finish();
				}	
				else
				{
		 			AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
					builder.setTitle("警告");
					builder.setMessage(R.string.net_error);
					builder.setPositiveButton("重试",
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							// Each retry gets a fresh thread, since Looper.prepare throws if it is
							// called twice on the same thread.
							new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									Looper.prepare();
									InitActivity.this.initApp();
								}
							}).start();
						}
					});
					// Ignoring the error still opens the home screen, with whatever state was set
					// before the failure.
					builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int which) 
					{
							dialog.dismiss();
							Intent intent = new Intent(InitActivity.this, HomeActivity.class);
							InitActivity.this.startActivity(intent);
							InitActivity.this.finish();
					}
					});	
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		};
		
		setContentView(R.layout.main);

		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs initApp off the UI thread so the network call does not block it;
				// Looper.prepare gives this thread a message queue, though loop is never called.
				Looper.prepare();
				InitActivity.this.initApp();
			}
		}).start();
		
	}
	
	public void initApp() 
	{
		// Set only when the init reply is null; it selects the maininfo fallback below.
		boolean f = false;
    	JSONObject req = new JSONObject();
		
        try {
	        req.put("act", "init");
	        
	        JSONObject jsonObject = JSONReader.readJSON(getApplicationContext(), raltedexApp.getConfig().getProperty("server_url"), req.toString(), true);

	        if (jsonObject != null) {
	        	raltedexApp.getSysCfg().setJSON(jsonObject);
	        	
	        	raltedexApp.setCurCatalogId(raltedexApp.getSysCfg().getCatalog_id());
	        	raltedexApp.setCurCityId(raltedexApp.getSysCfg().getCity_id());

		        // Only version 1 sets the about text and the verify flag here; any other value
		        // leaves both as they were.
		        if (jsonObject.getInt("version") == 1) {
		        	raltedexApp.setAboutInfo(jsonObject.getString("about_info"));
		        	raltedexApp.setVerify(true);
		        }
		        else {
		        }
		        
		        // Appends rather than replaces, relying on the clear in onCreate.
		        if (jsonObject.has("newslist")) {
			        List<FHashMap> siteNewsList = JSONReader.jsonToList(jsonObject.getJSONArray("newslist"));
			        raltedexApp.getRaltedexNewsList().addAll(siteNewsList);
		        }
	        } else {
	        	f = true;
			}
        } catch (Exception e) {
        	// A JSON error in the init reply, such as a missing version key, lands here: no
        	// fallback runs and the UI thread shows the retry dialog.
        	Message msg = mHandler.obtainMessage();  
        	msg.what = -1;
        	mHandler.sendMessage(msg);  
        	// the error dialog decides whether to retry or continue
        	return;
        }

        if (f) {
        	JSONObject fanwereq = new JSONObject();
        	
        	try {
    	        fanwereq.put("act", "maininfo");
    	        fanwereq.put("systemid", raltedexApp.getConfig().getProperty("system_id"));
    	        fanwereq.put("dev_type", raltedexApp.getConfig().getProperty("dev_type"));
    	        fanwereq.put("soft_type", raltedexApp.getConfig().getProperty("soft_type"));
    	        fanwereq.put("domain", raltedexApp.getConfig().getProperty("domain"));
    	        String fanwereqString = fanwereq.toString();
    	        String urlString =  raltedexApp.getSystem_url();
    	        JSONObject raltedexJsonObject = JSONReader.readJSON(getApplicationContext(), urlString, fanwereqString, true);
    	        if (raltedexJsonObject != null) {
    	        	// raltedexNewsList
    	        	List<FHashMap> newsList = JSONReader.jsonToList(raltedexJsonObject.getJSONArray("raltedexNewsList"));
    	        	// Entries with a missing or empty title are skipped; with titles "A", "" and
    	        	// none, only "A" is added.
    	        	for (int j = 0; j < newsList.size(); j++) {
    	    		    FHashMap valueMap = newsList.get(j);
    	    		    if (valueMap.get("title") != null && !"".equals(valueMap.get("title").toString())) {
    	    		    	raltedexApp.getRaltedexNewsList().add(valueMap);
    	    		    }
    	        	}
    	        	// shopAdv
    	        	String raltedexAdv = raltedexJsonObject.getString("shopAdv");
    	        	raltedexApp.setRaltedexAdv(raltedexAdv);
    	        	// raltedexAboutInfo
    	        	raltedexApp.setRaltedexAboutInfo(raltedexJsonObject.getString("raltedexAboutInfo"));
    	        	// isverify
    	        	int isVerify = raltedexJsonObject.getInt("is_verify");
    	        	// Unlike the init path, this always overwrites the flag, setting it to false
    	        	// for any value other than 1.
    	        	if (isVerify == 1) {
    	        		raltedexApp.setVerify(true);
    	        	}
    	        	else {
    	        		raltedexApp.setVerify(false);
    	        	}
    	        	//api

    	        	if (!raltedexJsonObject.getString("api").equals("")) {
    	        		// An empty string keeps the configured value; a non-empty one replaces it
    	        		// in the shared config for later requests.
    	        		raltedexApp.getConfig().put("api", raltedexJsonObject.getString("api"));
    	        	}
    	        	
    	        	// host
    	        	if (!raltedexJsonObject.getString("host").equals("")) {
    	        		raltedexApp.getConfig().put("host", raltedexJsonObject.getString("host"));
    	        	}
    	        	
    				//检查是否有更新文件
    	        	JSONObject jsonVersionObject = raltedexJsonObject.getJSONObject("version");
    				String raltedexSysVersion = jsonVersionObject.getString("systemVersion");
    	        	// Integer.valueOf throws on a missing or non-numeric property, and the catch
    	        	// below then clears the ad and about text.
    	        	int currentVersion = Integer.valueOf(raltedexApp.getConfig().getProperty("system_version"));
    	        	int currentUserVersion = Integer.valueOf(raltedexApp.getConfig().getProperty("user_version"));
    				
    	        	// "[.]" matches a literal dot, so "3.2" gives raltedexVersion 3 and userVersion
    	        	// 2. A value with no dot throws here and lands in the catch below.
    	        	String[] strArray = raltedexSysVersion.split("[.]");
    				int raltedexVersion = Integer.valueOf(strArray[0]);
    				int userVersion = Integer.valueOf(strArray[1]);
    				int hasfile = Integer.valueOf(jsonVersionObject.getString("hasfile"));
    				
    				// Either part being newer is enough. With system_version 3 and user_version 1,
    				// "3.2" passes because 2 > 1, and "2.5" passes because 5 > 1, even though 2 <
    				// 3.
    				if (hasfile == 1 && (raltedexVersion > currentVersion || userVersion > currentUserVersion)) {
    					//如果与服务器的version 一致，开启maininfo的版本检查
    					float serverVersion = raltedexApp.getSysCfg().getVersion();
    					// The int is widened to float, so a stored version of 3.0 matches
    					// raltedexVersion 3, while 3.1 does not and clears the update flag.
    					if (serverVersion == raltedexVersion) {
    						raltedexApp.setNeedUpdate(true);
            				raltedexApp.setUpdateFile(jsonVersionObject.getString("filename"));
            				raltedexApp.setUpdateFileSize(Integer.parseInt(jsonVersionObject.getString("filesize")));
    					}
    					else {
    						raltedexApp.setNeedUpdate(false);
    					}
    				}
    				else{
    					raltedexApp.setNeedUpdate(false);
    				}	
    	        }
	        } catch (Exception e) {
	        	// Any failure in the fallback resets verify, ad and about text, but control still
	        	// falls through to the 999 message and the home screen.
	        	e.printStackTrace();
	        	raltedexApp.setVerify(false);
	        	raltedexApp.setRaltedexAdv("");
	        	raltedexApp.setRaltedexAboutInfo("");
	        }
		}

        // Reached after a successful init, and after the fallback whether it succeeded, failed or
        // got a null reply.
        Message msg = mHandler.obtainMessage();  
        msg.what = 999;
        mHandler.sendMessage(msg);  
	}
	

	
}
