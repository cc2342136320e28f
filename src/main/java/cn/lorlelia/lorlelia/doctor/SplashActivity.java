/*
 * Chooses the first screen at launch: FirstScreenActivity when the stored guide_activity1
 * preference equals "false" ignoring case, GuideActivity otherwise, including when it is unset.
 * Either way the splash finishes, so back does not return to it.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorlelia.lorlelia.doctor.utils.SharedPreferenceUtils;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String isFirst= (String) SharedPreferenceUtils.getParam(this, "guide_activity1", "");
		if (isFirst.equalsIgnoreCase("false")) {
			Intent mIntent = new Intent();
			mIntent.setClass(SplashActivity.this, FirstScreenActivity.class);
			startActivity(mIntent);
			finish();
		} else {
			Intent mIntent = new Intent();
			mIntent.setClass(SplashActivity.this, GuideActivity.class);
			startActivity(mIntent);
			finish();
		}
	}
}
