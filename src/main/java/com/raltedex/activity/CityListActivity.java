/*
 * Lists the cities from the system config in a ListView through BindCityListAdapter. The adapter
 * receives the activity and the ListView itself as well as the data, and back simply finishes.
 */
package com.raltedex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.adapter.BindCityListAdapter;
import com.raltedex.tuan.suizhoutg.R;

/**
 * 城市选择: the cities from init; the adapter returns the one tapped (result 1).
 */
public class CityListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);

		((TextView) findViewById(R.id.city_title)).setText("选择城市");
		((TextView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CityListActivity.this.finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new BindCityListAdapter(CityListActivity.this,
				raltedexApp.getSysCfg().getCity_list(), listView));
	}
}
