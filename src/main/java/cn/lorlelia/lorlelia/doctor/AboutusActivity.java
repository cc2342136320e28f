/*
 * Builds the about screen: a custom title bar with a back link, the app's version name, and three
 * rows that each open AboutusWebviewActivity. Each row passes a relative page address in "url" and
 * a localized "title". The two rows that share aboutusContent.do also add an "anchor" extra, so
 * the web screen jumps to a different section of the same page.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.utils.Utils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutusActivity extends Activity {
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.appVersion)
	private TextView appVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.aboutus);
		// 自定义标题
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// 依赖注解类自动实例化界面控件
		ViewUtils.inject(this);

		titleText.setText(R.string.aboutus_label);
		backText.setVisibility(View.VISIBLE);
		
		appVersion.setText(Utils.getVersionName(this));
	}

	@OnClick(R.id.backText)
	public void previousPage(View view) {
		finish();
	}

	/**
	 * 服务协议
	 * @param view
	 */
	@OnClick(R.id.aboutProtocolLayout)
	public void showProtocol(View view) {
		Intent intent = new Intent();
		intent.putExtra("url", "doctorAgreement.do");
		intent.putExtra("title", getResources().getString(R.string.protocol));
		intent.setClass(this, AboutusWebviewActivity.class);
		// Request code 0 is shared by all three rows.
		this.startActivityForResult(intent, 0);
	}

	/**
	 * 公司介绍
	 * @param view
	 */
	@OnClick(R.id.aboutIntroLayout)
	public void showCompanyIntro(View view) {
		Intent intent = new Intent();
		intent.putExtra("url", "aboutusContent.do");
		// "jk-intro" and "jk-swlx" become URL fragments, so both rows load one page at different
		// positions.
		intent.putExtra("anchor", "jk-intro");
		intent.putExtra("title", getResources().getString(R.string.company_intro));
		intent.setClass(this, AboutusWebviewActivity.class);
		this.startActivityForResult(intent, 0);
	}

	/**
	 * 联系我们
	 * @param view
	 */
	@OnClick(R.id.aboutContactLayout)
	public void showContact(View view) {
		Intent intent = new Intent();
		intent.putExtra("url", "aboutusContent.do");
		intent.putExtra("anchor", "jk-swlx");
		intent.putExtra("title", getResources().getString(R.string.contact_us));
		intent.setClass(this, AboutusWebviewActivity.class);
		this.startActivityForResult(intent, 0);
	}
}
