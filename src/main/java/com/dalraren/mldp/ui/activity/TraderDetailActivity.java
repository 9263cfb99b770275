/*
 * Shows a trader's activity page or winner page in a WebView. The intent supplies the id and a
 * boolean that picks the page, and a missing boolean means the activity page. A cancelable
 * progress dialog is closed by the chrome client when loading reaches 100. Network errors produce
 * a toast that includes the error description.
 */
package com.dalraren.mldp.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;

public class TraderDetailActivity extends Activity implements AllHttpUri {
	private WebView webView;
	public static final String TRADER_ID_KEY = "trader_id_key";
	public static final String TRADER_TYPE_KEY = "trader_type_key";
	private String id;
	public static final String WINNER_URI = BASE_URI + "commercial!winnerPage.action?id=";
	public static final String ACTIVITY_URI = TRADER_ACTIVITY + "?id=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trader_detail);
		setupView();
		ApplicationMLDP.addActivity(TraderDetailActivity.this);
	}

	private void setupView() {
		webView = (WebView) findViewById(R.id.trader_detail_main_webview);
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is missing, and string concatenation then
		// appends the text "null" to the URL.
		id = intent.getStringExtra(TRADER_ID_KEY);
		boolean isActivity = intent.getBooleanExtra(TRADER_TYPE_KEY, true);
		final ProgressDialog progDialog = ProgressDialog.show(
				TraderDetailActivity.this, null, "加载中...", true, true);
		webView.getSettings().setJavaScriptEnabled(true);
		if (webView != null) {
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Progress is reported repeatedly, so the dialog is closed only once it
					// reaches 100.
					if (progress >= 100 && progDialog != null) {
						progDialog.dismiss();
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Toast.makeText(TraderDetailActivity.this, "抱歉网络异常!" + description,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (isActivity) {
			webView.loadUrl(ACTIVITY_URI + id);
		} else {
			webView.loadUrl(WINNER_URI + id);
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		ApplicationMLDP.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Public with a single View parameter, the form a layout onClick attribute calls; it only
	 * unregisters the activity through ApplicationMLDP.
	 */
	public void onclickBack(View v) {
		ApplicationMLDP.removeActivity(this);
	}
}
