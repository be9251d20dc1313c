/*
 * Shows web pages in a WebView that takes the place of a tutorial image. The tutorial starts
 * visible, and a click on it loads a fixed page. loadUrlIntoBrowser hides the tutorial and shows
 * the loading bar. The shared WebViewClient then either swaps the loading bar for the WebView when
 * the page finishes, or brings back the tutorial on a load error. The view fields are only set in
 * onCreateView, so showTutorial and loadUrlIntoBrowser must not run before it.
 */
package com.fenraren.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenraren.R;

public class BrowserFragment extends Fragment {

	WebView mWebView;
	ProgressBar mProgressBar;
	LinearLayout mLoading;
	ImageView mTutorial;

	/**
	 * One client handles every load, including pages loaded through loadUrlIntoBrowser by other
	 * callers.
	 */
	final WebViewClient client = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The loading bar and WebView are hidden together, so a failed load leaves only the
			// tutorial on screen.
			showTutorial();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After onReceivedError the tutorial is showing, and it stays.
			if (mTutorial.getVisibility() == View.VISIBLE) {
				return;
			}
			mLoading.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_browser, null);
		mWebView = (WebView) content.findViewById(R.id.fragment_browser_webview);
		mProgressBar = (ProgressBar) content
				.findViewById(R.id.fragment_browser_progressbar);
		mLoading = (LinearLayout) content
				.findViewById(R.id.fragment_browser_loadingbar);
		mTutorial = (ImageView) content.findViewById(R.id.fragment_browser_tutorial);

		return content;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// show the tutorial image; clicking it loads a page into the browser
		showTutorial();
		mTutorial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadUrlIntoBrowser("https://market.android.com/details?id=com.example.getshort&feature=search_result");
			}
		});

		// webview settings
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client is attached here, so any load made before this point would not get the
		// visibility switching above.
		mWebView.setWebViewClient(client);
	}

	public void showTutorial() { // hides webview and shows tutorial
		mTutorial.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	public void loadUrlIntoBrowser(String url) {
		// The tutorial is hidden before loading, because onPageFinished only reveals the WebView
		// while the tutorial is not visible.
		mTutorial.setVisibility(View.GONE);
		mWebView.loadUrl(url);
		mLoading.setVisibility(View.VISIBLE);
	}

}
