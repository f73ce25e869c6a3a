/*
 * Shows the goods lines of an order as rows with an image, name, quantity, unit, attributes, unit
 * price and total. getView recycles or inflates a row and requests the image from AsyncImageLoader
 * under a tag built from the goods id and position. The callback looks that tag up inside the
 * given goods_item_list container, so an image lands only on a view still carrying it there.
 * Tapping the image or any text field opens the goods detail screen for that line.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.entity.OrderGoods;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;

import java.util.List;

public class BindOrderGoodsListAdapter extends BaseAdapter{
	private Activity activity;
	private LayoutInflater mInflater;
	private List<OrderGoods> orderGoodsList;
	/**
	 * Container searched by tag when a delayed image arrives.
	 */
	private LinearLayout goods_item_list;
	private AsyncImageLoader asyncImageLoader;
	
	public BindOrderGoodsListAdapter(Activity activity,List<OrderGoods> orderGoodsList,LinearLayout goods_item_list) {
		asyncImageLoader = new AsyncImageLoader(activity);
		this.goods_item_list = goods_item_list;
		this.activity = activity;
		this.orderGoodsList = orderGoodsList;
		mInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount(){
		return orderGoodsList.size();
	}

	@Override
	public OrderGoods getItem(int position) {
		return orderGoodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
        	rowView = mInflater.inflate(R.layout.my_order_product_item, null);
        }
        
		OrderGoods orderGoods = getItem(position);	
		final String goods_id = orderGoods.getGoods_id();
		String imageUrl = orderGoods.getImage();
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.goods_item_img);
		// For goods id "17" at position 2 the tag is "goods_item_img_17_2", unique per line even
		// if a goods id repeats.
		String imageWithTag = "goods_item_img_"+goods_id+"_"+String.valueOf(position);	
		imageView.setTag(imageWithTag);
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageWithTag, imageUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageWithTag) {
				// Returns null when the view has been recycled or is not inside goods_item_list,
				// and then the image is skipped.
				ImageView imageViewByTAG = (ImageView) goods_item_list.findViewWithTag(imageWithTag);
				if (imageViewByTAG != null && imageDrawable!=null) {
					imageViewByTAG.setImageDrawable(imageDrawable);
				}
			}
		});
		
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.nopic);
		}else{
			imageView.setImageDrawable(cachedImage);
		}

		// The image uses its own listener capturing goods_id; the text fields below share one
		// listener that reads the OrderGoods from the view's tag.
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetailInfo(goods_id);
			}
		});
		
		TextView goods_item_title = (TextView) rowView.findViewById(R.id.goods_item_title);
		goods_item_title.setText(orderGoods.getName());
		// Each text view carries the line item so the shared listener can find the goods id.
		goods_item_title.setTag(orderGoods);
		goods_item_title.setOnClickListener(listener);
		
		TextView goods_item_num = (TextView) rowView.findViewById(R.id.goods_item_num);
		goods_item_num.setText(String.valueOf(orderGoods.getNum()));
		goods_item_num.setTag(orderGoods);
		goods_item_num.setOnClickListener(listener);
		
		TextView goods_item_num_unit = (TextView) rowView.findViewById(R.id.goods_item_num_unit);
		goods_item_num_unit.setText(orderGoods.getNum_unit());
		goods_item_num_unit.setTag(orderGoods);
		goods_item_num_unit.setOnClickListener(listener);
		
		TextView goods_item_attr = (TextView) rowView.findViewById(R.id.goods_item_attr);
		goods_item_attr.setText(orderGoods.getAttr_content());
		goods_item_attr.setTag(orderGoods);
		goods_item_attr.setOnClickListener(listener);
		
		TextView goods_item_price = (TextView) rowView.findViewById(R.id.goods_item_price);
		goods_item_price.setText(orderGoods.getPrice_format());
		goods_item_price.setTag(orderGoods);
		goods_item_price.setOnClickListener(listener);
		
		TextView goods_item_total = (TextView) rowView.findViewById(R.id.goods_item_total);
		goods_item_total.setText(orderGoods.getTotal_money_format());
		goods_item_total.setTag(orderGoods);
		goods_item_total.setOnClickListener(listener);
		
		return rowView;
	}
	/**
	 * Shared by every text field of every row, so it depends entirely on the view's tag.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OrderGoods orderGoods = (OrderGoods)v.getTag();
			showDetailInfo(orderGoods.getGoods_id());
		}
	};
	/**
	 * Opens GoodsDetailActivity with the goods id as the "goods_id" extra.
	 */
	public void showDetailInfo(String goods_id) {
		Intent itemintent = new Intent();
		itemintent.putExtra("goods_id", goods_id);
		itemintent.setClass(activity, GoodsDetailActivity.class);
		activity.startActivity(itemintent);
	}
}
