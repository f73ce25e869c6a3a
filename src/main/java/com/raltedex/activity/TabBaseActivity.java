/*
 * Base class for screens with a five-tab bottom bar and a cart-count badge. A subclass sets
 * tab_btn_index, then calls initToolBar after setContentView. initToolBar resets every tab to its
 * normal look, highlights the chosen one, and makes this class the click handler. A tab click
 * resets all tabs and highlights the clicked one. It then opens that tab's activity with
 * FLAG_ACTIVITY_REORDER_TO_FRONT and asks MyActivityManager to remove every other activity. The
 * badge is redrawn from the cart count on each start and restart.
 */
package com.raltedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.MyActivityManager;

public class TabBaseActivity extends BaseActivity  implements View.OnClickListener{
	/**
	 * Home is highlighted unless a subclass overwrites this before initToolBar.
	 */
	protected int tab_btn_index = R.id.index;


	private Button classify;
	private Button search;
	private Button index;
	private Button shopcar;
	private Button more;
	
	private TextView shopcar_num;
	
	private LinearLayout layout_index;
	private LinearLayout layout_classify;
	private LinearLayout layout_search;
	private LinearLayout layout_shopcar;
	private LinearLayout layout_more;

	
	
	
	/**
	 * Must run after setContentView because every view is looked up here. An id matching none of
	 * the five tabs leaves all of them in the normal style.
	 */
	protected void initToolBar() {
		
		shopcar_num = (TextView)findViewById(R.id.shopcar_num);
		layout_index = (LinearLayout) findViewById(R.id.layout_index);
		layout_classify = (LinearLayout) findViewById(R.id.layout_classify);
		layout_search = (LinearLayout) findViewById(R.id.layout_search);
		layout_shopcar = (LinearLayout) findViewById(R.id.layout_shopcar);
		layout_more = (LinearLayout) findViewById(R.id.layout_more);
		
		layout_index.setBackgroundResource(R.drawable.home_index_class_normal);
		layout_classify.setBackgroundResource(R.drawable.home_menu_class_normal);
		layout_search.setBackgroundResource(R.drawable.home_menu_search_normal);
		layout_shopcar.setBackgroundResource(R.drawable.home_menu_shopping_normal);
		layout_more.setBackgroundResource(R.drawable.home_menu_more_normal);
		
		classify = (Button)findViewById(R.id.classify);
		search = (Button)findViewById(R.id.search);
		index = (Button)findViewById(R.id.index);			
		shopcar = (Button)findViewById(R.id.shopcar);
		more = (Button)findViewById(R.id.more);
		
		classify.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		search.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		index.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		shopcar.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		more.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		
		classify.setOnClickListener(this);
        search.setOnClickListener(this);
        index.setOnClickListener(this);
        shopcar.setOnClickListener(this);
        more.setOnClickListener(this);
        // The badge shares this handler and, like the cart button, opens the cart.
        shopcar_num.setOnClickListener(this);

		if(tab_btn_index==R.id.index){	
			layout_index.setBackgroundResource(R.drawable.home_index_class_selected);
			index.setTextColor(getResources().getColor(R.color.tab_font_selected));
		}else if(tab_btn_index==R.id.classify){
			layout_classify.setBackgroundResource(R.drawable.home_menu_class_selected);
			classify.setTextColor(getResources().getColor(R.color.tab_font_selected));
		}else if(tab_btn_index==R.id.search){
			layout_search.setBackgroundResource(R.drawable.home_menu_search_selected);
			search.setTextColor(getResources().getColor(R.color.tab_font_selected));
		}else if(tab_btn_index==R.id.shopcar){
			layout_shopcar.setBackgroundResource(R.drawable.home_menu_shopping_selected);
			shopcar.setTextColor(getResources().getColor(R.color.tab_font_selected));
		}else if(tab_btn_index==R.id.more){
			layout_more.setBackgroundResource(R.drawable.home_menu_more_selected);
			more.setTextColor(getResources().getColor(R.color.tab_font_selected));
		}
				
	}
	
	/**
	 * Draws num in white, size 12 bold text, with its baseline at y 18 and its left edge at textX,
	 * on a 20×20 ARGB_8888 bitmap. The number_bg image is drawn unscaled at 0,0, so any part
	 * beyond 20 pixels is clipped. For example, num 7 with textX 6 puts "7" six pixels from the
	 * left.
	 */
	protected Bitmap drawShopCarNum(int num, int textX){
	    Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.number_bg)).getBitmap();    
	    Bitmap.Config config = Bitmap.Config.ARGB_8888;  
	    Bitmap output = Bitmap.createBitmap(20, 20, config);   
	    Canvas canvas = new Canvas(output);    
	    canvas.drawBitmap(bitmap, 0, 0, null);   
	    Paint paint = new Paint();    
	    paint.setAntiAlias(true);  
	    paint.setFakeBoldText(true);
	    
	    paint.setTextSize(12);
	    
	    paint.setARGB(255, 255, 255, 255);
	    
	    canvas.drawText(String.valueOf(num), textX, 18, paint);
	    
	    return output;
	}

	/**
	 * Clears every highlight first, so only the branch that runs sets one.
	 */
	public void onClick(View view) {
		
		int viewId = view.getId();	
		Intent itemintent = new Intent();
		
		classify.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		search.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		index.setTextColor(getResources().getColor(R.color.tab_font_unselected));	
		shopcar.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		more.setTextColor(getResources().getColor(R.color.tab_font_unselected));
		
		layout_index.setBackgroundResource(R.drawable.home_index_class_normal);
		layout_classify.setBackgroundResource(R.drawable.home_menu_class_normal);
		layout_search.setBackgroundResource(R.drawable.home_menu_search_normal);
		layout_shopcar.setBackgroundResource(R.drawable.home_menu_shopping_normal);
		layout_more.setBackgroundResource(R.drawable.home_menu_more_normal);
		
		if(viewId == R.id.index){	
			raltedexApp.getSysCfg().setNewcatalog_id(0);
			// Takes the simple class name, so "com.raltedex.activity.HomeActivity" gives
			// "HomeActivity".
			String[] cnames = this.getClass().getName().split("[.]");
			String cur_cname = cnames[cnames.length - 1];
			// Navigation is skipped only when already on HomeActivity with a non-zero current
			// catalog id. In that case no tab is left highlighted, because all were reset above.
			if(!"HomeActivity".equals(cur_cname) || raltedexApp.getCurCatalogId() == 0){
				// Brings an existing instance forward instead of stacking a new one.
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				layout_index.setBackgroundResource(R.drawable.home_index_class_selected);
				index.setTextColor(getResources().getColor(R.color.tab_font_selected));
				itemintent.setClass(this, HomeActivity.class);
				startActivity(itemintent);
				// Runs after startActivity, so the target screen is already requested when the
				// others are removed.
				MyActivityManager.getActivityManager().removeAllActivityExceptOne(HomeActivity.class);	
			}		
		}
		else if(viewId == R.id.classify){
			
			layout_classify.setBackgroundResource(R.drawable.home_menu_class_selected);
			classify.setTextColor(getResources().getColor(R.color.tab_font_selected));
		

			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			
			itemintent.setClass(this, GoodsListActivity.class);
		
			startActivity(itemintent);
			
			MyActivityManager.getActivityManager().removeAllActivityExceptOne(GoodsListActivity.class);
			
		}
		else if(viewId == R.id.search){
			
			layout_search.setBackgroundResource(R.drawable.home_menu_search_selected);
			search.setTextColor(getResources().getColor(R.color.tab_font_selected));
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			itemintent.setClass(this, SearchActivity.class);
			
		
			startActivity(itemintent);		
			
			MyActivityManager.getActivityManager().removeAllActivityExceptOne(SearchActivity.class);
		}
		else if(viewId == R.id.shopcar || viewId == R.id.shopcar_num){
									
			layout_shopcar.setBackgroundResource(R.drawable.home_menu_shopping_selected);
			shopcar.setTextColor(getResources().getColor(R.color.tab_font_selected));		    
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			itemintent.setClass(this, ShopCartActivity.class);
						
			startActivity(itemintent);
			
			MyActivityManager.getActivityManager().removeAllActivityExceptOne(ShopCartActivity.class);
			
		}
		else if(viewId == R.id.more){
		
			layout_more.setBackgroundResource(R.drawable.home_menu_more_selected);
			more.setTextColor(getResources().getColor(R.color.tab_font_selected));
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			
			itemintent.setClass(TabBaseActivity.this, MoreActivity.class);
			startActivity(itemintent);

			MyActivityManager.getActivityManager().removeAllActivityExceptOne(MoreActivity.class);
		}
	
	}
	
	/**
	 * Zero hides the badge. Counts below 10 use text size 12, 10 to 99 use 10, and larger counts
	 * use 8, so 42 is shown at size 10. A negative count falls into the below-10 case and is
	 * shown.
	 */
	public void drawShopCarNum()
	{		
		int cartNum = raltedexApp.getCartList().getCartNum();
		if(cartNum == 0)
			shopcar_num.setVisibility(View.GONE);
		else
		{
			if(cartNum<10)
				shopcar_num.setTextSize(12);
			else if(cartNum<100)
				shopcar_num.setTextSize(10);
			else
				shopcar_num.setTextSize(8);
			
			shopcar_num.setText(String.valueOf(cartNum));
			shopcar_num.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Redraws the badge each time the screen becomes visible, since another screen may have
     * changed the cart.
     */
    @Override
	protected void onStart() {
		super.onStart();
		drawShopCarNum();

	}
	/**
	 * Re-running initToolBar restores this screen's highlight after a tab click changed it on the
	 * way out.
	 */
	protected void onRestart() {
		super.onRestart();   	
    	initToolBar();
		drawShopCarNum();

	}
    
    /**
     * Only delegates to the superclass.
     */
    protected void onPause()
    {
    	super.onPause();
    }
    /**
     * Only delegates to the superclass.
     */
    protected void onResume()
    {
    	super.onResume();
    }

	
}
