/*
 * Lists cities by name and returns the tapped one to the calling activity. Each row's text view
 * carries its city map as a tag, and the shared listener sends that city's id and name back with
 * result code CITY_ID_RESULT, then finishes the activity.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.GoodsListActivity;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;

import java.util.List;

public class BindCityListAdapter extends ArrayAdapter<FHashMap> {
	private Activity activity;
	private final int CITY_ID_RESULT = 1;

	public BindCityListAdapter(Activity activity, List<FHashMap> cityList,
			ListView list) {
		super(activity, 0, cityList);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.city_row, null);
		}
		FHashMap city = getItem(position);
		TextView tView = (TextView) rowView.findViewById(R.id.textView);
		// Each map needs a name entry here and an id entry for the click; a missing one would make
		// toString throw.
		tView.setText(city.get("name").toString());
		tView.setTag(city);
		// Only the text view is clickable, and its tag is replaced whenever a recycled row is
		// bound to another city.
		tView.setOnClickListener(listener);
		return rowView;
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FHashMap city = (FHashMap) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("city_id", city.get("id").toString());
			intent.putExtra("city_name", city.get("name").toString());
			intent.setClass(activity, GoodsListActivity.class);
			// Result code 1, the value of Activity.RESULT_FIRST_USER, is what the caller receives
			// along with the extras.
			activity.setResult(CITY_ID_RESULT, intent);
			activity.finish();

		}
	};

}
