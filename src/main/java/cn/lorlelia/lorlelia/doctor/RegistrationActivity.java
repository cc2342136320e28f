/*
 * Runs the first registration step: it reads the phone number and requests a verification code for
 * it, and RegistrationCallBack handles the response.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.callback.RegistrationCallBack;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RegistrationActivity extends Activity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.phoneNumText)
	private EditText phoneNumEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.registration);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.register_step1);
		// The back label is shown and closes this screen through previousPage.
		backText.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnClick(R.id.nextStep)
	public void getVerifyCode(View v) {
		String phoneNum = phoneNumEt.getText().toString();
		// The phone number is URL-encoded before it is appended; type=1 is fixed, the same as in
		// the resend request on the verification screen.
		String url = "http://api.medapp.example/api/user/getVerificationCode?type=1&phoneNum="
				+ Uri.encode(phoneNum);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url,
				new RegistrationCallBack(this));
	}
}
