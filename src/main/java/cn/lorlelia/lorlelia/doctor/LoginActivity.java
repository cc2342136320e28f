/*
 * Login screen: it reads the phone number and password, posts them as JSON to the login endpoint
 * while a progress dialog is showing, and leaves the reply to LoginCallBack, which is given the
 * password and that dialog. Other buttons open registration or password recovery. The dial button
 * asks for confirmation in a dialog before calling the customer service number.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.CustomDialog;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// is applied after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
				R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.login);
		
	}
	
	/**
	 * 註冊按鈕點擊事件
	 * @param view
	 */
	@OnClick(R.id.regBtn)
	public void regButtonClick(View view){
		Intent intent = new Intent();
		intent.setClass(this, RegistrationActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * 點擊忘記密碼事件調用
	 * @param view
	 */
	@OnClick(R.id.getPwd)
	public void getPassword(View view){
		Intent intent = new Intent();
		intent.setClass(this, ForgetPasswordActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * 登錄處理
	 * @param view
	 */
	@OnClick(R.id.loginBtn)
	public void loginBtnClick(View view){
		// The fields are looked up and read at click time, so the values sent are whatever is
		// typed at the moment of the press.
		EditText phoneNumText = (EditText) findViewById(R.id.phoneNumText);
		String phoneNum = phoneNumText.getText().toString();
		EditText passwordText = (EditText) findViewById(R.id.passwordText);
		String password = passwordText.getText().toString();
		
		JSONObject jsonObj = new JSONObject();
		String jsonStr = null;
		try {
			jsonObj.put("phoneNum", phoneNum);
			jsonObj.put("password",password);
			// The type value 2 matches the type sent by the password recovery requests.
			jsonObj.put("type", 2);
			jsonStr = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url = "https://api.health-helper.example/api/user/login";
		JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_login), true, null);
		LoginCallBack callBack = new LoginCallBack(this);
		// The callback receives the typed password and the open dialog, so both are available when
		// the reply arrives.
		callBack.setPassword(password);
		callBack.setProgressDialog(dialog);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, callBack);
	}
	
	/**
	 * 撥打客服電話
	 * @param view
	 */
	@OnClick(R.id.dial)
	public void dial(View view){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.dial_confirm);
		builder.setTitle(R.string.tips);
		builder.setPositiveButton(R.string.button_sure,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_CALL places the call directly rather than opening the dialer, which needs
				// the CALL_PHONE permission.
				Intent intent =new Intent(Intent.ACTION_CALL,Uri.parse("tel:4001234567"));//用intent啟動撥打電話
		        startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel_btn,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
