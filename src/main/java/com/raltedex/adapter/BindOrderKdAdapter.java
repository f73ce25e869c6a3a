/*
 * Lists order tracking entries, each an FHashMap, as rows with a time and a description. Rows are
 * recycled when possible, and each entry must contain "time" and "context" keys, since a missing
 * key makes toString() throw.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;

import java.util.List;

public class BindOrderKdAdapter  extends ArrayAdapter<FHashMap> {
	private Activity activity;
	
	public BindOrderKdAdapter(Activity activity,List<FHashMap> dataList)
	{
		super(activity,0,dataList);
		this.activity=activity;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        if (rowView == null) {
        	rowView = activity.getLayoutInflater().inflate(R.layout.my_order_kd_item, null);
        }
        
        // Taken from the list given to ArrayAdapter, in the same order.
        FHashMap data= this.getItem(position);
        
        TextView timeView=(TextView)rowView.findViewById(R.id.myorder_kd_time);
        timeView.setText(data.get("time").toString());
        

        TextView contextView=(TextView)rowView.findViewById(R.id.myorder_kd_context);
        contextView.setText(data.get("context").toString());	
        
 		return rowView;
	}
}
