/*
 * After a successful set-password request, reads the user from "data" and opens
 * RegisterUserInfoActivity with the user's guid and phone number and the password given at
 * construction. It then finishes the current activity.
 */
package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.content.Intent;

import cn.lorlelia.lorlelia.doctor.RegisterUserInfoActivity;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

/**
 * 设置密码http请求回调
 */
public class PasswordCallBack extends BaseRequestCallBack{

	/**
	 * Stays null when the one-argument constructor is used, and then the "password" extra is null.
	 */
	private String password;
	
	public PasswordCallBack(Activity activity) {
		super(activity);
	}
	
	public PasswordCallBack(Activity activity, String password) {
		super(activity);
		this.password = password;
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		// Any failure, such as a missing "data" or a parse error, is logged and handled as a failed
		// request, with no navigation.
		try {
			UserInfo userInfo = (UserInfo) JsonUtils.json2Java(UserInfo.class, jsonObj.getJSONObject("data").toString());
			Intent intent = new Intent(getActivity(), RegisterUserInfoActivity.class);
			intent.putExtra("userGuid", userInfo.getGuid());
			intent.putExtra("password", password);
			intent.putExtra("phoneNum", userInfo.getPhoneNum());
			getActivity().startActivity(intent);
			getActivity().finish();
		} catch (Exception e) {
			LogUtils.e("register error", e);
			// Passes the exception text to the failure handler, with a null first argument.
			onFailure(null, e.toString());
		}
	}

}
