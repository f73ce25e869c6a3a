/*
 * Shows news entries, each an FHashMap, as titled rows in a list. Each row's layout is tagged with
 * its entry, and a shared click listener opens NewsShowActivity with that entry's title and
 * content passed in the intent.
 */
package com.raltedex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.activity.BaseActivity;
import com.raltedex.activity.NewsShowActivity;
import com.raltedex.entity.FHashMap;
import com.raltedex.tuan.suizhoutg.R;

import java.util.List;

public class BindNewsListAdapter  extends ArrayAdapter<FHashMap> {
	private BaseActivity activity;

	/**
	 * The activity must be a BaseActivity or the cast throws.
	 */
	public BindNewsListAdapter(Activity activity, List<FHashMap> newsList,ListView list) {
		super(activity, 0, newsList);
		this.activity  = (BaseActivity)activity;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        if (rowView == null) {
        	rowView = activity.getLayoutInflater().inflate(R.layout.listnews_item, null);	
        }
        FHashMap news = getItem(position);
        TextView news_title = (TextView)rowView.findViewById(R.id.news_title);
        // Each entry must contain "title"; a missing key makes toString() throw.
        news_title.setText(news.get("title").toString());
        news_title.setTag(news);
        
        LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.layout);
        layout.setTag(news);
        // The click is bound to the inner layout rather than the whole row.
        layout.setOnClickListener(listener);
 		return rowView;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FHashMap news = (FHashMap) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("title", news.get("title").toString());
			// The full content goes in the intent, so the news screen needs no further lookup.
			intent.putExtra("content", news.get("content").toString());
			intent.setClass(activity, NewsShowActivity.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing NewsShowActivity instance forward
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		activity.startActivity(intent);
		}
	};
}
