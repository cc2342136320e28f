/*
 * Shows a server page inside a WebView, under a title taken from the launching intent. It reads
 * the "url", optional "anchor" and "title" extras, turns a relative url into a full server address
 * and appends the anchor as a fragment. A loading dialog stays up until a page reports finished.
 * Links tapped in the page load in the same view instead of leaving the app.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 显示服务协议、关于我们
 */
public class AboutusWebviewActivity extends Activity {
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.aboutusWebView)
	private WebView aboutusWebView;
	
	/**
	 * 等待加载页面对话框
	 */
	private JKProgressDialog dialog;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自定义标题
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.aboutus_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// 依赖注解类自动实例化界面控件
		ViewUtils.inject(this);
        
		dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_webview), true, null);
		
		Intent intent = this.getIntent();

		String url = (String) intent.getSerializableExtra("url");
		// 相对地址补全为服务器地址
		if (!url.startsWith("http")) {
			// Any value starting with "http" is kept, https included; for example,
			// "doctorAgreement.do" becomes the server base address followed by
			// "doctorAgreement.do".
			url = "https://www.health-app.example/" + url;
		}
		
		if (intent.hasExtra("anchor")) {
			// For example, "aboutusContent.do" with anchor "jk-intro" ends as
			// ".../aboutusContent.do#jk-intro".
			url = url + "#" + intent.getSerializableExtra("anchor");
		}
		
		titleText.setText((CharSequence) intent.getSerializableExtra("title"));
		backText.setVisibility(View.VISIBLE);
		
		aboutusWebView.setHorizontalScrollBarEnabled(false);
		aboutusWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading the url here keeps navigation inside this WebView.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}
		});		
		aboutusWebView.loadUrl(url);
	}
	
	@OnClick(R.id.backText)
	public void previousPage(View view) {
		finish();
	}
}
