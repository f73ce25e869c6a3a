/*
 * Loads the "url" extra in a WebView. The plain WebViewClient keeps links the page follows inside
 * this view instead of handing them to another app, and back finishes.
 */
package com.raltedex.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.raltedex.tuan.suizhoutg.R;

/**
 * 首页专题: shows the page of the "url" extra.
 */
public class HomeHeadURLActivity extends BaseActivity {
	private WebView head_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_head_url);

		Button back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeHeadURLActivity.this.finish();
			}
		});

		head_url = (WebView) findViewById(R.id.head_url);
		head_url.setWebViewClient(new WebViewClient());
		head_url.loadUrl(getIntent().getStringExtra("url"));
	}
}
