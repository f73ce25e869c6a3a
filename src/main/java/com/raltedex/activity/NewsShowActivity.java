/*
 * Shows a notice: the title extra as plain text and the content extra turned into styled text by
 * Html.fromHtml. The ok button closes the screen.
 */
package com.raltedex.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.raltedex.tuan.suizhoutg.R;

/**
 * 公告内容: shows the "title" extra and the "content" extra, which is HTML.
 */
public class NewsShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_show);

		TextView okbtn = (TextView) findViewById(R.id.ok);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsShowActivity.this.finish();
			}
		});

		((TextView) findViewById(R.id.news_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.news_content)).setText(Html.fromHtml(getIntent().getStringExtra("content")));
	}
}
