/*
 * Shows the shopping cart as rows that BindShopCartAdapter builds into a plain LinearLayout, lets
 * the user delete rows, and sends the whole cart to the server through PostCartTask. The pay
 * button's tag holds its mode. Tag "0" means the button sends the user to LoginActivity when the
 * user id is 0, or to OrderCartActivity otherwise. Tag "1", set when the server answers with
 * return 0, makes the same button post the cart again. onCreate and onRestart both rebuild the
 * rows and toggle the empty-cart views. Both also start a post when any item is flagged by
 * getChange_cart_request_server. The task's reply fills the footer and error panels, updates
 * prices by cart id and sets the button mode.
 */
package com.raltedex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.adapter.BindShopCartAdapter;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.JSONReader;

import java.util.List;

import org.json.JSONObject;

/**
 * Relies on TabBaseActivity for the toolbar, the cart badge and the shared raltedexApp state.
 */
public class ShopCartActivity extends TabBaseActivity{
	public static final String TAG = "ShopCart";
	private BindShopCartAdapter adapter;
	private LinearLayout list;
	private LinearLayout has_footer_setting;
	private TextView footer_view;
	private TextView shopcart_pay;
	private LinearLayout has_error_info;
	private TextView error_info;
	private ImageView cart_empty_pic;
	private TextView cart_empty;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopcart);
          
        // Must be set before initToolBar, which reads it to highlight the shopping tab.
        tab_btn_index = R.id.shopcar;     
        super.initToolBar();
        
        TextView  shopcart_back = (TextView)findViewById(R.id.shopcart_back);
        shopcart_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
       });
        
        shopcart_pay = (TextView)findViewById(R.id.shopcart_pay);   
        // Starts in login-or-checkout mode; only PostCartTask switches the tag to "1".
        shopcart_pay.setTag("0");
        if(raltedexApp.getUser_id() == 0)
        	shopcart_pay.setText("登录");
        else
        	shopcart_pay.setText("结算");
        shopcart_pay.setOnClickListener(new View.OnClickListener() {		     
			public void onClick(View v) {	
				// Refresh mode runs the same checks as checkout but posts the cart again instead
				// of opening another screen.
				if(v.getTag() != null && "1".equalsIgnoreCase(v.getTag().toString())){
					boolean canCheckout = true;
					// Each zero-quantity item shows its own toast, so two such items show two
					// toasts, and either one blocks the post.
					for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
						if(raltedexApp.getCartList().get(i).getNum() == 0){
							canCheckout = false;
							Toast.makeText(ShopCartActivity.this, "购买数据不能为零", Toast.LENGTH_SHORT).show();
						}
					}	
					// On an empty cart the loop above runs zero times, so this check is the only
					// thing that blocks the post.
					if(raltedexApp.getCartList().size() == 0){
						canCheckout = false;
						Toast.makeText(ShopCartActivity.this, "您的购物车中没有商品", Toast.LENGTH_SHORT).show();
					}
					if(canCheckout)
						new PostCartTask().execute();
					// Stops the click from falling through to the login or checkout navigation
					// below.
					return;
				}
				// A user id of 0 is treated as not logged in here and in every label choice in
				// this class.
				if(raltedexApp.getUser_id() == 0)
				{
					Intent itemintent = new Intent();
					itemintent.setClass(ShopCartActivity.this, LoginActivity.class);
					startActivity(itemintent);
				}
				else
				{
					boolean canCheckout = true;
					for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
						if(raltedexApp.getCartList().get(i).getNum() == 0){
							canCheckout = false;
							Toast.makeText(ShopCartActivity.this, "购买数据不能为零", Toast.LENGTH_SHORT).show();
						}
					}	
					if(raltedexApp.getCartList().size() == 0){
						canCheckout = false;
						Toast.makeText(ShopCartActivity.this, "您的购物车中没有商品", Toast.LENGTH_SHORT).show();
					}
					if(canCheckout)
					{					
						Intent itemintent = new Intent();
						itemintent.setClass(ShopCartActivity.this, OrderCartActivity.class);
						startActivity(itemintent);
					}
				}
			}
       });
        
        has_error_info = (LinearLayout)findViewById(R.id.has_error_info);
        has_error_info.setVisibility(View.GONE);
        error_info = (TextView)findViewById(R.id.error_info);
       
        cart_empty_pic = (ImageView)findViewById(R.id.cart_empty_pic);
        cart_empty = (TextView) findViewById(R.id.cart_empty);
        if(raltedexApp.getCartList().size() < 1)
        {
        	cart_empty_pic.setVisibility(View.VISIBLE);
        	cart_empty.setVisibility(View.VISIBLE);
        }
        else
        {
        	cart_empty_pic.setVisibility(View.GONE);
        	cart_empty.setVisibility(View.GONE);
        }
        
        list = (LinearLayout) findViewById(R.id.list);       

        has_footer_setting = (LinearLayout)findViewById(R.id.has_footer_setting);
        // The footer stays hidden until PostCartTask receives non-empty cartinfo text or a row is
        // deleted from a non-empty cart.
        has_footer_setting.setVisibility(View.GONE);
        footer_view = (TextView)findViewById(R.id.footer_view);
        footer_view.setVisibility(View.VISIBLE);
        
        // Rows are built once and added as children rather than through a ListView. Every later
        // change to the cart must therefore clear and rebuild the children, as the delete listener
        // and onRestart do.
        adapter = new BindShopCartAdapter(this, raltedexApp.getCartList(), list, onDelClickListener);
        list.removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
             // A null convertView makes the adapter inflate a fresh row each time, and index i
             // keeps the rows in cart order.
             View v = adapter.getView(i, null, null);
             list.addView(v, i);
        }
        // At most one post starts, however many items are flagged, because of the break.
        for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
			if(1 == raltedexApp.getCartList().get(i).getGoods().getChange_cart_request_server())
			{
				new PostCartTask().execute();
				break;
			}
        }
    }

    /**
     * The clicked view's tag holds the row index as text. Integer.parseInt yields an int, so the
     * item is removed by position. The lock matches the one PostCartTask holds while reading the
     * list, so a removal cannot interleave with that read.
     */
    private View.OnClickListener onDelClickListener = new View.OnClickListener() {
    	public void onClick(View v) { 		
			synchronized (raltedexApp.getCartList()) {
				raltedexApp.getCartList().remove(Integer.parseInt(v.getTag().toString()));
			}
			drawShopCarNum();
			adapter.notifyDataSetChanged();

			list.removeAllViewsInLayout();
	        for (int i = 0; i < adapter.getCount(); i++) {
	             View v1 = adapter.getView(i, null, null);
	             list.addView(v1, i);
	        }
			
	        // An empty cart also hides the footer and the error panel and resets the button label.
	        // The button's tag is left as it was.
	        if(raltedexApp.getCartList().size() < 1)
	        {
	        	cart_empty_pic.setVisibility(View.VISIBLE);
	        	cart_empty.setVisibility(View.VISIBLE);
	        	has_footer_setting.setVisibility(View.GONE);
	        	has_error_info.setVisibility(View.GONE);
	        	if(raltedexApp.getUser_id() == 0)
	        		shopcart_pay.setText("登录");
	        	else
	        		shopcart_pay.setText("结算");
	        }
	        else
	        {
	        	cart_empty_pic.setVisibility(View.GONE);
	        	cart_empty.setVisibility(View.GONE);
	        	has_footer_setting.setVisibility(View.VISIBLE);
	        }
		}
    };
    

    /**
     * Runs when returning from another screen, where the cart or the login state may have changed.
     * It resets the button to tag "0" and rebuilds every row. super.onRestart already re-inits the
     * toolbar and redraws the badge.
     */
    protected void onRestart() {
    	super.onRestart();
    	
    	shopcart_pay.setTag("0");
    	if(raltedexApp.getUser_id() == 0)
    		shopcart_pay.setText("登录");  
    	else
    		shopcart_pay.setText("结算");  
    	
        adapter.notifyDataSetChanged();

		list.removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
             View v = adapter.getView(i, null, null);
             list.addView(v, i);
        }		
        
        if(raltedexApp.getCartList().size() < 1)
        {
        	cart_empty_pic.setVisibility(View.VISIBLE);
        	cart_empty.setVisibility(View.VISIBLE);
        	has_footer_setting.setVisibility(View.GONE);
        }
        else
        {
        	cart_empty_pic.setVisibility(View.GONE);
        	cart_empty.setVisibility(View.GONE);
        	has_footer_setting.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
			if(1 == raltedexApp.getCartList().get(i).getGoods().getChange_cart_request_server())
			{
				new PostCartTask().execute();
				break;
			}
        }
    }
        
    /**
     * Posts the cart, then applies the server's messages, prices and return code to the views.
     */
    class PostCartTask extends AsyncTask<Void, Void, Integer> {
		private static final int STATE_ERROR = 0;
		private static final int STATE_FINISH = 1;

		/**
		 * Set in doInBackground and read in onPostExecute, which runs after it.
		 */
		JSONObject objResp = null;
		private List<FHashMap> cartinfolist;

		@Override
		protected void onPreExecute() {
			try {
				// Cancels the previous post so only this one applies its result. Any exception
				// from cancelling is ignored so the new task still proceeds.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {			
	            // The request carries act, the stored email and password, and cartdata. Cartdata
	            // is an object keyed "0", "1", … by list position, each value a JSON copy of one
	            // CartGoods.
	            JSONObject req = new JSONObject();
	            req.put("act", "postcart");
				req.put("email", raltedexApp.getUser_name());
				req.put("pwd", raltedexApp.getUser_pwd());
				JSONObject cartData = new JSONObject();
				// Held while serializing so the delete listener cannot remove items during the
				// loop.
				synchronized (raltedexApp.getCartList()) {
					for (int i = 0; i < raltedexApp.getCartList().size(); i++) {
						CartGoods cartGoods = raltedexApp.getCartList().get(i);
						JSONObject goods = new JSONObject();
						JSONReader.ObjectTojson(goods, cartGoods);
						cartData.put(String.valueOf(i), goods);
					}
				}
				req.put("cartdata", cartData);
				objResp = JSONReader.readJSON(getApplicationContext(),
						raltedexApp.getConfig().getProperty("server_url"), req.toString());
				// A null reply ends as STATE_ERROR, which shows the error toast.
				if (objResp == null) {
					return STATE_ERROR;
				}	
				// If the "cartinfo" array is missing, getJSONArray throws. The catch then turns
				// that into STATE_ERROR.
				cartinfolist = JSONReader.jsonToList(objResp.getJSONArray("cartinfo"));
				return STATE_FINISH;
			} catch (Exception e) {
				handleException(e);
				return STATE_ERROR;
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			try {
				int state = result.intValue();
				switch (state) {
				case STATE_ERROR:
					Toast.makeText(getApplicationContext(), "处理过程发生错误!", Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					String info = "";
					// Joins each entry's "info" with newlines. For example, entries "A" and "B"
					// give "A\nB", which is shown in the footer.
					for (int i = 0; i < cartinfolist.size(); i++) {
						FHashMap cartinfo = cartinfolist.get(i);		
						if("".equals(info))
							info = cartinfo.get("info").toString();
						else
							info = info+"\n"+cartinfo.get("info").toString();
					}
					footer_view.setText(info);
					if(!"".equalsIgnoreCase(info))
						has_footer_setting.setVisibility(View.VISIBLE);
					else 
						has_footer_setting.setVisibility(View.GONE);
					
					// The top-level "info" is rendered as HTML in the error panel. It is hidden
					// when absent or empty.
					if(objResp.has("info") && objResp.getString("info") != null && !"".equalsIgnoreCase(objResp.getString("info")))
					{
						has_error_info.setVisibility(View.VISIBLE);
						error_info.setText(Html.fromHtml(objResp.getString("info")));
					}
					else
						has_error_info.setVisibility(View.GONE);
					
					// Each returned cart_id updates the price of the first local item with the
					// same id. Ids with no local match are skipped.
					if(objResp.has("cartdata")){
						List<FHashMap> cartDataList = JSONReader.jsonToList(objResp.getJSONArray("cartdata"));
						for (int i = 0; i < cartDataList.size(); i++) {
							int cart_id = Integer.valueOf(cartDataList.get(i).get("cart_id").toString());
							for (int j = 0; j < raltedexApp.getCartList().size(); j++) {
								CartGoods cartGoods = raltedexApp.getCartList().get(j);
								if(cart_id == cartGoods.getCart_id())
								{
									cartGoods.setPrice(Float.valueOf(cartDataList.get(i).get("new_price").toString()));
									break;
								}
							}		
						}	
						drawShopCarNum();
					}
					// A return of 0 puts the button in refresh mode (tag "1"). Any other value
					// restores login-or-checkout mode.
					if(objResp.getInt("return") == 0)
					{
						shopcart_pay.setText("刷新");
						shopcart_pay.setTag("1");
					}
					else
					{
						shopcart_pay.setTag("0");
						if(raltedexApp.getUser_id() == 0)
			        		shopcart_pay.setText("登录");
			        	else
			        		shopcart_pay.setText("结算");
					}
					
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
		}
	}
}
