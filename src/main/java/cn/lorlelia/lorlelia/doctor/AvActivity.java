/*
 * Runs the video consultation screen. Hangup comes from the button or the back key and ends the
 * call through the application's shared QavsdkControl. When a case was passed in, hangup then
 * opens ConsultCaseActivity with it.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lorlelia.lorlelia.doctor.avsdk.control.QavsdkControl;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 视频问诊界面（视频区域仅为占位）
 * extras: relationId, selfIdentifier, doctorGuid, caseGuid, caseJson（来自候诊队列时才有）
 */
public class AvActivity extends BaseActivity {
	/**
	 * Raw case JSON taken from the intent; when it is null, hangup skips the case screen.
	 */
	private String caseJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.av_activity);
		ViewUtils.inject(this);
		caseJson = getIntent().getStringExtra("caseJson");
	}

	// 挂断：退出房间并反初始化，有病例时进入病历填写界面
	@OnClick(R.id.hangUpBtn)
	public void hangUp(View view) {
		QavsdkControl control = ((JKApplication) getApplication()).getQavsdkControl();
		control.exitRoom();
		control.stopContext();
		if (caseJson != null) {
			Intent intent = new Intent(this, ConsultCaseActivity.class);
			intent.putExtra("caseJson", caseJson);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		hangUp(null);
	}
}
