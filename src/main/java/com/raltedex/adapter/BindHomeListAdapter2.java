/*
 * Binds home-screen entries to rows of a pull-to-refresh list and sends taps to different screens
 * by entry type. Each getView recycles or inflates a row and requests its image from
 * AsyncImageLoader under a position-based tag. When an image arrives later, the callback finds the
 * view by that tag in the list, so a row reused for another position is left alone. The row is
 * tagged with its HomeMessage so one shared click listener can read the entry back and pick the
 * target screen from its type.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltedex.activity.RaltedexApplication;
import com.raltedex.activity.GoodsDetailActivity;
import com.raltedex.activity.GoodsListActivity;
import com.raltedex.activity.HomeHeadURLActivity;
import com.raltedex.activity.ListNewsActivity;
import com.raltedex.activity.NewsShowActivity;
import com.raltedex.activity.SearchActivity;
import com.raltedex.entity.HomeMessage;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.PullToRefreshListView;

import java.util.List;

public class BindHomeListAdapter2 extends ArrayAdapter<HomeMessage>{
	
	/**
	 * Used only to find image views by tag when an asynchronous load finishes.
	 */
	private PullToRefreshListView list;
	private Activity activity;
	private AsyncImageLoader asyncImageLoader;
	public RaltedexApplication raltedexApp;	//应用信息
	/**
	 * Reassigned on every getView call, so these hold only the most recently bound row's badge
	 * views.
	 */
	private ImageView is_hot;
	private ImageView is_new;
	
	public BindHomeListAdapter2(Activity activity, List<HomeMessage> homemessage,PullToRefreshListView list) {
		
		super(activity, 0, homemessage);
		
		this.activity = activity;
		this.list = list;
		asyncImageLoader = new AsyncImageLoader(activity);
		raltedexApp = (RaltedexApplication)activity.getApplication();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        if (rowView == null) {
        	rowView = activity.getLayoutInflater().inflate(R.layout.home_item, null);
        }
        
        HomeMessage homemessage = getItem(position);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_img);
        String imageUrl = homemessage.getImg();
		// The tag depends on position only, e.g. position 4 gives "home_image4".
		String imageWithTag = "home_image" + String.valueOf(position);
		imageView.setTag(imageWithTag);
		// Returns an already cached drawable or null; when null, the callback fires once the
		// download completes.
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageWithTag, imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageWithTag) {
				// A row recycled to another position has a different tag, so this lookup returns
				// null and the stale image is dropped.
				ImageView imageViewByTAG = (ImageView) list.findViewWithTag(imageWithTag);
				if (imageViewByTAG != null && imageDrawable!=null) {
					imageViewByTAG.setImageDrawable(imageDrawable);
				}
			}
		});
		// A null result means the image is loading: the row shows nopic until the callback sets it.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.nopic);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
        
		TextView home_list_text = (TextView) rowView.findViewById(R.id.home_list_text);
		home_list_text.setText(homemessage.getName());
		
		is_hot = (ImageView) rowView.findViewById(R.id.is_hot);
		
		is_new = (ImageView) rowView.findViewById(R.id.is_new);
		// When an entry is both hot and new, only the hot badge is shown.
		if(homemessage.getIs_hot() == 1 && homemessage.getIs_new() == 1){
			is_hot.setVisibility(View.VISIBLE);
			is_new.setVisibility(View.GONE);
		}else{
			if(homemessage.getIs_hot() == 1){
				is_hot.setVisibility(View.VISIBLE);
			}else{
				is_hot.setVisibility(View.GONE);
			}
			if(homemessage.getIs_new() == 1){
				is_new.setVisibility(View.VISIBLE);
			}else{
				is_new.setVisibility(View.GONE);
			}
		}
		// Tags the row with its entry so the shared listener can recover it without a position.
		rowView.setTag(homemessage);
		rowView.setOnClickListener(listener);
		return rowView;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HomeMessage homeMessage = (HomeMessage) v.getTag();
			Intent itemintent = new Intent();
			// Added for every type, including types that start no screen.
			itemintent.putExtra("home_id", homeMessage.getId());
			// 2 opens a URL page, 5 search, 9 and 10 both a category goods list, 15 goods detail,
			// 19 a news page showing the app's about text, 21 the news list; any other type does
			// nothing.
			switch (homeMessage.getType()) {
			case 2:
				itemintent.setClass(activity, HomeHeadURLActivity.class);
				itemintent.putExtra("url", homeMessage.getUrl());
				activity.startActivity(itemintent);
				break;
			case 5:
				itemintent.setClass(activity, SearchActivity.class);
				activity.startActivity(itemintent);		
				break;
			case 9:
				itemintent.setClass(activity, GoodsListActivity.class);
				itemintent.putExtra("cate_id", homeMessage.getCate_id());
				itemintent.putExtra("cate_name", homeMessage.getCate_name());
				activity.startActivity(itemintent);
				break;
			case 10:
				itemintent.setClass(activity, GoodsListActivity.class);
				itemintent.putExtra("cate_id", homeMessage.getCate_id());
				itemintent.putExtra("cate_name", homeMessage.getCate_name());
				activity.startActivity(itemintent);
				break;				
			case 15:
				itemintent.setClass(activity, GoodsDetailActivity.class);
				// Converted to a String to match the String "goods_id" extra other screens send to
				// the detail activity.
				itemintent.putExtra("goods_id", String.valueOf(homeMessage.getData_id()));
				activity.startActivity(itemintent);
				break;
			case 19:
				itemintent.setClass(activity, NewsShowActivity.class);
				itemintent.putExtra("title", homeMessage.getName());
				itemintent.putExtra("content", raltedexApp.getAboutInfo());
				activity.startActivity(itemintent);
				break;
			case 21:
				itemintent.setClass(activity, ListNewsActivity.class);
				activity.startActivity(itemintent);
				break;
			default:
				break;
			}
		}
	};
}
