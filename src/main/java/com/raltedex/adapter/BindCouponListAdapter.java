/*
 * Shows a user's coupons as rows with a deal icon, title, serial number and either the use time or
 * the end time, and opens a detail dialog on tap. Icons come from AsyncImageLoader: a cached
 * drawable is shown at once. Otherwise a placeholder is set, and the callback later finds the row
 * by its tag in the ListView and swaps in the image. The dialog text is built as simple HTML with
 * line breaks and rendered through Html.fromHtml.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.entity.Coupon;
import com.raltedex.tuan.suizhoutg.R;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.AsyncImageLoader.ImageCallback;

import java.util.List;

public class BindCouponListAdapter extends ArrayAdapter<Coupon> {
	private Activity activity;
	private ListView list;
	private AsyncImageLoader asyncImageLoader;

	public BindCouponListAdapter(Activity activity, List<Coupon> couponList,
			ListView list) {
		super(activity, 0, couponList);
		this.activity = activity;
		this.list = list;
		asyncImageLoader = new AsyncImageLoader(this.activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.coupon_item, null);
		}

		Coupon coupon = getItem(position);
		
		ImageView imageView = (ImageView)  rowView.findViewById(R.id.coupon_image);
		String imageUrl = coupon.getDealIcon();
		// The tag is based on position, e.g. row 3 gets coupon_image3, so a callback for a row
		// since rebound to another position finds no matching view and changes nothing.
		String imageWithTAG = "coupon_image" + String.valueOf(position);
		imageView.setTag(imageWithTAG);
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageWithTAG, imageUrl, new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageWithTAG) {
				// Looks the view up again instead of using imageView, since the row may have been
				// reused by the time the image arrives.
				ImageView imageViewByTAG = (ImageView) list.findViewWithTag(imageWithTAG);
				if (imageViewByTAG != null && imageDrawable != null) {
					imageViewByTAG.setImageDrawable(imageDrawable);
				}
			}
		});
		// A null return means nothing is cached yet; the placeholder stays until the callback
		// runs.
		if (cacheImage == null) {
			imageView.setImageResource(R.drawable.nopic);
		} else {
			imageView.setImageDrawable(cacheImage);
		}
		

		TextView couponTitle = (TextView) rowView.findViewById(R.id.coupon_title);
		couponTitle.setText(coupon.getDealName());
		TextView tagRow = (TextView) rowView.findViewById(R.id.coupon_msgbytag);
		TextView coupon_sn = (TextView) rowView.findViewById(R.id.coupon_sn);
		coupon_sn.setText("序列号:"+coupon.getCouponSn());
		// An empty use time is taken to mean the coupon has not been used; getUseTime must not
		// return null here.
		if(!coupon.getUseTime().equals("")){
			tagRow.setText("使用时间:"+coupon.getUseTime());
		}else{
			if(coupon.getLessTime() <= 0){
				tagRow.setText("过期时间:"+coupon.getEndTime());
			}else{
				tagRow.setText("过期时间:"+coupon.getEndTime());
			}
		}
		// The whole row is the click target and carries its coupon for the listener.
		rowView.setTag(coupon);
		rowView.setOnClickListener(listener);
		return rowView;
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Coupon coupon = (Coupon) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("团购券详情");
			String message = "序号："+coupon.getCouponSn()+"<br />密码："+coupon.getCouponPw();
			// In the dialog, an expired coupon (getLessTime at or below zero) and a still-valid
			// one get different labels for the end time.
			if(!coupon.getUseTime().equals("")){
				message += "<br />使用时间："+coupon.getUseTime();
			}else{
				if(coupon.getLessTime() <= 0){
					message += "<br />过期时间："+coupon.getEndTime();
				}else{
					message += "<br />有效期至："+coupon.getEndTime();
				}
			}
			message += "<br />商户："+coupon.getSpName();
			message += "<br />电话："+coupon.getSpTel();
			message += "<br />地址："+coupon.getSpAddress();
			builder.setMessage(Html.fromHtml(message));
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The positive button only dismisses; the dialog holds no state and is rebuilt on
			// every tap.
			Dialog dialog = builder.create();
			dialog.show();
		}
	};

}
