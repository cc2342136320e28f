package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * 医生界面的基类
 *
 */
public class BaseActivity extends Activity {
	
	/**
	 * 当前处于活动状态的Activity
	 */
	public static BaseActivity activatedActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is set before super.onCreate so the activity starts in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 屏幕竖直显示
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume and cleared when this activity is destroyed, so it can still point to
		// a paused activity.
		activatedActivity = this;
	}
	
	@Override
	protected void onDestroy() {
		if (activatedActivity == this) {
			activatedActivity = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 处理服务器返回结果
	 * @param json 服务器返回结果
	 */
	public void processServerMsg(JSONObject json) {
	}
}
