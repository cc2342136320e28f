/*
 * Drives a phone-verification screen for password recovery. The resend button asks the server to
 * send a code to the typed phone number, and on a successful reply starts the shared TimeCount
 * timer, which locks that button for sixty seconds with a live countdown. The verify button sends
 * the phone number and the typed code to a check endpoint and hands the reply to
 * VerificationCallBack. The timer is built once in onCreate and cancelled in onDestroy.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.VerificationCallBack;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity{
	
	@ViewInject(R.id.verifyBtn)
	private Button verifyBtn;
	
	@ViewInject(R.id.resendBtn)
	private Button resendBtn;
	
	@ViewInject(R.id.numText)
	private EditText phoneNumText;
	
	@ViewInject(R.id.codeText)
	private EditText codeText;
	
	@ViewInject(R.id.titleText)
	private TextView titleText;
	
	@ViewInject(R.id.backText)
	private TextView backText;
	
	private TimeCount timer;
	
	@Override
	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView or Android throws; setFeatureInt
		// then puts the shared title layout into the custom title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.forget_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
				R.layout.title);
		// Injection fills the @ViewInject fields and binds the @OnClick methods, so every view
		// field is null until this line runs.
		ViewUtils.inject(this);
		titleText.setText(R.string.forget_pwd_title);
		backText.setVisibility(View.VISIBLE);
		
		// 60000 ms total with 1000 ms ticks, so onTick runs about once a second; with 59000 ms
		// left the button reads the resend text followed by "(59)".
		timer = new TimeCount(60000, 1000, resendBtn);
	}
	
	@OnClick(R.id.backText)
	public void previousPage(View view){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps onTick and onFinish from touching the button after the screen is gone.
		timer.cancel();// 离开界面时停止倒计时
		super.onDestroy();
	}
	
	
	@OnClick(R.id.verifyBtn)
	public void verifyCode(View view){
		String code = codeText.getText().toString();
		// Only the phone number is URL-encoded; the code goes into the query exactly as typed,
		// with the same type=2 used when requesting the code.
		String url = "https://api.health-helper.example/api/user/verificationCode?phoneNum="+Uri.encode(phoneNumText.getText().toString())+"&code="+code+"&type=2";
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new VerificationCallBack(this));
	}
	
	@OnClick(R.id.resendBtn)
	public void getVerifyCode(View view){
		String url = "https://api.health-helper.example/api/user/getVerificationCode?type=2&phoneNum="+Uri.encode(phoneNumText.getText().toString());
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this){

			@Override
			public void processResult(JSONObject jsonObj) {
				Toast.makeText(ForgetPasswordActivity.this.getApplicationContext(), ForgetPasswordActivity.this.getResources().getText(R.string.code_sent),Toast.LENGTH_SHORT).show();
				// The countdown starts only after the server reply reaches processResult, so a
				// failed send leaves the button clickable for another try.
				ForgetPasswordActivity.this.timer.start();
			}
			
		});
	}
	
	/**
	 * Countdown bound to one button: every tick keeps it unclickable and grey, and the finish
	 * restores its text, clickability and normal background.
	 */
	class TimeCount extends CountDownTimer{
		
		private Button btn;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
			super(millisInFuture, countDownInterval);
			this.btn  = btn;
		}

		@Override
		public void onFinish() {
			btn.setText(R.string.resend_code);
			btn.setClickable(true);
			btn.setBackgroundResource(R.drawable.button_background);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn.setClickable(false);
			btn.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
			// Integer division drops the fraction, so 59999 ms left shows "(59)".
			btn.setText(getResources().getText(R.string.resend_code)+"("+millisUntilFinished/1000+")");
		}
	
	}
}
