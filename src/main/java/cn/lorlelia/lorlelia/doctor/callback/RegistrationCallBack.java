/*
 * After a registration request succeeds, shows a "code sent" toast and opens VerificationActivity,
 * passing the phone number under "phoneNum".
 */
package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.R;
import cn.lorlelia.lorlelia.doctor.VerificationActivity;

import org.json.JSONObject;

/**
 * 注册http请求回调
 */
public class RegistrationCallBack extends BaseRequestCallBack{

	public RegistrationCallBack(Activity activity) {
		super(activity);
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		Activity activity = getActivity();
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.code_sent), Toast.LENGTH_SHORT).show();
		Bundle data = new Bundle();
		// 获取电话号码
		EditText et = (EditText) activity.findViewById(R.id.phoneNumText);
		String phoneNum = et.getText().toString();
		data.putSerializable("phoneNum", phoneNum);

		Intent intent = new Intent(); // new一个意图
		intent.setClass(activity.getApplicationContext(), VerificationActivity.class);// 从A跳转到B
		intent.putExtras(data);// 捆着参数d传递到下一个Activity里面
		// Unlike the password and login callbacks, this callback does not finish the current
		// activity.
		activity.startActivityForResult(intent, 0);// 这样就相当于将B的页面盖在A上面了
	}

}
