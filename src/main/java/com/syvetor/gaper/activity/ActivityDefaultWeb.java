/*
 * Puts the intent's title and a back button in ActivityBase's shared top bar, then loads the
 * intent's url in a WebView. The top-left button and the Back key both finish the screen, so the
 * page history is never walked back.
 */
package com.syvetor.gaper.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syvetor.gaper.R;

/**
 * Shows a web page (the terms and the privacy policy): the extra "title" in the top bar, the
 * extra "url" in the page.
 */
public class ActivityDefaultWeb extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_defaultweb);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.setTopTitle(getIntent().getStringExtra("title"));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		// ActivityBase's onCreate runs only after the layout and the top-bar settings are handed
		// to it.
		super.onCreate(savedInstanceState);

		WebView webview = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, links open inside this WebView instead of in an outside
		// browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
