/*
 * Shows the signed-in user's delivery addresses in a list and reloads them from the server.
 * onCreate reads a preselected address id and a no_select_return flag from the starting intent,
 * binds an adapter over one shared list, and starts LoadAddrListTask with first set to "1"; coming
 * back from the add-address screen starts it again with "0". The task sends a "user_addr_list"
 * request with the stored credentials off the UI thread, then on the UI thread refills the list,
 * passes the id to the adapter as select_id and decides whether the add button shows. currentTask,
 * inherited from the base class, holds the running task so that starting a new one cancels the
 * previous one.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindAddressListAdapter;
import com.raltedex.entity.DeliveryAddr;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeliveryAddressActivity extends BaseActivity{
	public static final String TAG = "DeliveryAddressActivity";
	private ListView list;
	private List<DeliveryAddr> addrlist;
	private BindAddressListAdapter adapter;
	/**
	 * When true, the back button reads "返回" and the same flag is handed to the adapter.
	 */
	private boolean no_select_return;
	private TextView add_addr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.address);
		  String id="";
		TextView return_shopcar=(TextView)findViewById(R.id.return_shopcar);
		this.no_select_return = false;
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			id = startingIntent.getStringExtra("id");
			if (startingIntent.hasExtra("no_select_return")) {
				no_select_return = startingIntent.getBooleanExtra(
						"no_select_return", false);
			}
		}
		// getStringExtra gives null when the extra is absent, so id is normalised to "" before it
		// reaches the adapter and the task.
		if(id==null){
			id="";
		}
		if(no_select_return){
			return_shopcar.setText("返回");
		}
		return_shopcar.setOnClickListener(onClickListener);
		add_addr=(TextView)findViewById(R.id.add_addr);
		add_addr.setOnClickListener(onClickListener);
		// Hidden until a load succeeds; onPostExecute decides its final visibility.
		add_addr.setVisibility(View.GONE);
		list=(ListView)findViewById(R.id.addrlist);
		// The adapter keeps this same list instance, so every later load changes its contents in
		// place instead of replacing it.
		addrlist=new ArrayList<DeliveryAddr>();
		adapter=new BindAddressListAdapter(this,addrlist,list,id,no_select_return);
		list.setAdapter(adapter);
		// "1" marks the first load, the only one that may jump straight to the add-address screen
		// when the list is empty.
		new LoadAddrListTask().execute(new String[]{id,"1"});
	}
	
	private View.OnClickListener onClickListener= new View.OnClickListener(){	
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.return_shopcar) {
				DeliveryAddressActivity.this.finish();
			}
			else if (v.getId() == R.id.add_addr) {
				Intent itemintent = new Intent();
				itemintent.setClass(DeliveryAddressActivity.this, AddAddrActivity.class);
				startActivityForResult(itemintent,1);
			}
		}
	};
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String id;
		// Only result code 1 with data brings back an id to select; any other return, such as a
		// cancel, reloads with "" as the selection. "0" keeps an empty list from reopening the add
		// screen.
		if(resultCode==1&&data!=null){
			id=data.getStringExtra("id");
		}
		else{
			id="";
		}
		new LoadAddrListTask().execute(new String[]{id,"0"});
	}
	
	
	class LoadAddrListTask extends AsyncTask<String, Integer, Integer> {
		private Dialog dialog;
		private String id;
		private String first;
		private List<DeliveryAddr> items;
		private static final int STATE_FINISH = 1;
		private static final int STATE_ERROR = 0;
		
		protected void onPreExecute() {
			try{
				// If no task has run yet, currentTask is null, the call throws and the empty catch
				// ignores it.
				currentTask.cancel(true);
			}catch(Exception e){
				
			}
			currentTask = this;
			dialog = new RaltedexMessage(DeliveryAddressActivity.this).showLoading("正在加载地址列表,请稍后...");
		};

		protected Integer doInBackground(String... params) {
			this.id = params[0];
			this.first = params[1];
			JSONObject req = new JSONObject();
			try {
				req.put("act", "user_addr_list");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				JSONObject objResp=JSONReader.readJSON(
								getApplicationContext(),
								raltedexApp.getConfig().getProperty("server_url"),
								req.toString(), true);
				if (objResp == null)
					return STATE_ERROR;
				else {
					// A user_login_status of 0 is taken as signed out: the login screen is opened
					// and the load counts as an error.
					if (objResp.has("user_login_status")
							&& objResp.getInt("user_login_status") == 0) {
						Intent itemintent = new Intent();
						itemintent.setClass(DeliveryAddressActivity.this,LoginActivity.class);
						startActivity(itemintent);
						return STATE_ERROR;
					} else {
						// A missing or malformed "item" array throws, which the catch below turns
						// into STATE_ERROR.
						items = JSONReader.jsonToListDeliveryAddr(objResp.getJSONArray("item"));
						return STATE_FINISH;
					}
				}
			}  catch (Exception e) {
				handleException(e);
			}
			return STATE_ERROR;
		};

		protected void onPostExecute(Integer result) {
			try{ 
				  dialog.dismiss();
				switch (result) {
				case STATE_ERROR:
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), "处理过程发生错误!",
							Toast.LENGTH_LONG).show();
					break;

				case STATE_FINISH:
					// Replaced on the UI thread: the list must not change under the ListView.
					addrlist.clear();
					addrlist.addAll(items);
					adapter.select_id=id;
					adapter.notifyDataSetChanged();
					if(addrlist.size()==0){
						//首次加载且没有地址时直接进入新增地址
						if("1".equalsIgnoreCase(first)){
							Intent itemintent = new Intent();
							itemintent.setClass(DeliveryAddressActivity.this, AddAddrActivity.class);
							startActivityForResult(itemintent, 1);
						}
						
					}
					else{
						Toast.makeText(getApplicationContext(), "加载完成!",Toast.LENGTH_LONG).show();
					}
					// With only_one_delivery set to 1, one or more addresses hide the add button;
					// for example, 2 addresses give GONE, while 0 addresses still give VISIBLE so
					// the first address can be added.
					if(addrlist.size()>0&&raltedexApp.getSysCfg().getOnly_one_delivery()==1){
						add_addr.setVisibility(View.GONE);
					}
					else{
						add_addr.setVisibility(View.VISIBLE);
					}
					break;
				}
			}catch(Exception e){}
		}
	}

}
