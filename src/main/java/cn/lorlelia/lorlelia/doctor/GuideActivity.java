/*
 * Shows the first-run guide; its start button records that the guide was seen and replaces this
 * screen with FirstScreenActivity.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lorlelia.lorlelia.doctor.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 首次启动的引导页
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		ViewUtils.inject(this);
	}

	// 记录已看过引导页（SplashActivity读取），进入欢迎页
	@OnClick(R.id.guideStartBtn)
	public void start(View view) {
		// Stored as the String "false", so a reader must pass a String default to getParam; a
		// Boolean default would read the wrong type.
		SharedPreferenceUtils.setParam(this, "guide_activity1", "false");
		Intent intent = new Intent();
		intent.setClass(this, FirstScreenActivity.class);
		startActivity(intent);
		finish();
	}
}
