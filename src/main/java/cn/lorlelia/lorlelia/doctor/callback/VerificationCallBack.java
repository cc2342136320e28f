/*
 * Picks the next screen from the verification response. If "data" is present, it opens
 * UpdatePasswordActivity with that user's guid. Otherwise it opens PasswordActivity with the phone
 * number taken from the extras of the intent that started the current activity.
 */
package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorlelia.lorlelia.doctor.PasswordActivity;
import cn.lorlelia.lorlelia.doctor.UpdatePasswordActivity;

import com.lidroid.xutils.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码校验http请求回调
 */
public class VerificationCallBack extends BaseRequestCallBack{
	
	public VerificationCallBack(Activity activity) {
		super(activity);
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			JSONObject userJson = null;
			if (jsonObj.has("data")) {
				userJson = jsonObj.getJSONObject("data");
			}
			Activity activity = getActivity();
			Bundle data = new Bundle();
			Intent nextIntent = new Intent();
			if (userJson != null) {
				// A "data" object without "guid" throws JSONException, which is only logged, so no
				// screen opens.
				String userGuid = userJson.getString("guid");// 用户身份标识
				nextIntent.setClass(activity.getApplicationContext(),UpdatePasswordActivity.class);
				data.putSerializable("userGuid", userGuid);
			} else {
				// 获取电话号码
				String phoneNum = (String) activity.getIntent().getSerializableExtra("phoneNum");
				data.putSerializable("phoneNum", phoneNum);
				
				nextIntent.setClass(activity.getApplicationContext(), PasswordActivity.class);
			}
			
			nextIntent.putExtras(data);// 捆着参数d传递到下一个Activity里面
			activity.startActivityForResult(nextIntent, 0);// 这样就相当于将B的页面盖在A上面了
		} catch (JSONException e) {
			LogUtils.e("parse data error", e);
		}
	}
}
