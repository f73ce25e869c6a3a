/*
 * Fills a ListView with delivery addresses and sends taps either to the edit screen or back to the
 * caller as a selection. getView binds each DeliveryAddr to an addressitem row, tags both the edit
 * label and the row body with that address, and shows a tick only on the row whose id matches
 * select_id. The shared click listener then decides. With no_select_return set, or on the edit
 * label, it opens AddAddrActivity for a result; otherwise a tap on the row body returns the
 * address as JSON with result code ADDR_ID_RESULT and finishes the activity.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.AddAddrActivity;
import com.raltedex.entity.DeliveryAddr;
import com.raltedex.tuan.suizhoutg.R;

import java.util.List;

public class BindAddressListAdapter extends ArrayAdapter<DeliveryAddr> {
	private Activity activity;
	/**
	 * Id of the currently chosen address, compared ignoring case; it must not be null, since
	 * getView calls equalsIgnoreCase on it.
	 */
	public String select_id;
	protected static final int ADDR_ID_RESULT = 1;
	private boolean no_select_return;
	

	public BindAddressListAdapter(Activity activity,
			List<DeliveryAddr> addrList, ListView list,String id,boolean no_select_return) {
		super(activity, 0, addrList);
		this.activity = activity;
		select_id = id;
		this.no_select_return = no_select_return;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.addressitem, null);
		}
		DeliveryAddr addr = getItem(position);
		TextView name = (TextView) rowView.findViewById(R.id.name);
		name.setText(addr.getConsignee());

		TextView delivery = (TextView) rowView.findViewById(R.id.delivery);
		delivery.setText(addr.getDelivery());

		TextView delivery_detail = (TextView) rowView.findViewById(R.id.delivery_detail);
		delivery_detail.setText(addr.getDelivery_detail());

		TextView postcode = (TextView) rowView.findViewById(R.id.postcode);
		postcode.setText(addr.getPostcode());

		TextView phone = (TextView) rowView.findViewById(R.id.phone);
		phone.setText(addr.getPhone());
	
		TextView edit_add_title = (TextView) rowView.findViewById(R.id.edit_add_title);
		edit_add_title.setOnClickListener(listener);
		// The tags carry the row's address so the single listener knows which one was tapped;
		// recycled rows have their tags overwritten here.
		edit_add_title.setTag(addr);
		
		LinearLayout addr_layout = (LinearLayout) rowView.findViewById(R.id.addr_layout);
		addr_layout.setOnClickListener(listener);
		addr_layout.setTag(addr);
		
		ImageView addr_ok = (ImageView) rowView.findViewById(R.id.addr_ok);
		if(select_id.equalsIgnoreCase(addr.getId())){
			addr_ok.setVisibility(View.VISIBLE);
		}else{
			addr_ok.setVisibility(View.GONE);
		}
	
		return rowView;
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: with no_select_return false, tapping the row body returns the address,
			// while tapping the edit label opens the editor.
			if(no_select_return || v.getId() == R.id.edit_add_title){
				Intent itemintent = new Intent();
				 itemintent.setClass(activity, AddAddrActivity.class);
				itemintent.putExtra("DeliveryAddrJson", ((DeliveryAddr) v.getTag()).toString());
				// The editor's result comes back to the hosting activity's onActivityResult under
				// request code 1.
				activity.startActivityForResult(itemintent, 1);
			}else{
				if(v.getId() == R.id.addr_layout){
					Intent intent = new Intent();
					intent.putExtra("DeliveryAddrJson", ((DeliveryAddr) v.getTag()).toString());
					// Result code 1 equals Activity.RESULT_FIRST_USER, so the caller can tell it
					// apart from RESULT_OK and RESULT_CANCELED.
					activity.setResult(ADDR_ID_RESULT, intent);
					activity.finish();
				}
			}
		}
	};

}
