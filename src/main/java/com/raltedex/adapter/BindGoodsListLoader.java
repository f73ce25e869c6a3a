/*
 * Builds one row per goods item directly inside a LinearLayout and then loads the row images on a
 * background thread. The constructor clears the container and sizes the imageViews and drawables
 * arrays to the list, so call bind() once after construction. bind() inflates each row, shows a
 * placeholder, stores the image URL in the ImageView tag and wires the row to the detail screen.
 * The worker thread fills drawables by row index and posts that index to a Handler, which applies
 * the image on the thread that created it. An attribute-picker click listener and a cart-adding
 * helper sit alongside, both working on FHashMap attribute maps.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.activity.BaseActivity;
import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.activity.TabBaseActivity;
import com.raltedex.entity.CartGoods;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.Goods;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.ImageCache;

import java.util.List;

public class BindGoodsListLoader
{
	/**
	 * Held as BaseActivity for inflation and starting screens; addCartGoods casts it further to
	 * TabBaseActivity.
	 */
	private BaseActivity activity;
	private LinearLayout rowContainer;
	private List<Goods> goodslist=null;
	
	private Handler handler;
	/**
	 * Parallel to drawables: slot i of each belongs to row i, which is how the handler pairs a
	 * loaded image with its view.
	 */
	private ImageView[] imageViews;
	private Drawable[] drawables;
	
	private Dialog dialogSelector;
	/**
	 * Selector layout inflated on each attribute click; the confirm listener reads the checked
	 * radio button back from it, so a later click replaces it.
	 */
	private View view;
	private View selectView;
	
	/**
	 * The activity passed in must be a BaseActivity or the cast throws. The arrays are sized here,
	 * so the list must keep its size until images finish loading.
	 */
	public BindGoodsListLoader(Activity activity,List<Goods> goodslist,LinearLayout rowContainer ){
		this.goodslist = goodslist;
		this.rowContainer = rowContainer;
		// Clears earlier rows so the container holds only rows for this list.
		this.rowContainer.removeAllViews();
		this.activity = (BaseActivity) activity;
		this.imageViews = new ImageView[goodslist.size()];
		this.drawables = new Drawable[goodslist.size()];
	}
	public void bind() {
        for (int position = 0; position < goodslist.size(); position++) {
			View rowView = activity.getLayoutInflater().inflate(R.layout.good_item_view, null);
			
			final Goods goods = goodslist.get(position);
			// Captured as final so each row's click listener opens its own goods item.
			final String goods_id = goods.getGoods_id();
			String imageUrl = goods.getImage();			
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.smallpic);
			// The tag carries the URL to the worker thread, which reads it back with getTag().
			imageView.setTag(imageUrl);
			imageView.setImageResource(R.drawable.nopic);

			// Filled for every position before asyncImageLoad starts, so the worker never reads an
			// empty slot.
			imageViews[position] = imageView;
			
			TextView title = (TextView) rowView.findViewById(R.id.title);
			title.setText(goods.getTitle());
			
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDetailInfo(goods_id);
				}
			});
			
			TextView price = (TextView) rowView.findViewById(R.id.price);
			price.setText(goods.getCur_price_format());
			
			TextView value = (TextView) rowView.findViewById(R.id.value);
			value.setText(goods.getOri_price_format());
			this.rowContainer.addView(rowView);
			
		}
        // Called after the loop because the worker walks the whole imageViews array.
        asyncImageLoad();
	}
	 // Loads the row images one by one on a worker thread and hands each to the UI thread
	 private void asyncImageLoad()
	 {
        // A Handler built without a Looper binds to the calling thread, so bind() must run on the
        // UI thread for views to be touched safely here.
        handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // The index travels as a string in the Bundle and is parsed back, e.g. "3" becomes
                // row 3.
                int idx = Integer.parseInt(msg.getData().get("idx").toString());
                // A failed load leaves drawables[idx] null, so that row keeps the nopic
                // placeholder.
                if(drawables[idx]!=null){
                	imageViews[idx].setImageDrawable(drawables[idx]);
                }
            }
        };
        new Thread(new Runnable()
        {
            public void run()
            {
                // Images load one after another, so a slow URL delays every later row.
                for( int i = 0 ; i < imageViews.length; i++){
                	String url = imageViews[i].getTag().toString();
                    drawables[i] = new ImageCache(activity).loadDrawable(url);
                    
                    Bundle bd = new Bundle();
                    bd.putString("idx", String.valueOf(i));
                    Message msg = new Message();
                    msg.setData(bd);
                    // One message per row, sent even when the drawable is null; the handler
                    // filters those.
                    handler.sendMessage(msg);
                }
            }
        }).start();
	}
	/**
	 * Expects the clicked view's tag to be an FHashMap with "attr_list", "current_attr" and
	 * "attr_name". It fills a radio group with one button per attribute and shows it in a dialog.
	 */
	private View.OnClickListener attrListener = new View.OnClickListener() {
		// Remembers the clicked button so the confirm listener can update it once the dialog
		// closes.
		private View btnView;
		public void onClick(final View v) {
			btnView = v;
			final List<FHashMap> attr_list = (List<FHashMap>) ((FHashMap)v.getTag()).get("attr_list");
			view= View.inflate(activity, R.layout.attr_selector, null);
			for(int i =0 ;i<attr_list.size();i++){
	    		RadioButton rBtn = new RadioButton(activity);
	    		if(attr_list.get(i).get("attr_price").toString().equals("0")){
	    			rBtn.setText(attr_list.get(i).get("attr_name").toString());
	    		}else{
	    			rBtn.setText(attr_list.get(i).get("attr_name").toString());
	    		}
	    		rBtn.setTag(attr_list.get(i));
	    		// The radio id is the numeric attr_id, so getCheckedRadioButtonId maps straight
	    		// back to an attribute; a non-numeric attr_id throws NumberFormatException.
	    		rBtn.setId(Integer.parseInt(attr_list.get(i).get("attr_id").toString()));
	    		// Pre-checks the button whose attr_id matches the currently chosen attribute.
	    		boolean is_checked = ((FHashMap)(((FHashMap)btnView.getTag()).get("current_attr"))).get("attr_id").toString().equals(attr_list.get(i).get("attr_id").toString());
	    		rBtn.setChecked(is_checked);
	    		((RadioGroup)view.findViewById(R.id.attr_selector)).addView(rBtn);
			}
			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int checked_id = ((RadioGroup)view.findViewById(R.id.attr_selector)).getCheckedRadioButtonId();
					// With nothing checked, a toast asks the user to choose and the tag is left
					// unchanged.
					if (checked_id == View.NO_ID) {
						Toast.makeText(activity, "请先选择"+((FHashMap)(btnView.getTag())).get("attr_name").toString(), Toast.LENGTH_SHORT).show();
						return;
					}
					FHashMap bind_attr_data = ((FHashMap)btnView.getTag());
					// The checked button's tag is the attribute map set when the buttons were
					// built.
					FHashMap attr = (FHashMap)((RadioGroup)view.findViewById(R.id.attr_selector)).findViewById(checked_id).getTag();
					// Updates the button's tag map in place and relabels the button with the
					// chosen attribute name.
					bind_attr_data.put("current_attr", attr);
					btnView.setTag(bind_attr_data);
					((Button)btnView).setText(attr.get("attr_name").toString());
					dialog.dismiss();
				}
			};
			(new RaltedexMessage(activity)).showView("请选择"+((FHashMap)v.getTag()).get("attr_name").toString(), view, confirmListener, null);
		}
	};

	/**
	 * Builds a cart line with quantity 1 and appends it to the app-wide cart list. attr_1 and
	 * attr_2 are read only when their has_attr flag is 1, so either may be null otherwise.
	 */
	private void addCartGoods(Goods goods,FHashMap attr_1,FHashMap attr_2){
		CartGoods cartGoods = new CartGoods();								
		cartGoods.setGoods_id(goods.getGoods_id());
		cartGoods.setGoods(goods);
		if(goods.getHas_attr() == 1){
			if(goods.getGoodsAttr().getHas_attr_1() == 1){
				cartGoods.setAttr_id_a(attr_1.get("attr_id").toString());
				cartGoods.setAttr_value_a(attr_1.get("attr_name").toString());
				cartGoods.setAttr_id_1(goods.getGoodsAttr().getAttr_id_1());
			}
			if(goods.getGoodsAttr().getHas_attr_2() == 1){
				cartGoods.setAttr_id_b(attr_2.get("attr_id").toString());
				cartGoods.setAttr_value_b(attr_2.get("attr_name").toString());
				cartGoods.setAttr_id_2(goods.getGoodsAttr().getAttr_id_2());
			}
		}
		float price;
		int limit_num;
		// With attributes, price and purchase limit come from the chosen attribute pair; an unset
		// side passes a null id. Without attributes, the goods' own price and limit are used.
		if(goods.getHas_attr() == 1){
			price = goods.getGoodsAttr().attr_price(cartGoods.getAttr_id_a(), cartGoods.getAttr_id_b());
			limit_num = goods.getGoodsAttr().attr_limit_num(cartGoods.getAttr_id_a(), cartGoods.getAttr_id_b());
		}else{
			price=goods.getCur_price();
			limit_num=goods.getLimit_num();
		}
		cartGoods.setPrice(price);
		cartGoods.setNum(1);
		cartGoods.setLimit_num(limit_num);
		// Requires the host activity to be a TabBaseActivity or the cast throws.
		TabBaseActivity tba = (TabBaseActivity)activity;		
		tba.raltedexApp.getCartList().add(cartGoods);
		// Redraws the cart count after the item is added.
		tba.drawShopCarNum();
	}
	/**
	 * Opens GoodsDetailActivity with the goods id as the "goods_id" string extra.
	 */
	public void showDetailInfo(String goods_id) {
		Intent itemintent = new Intent();
		itemintent.putExtra("goods_id", goods_id);
		itemintent.setClass(activity, GoodsDetailActivity.class);
		activity.startActivity(itemintent);
	}
}
