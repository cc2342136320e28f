/*
 * Runs the second registration step: it shows the phone number passed in, sends the entered code
 * for checking, and lets the user ask for a new code. A 60-second TimeCount bound to the resend
 * button starts in onCreate and restarts after each successful resend. While it ticks, the button
 * is grey, cannot be clicked and shows the seconds left; when it finishes, the button is enabled
 * again. onDestroy cancels the timer so it stops updating the button once the screen is gone.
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class VerificationActivity extends Activity {
	@ViewInject(R.id.backText) private TextView backText;
	@ViewInject(R.id.titleText) private TextView titleText;
	@ViewInject(R.id.resendBtn) private Button resendBtn;
	@ViewInject(R.id.verifyBtn) private Button verifyBtn;
	@ViewInject(R.id.numText) private EditText phoneNumText;
	@ViewInject(R.id.codeText) private EditText codeText;
	private String phoneNum;
	private TimeCount timer;
	@Override
    @SuppressLint("ShowToast") 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.verifycode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);
        titleText.setText(R.string.register_step2);
        backText.setVisibility(View.VISIBLE);
        phoneNum = (String)getIntent().getSerializableExtra("phoneNum");
        phoneNumText.setText(phoneNum);
        // 60000 ms in total with 1000 ms ticks, so the label counts down from about 59 in whole
        // seconds.
        timer = new TimeCount(60000, 1000, resendBtn);
        timer.start();
    }
	
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		timer.cancel();// 离开界面时停止倒计时
		super.onDestroy();
	}
	
	@OnClick(R.id.nextStep)
	public void verifyCode(View v) {
		String code = codeText.getText().toString();
		// Only the phone number is URL-encoded; the code is appended as typed.
		String url = "http://api.medapp.example/api/user/verificationCode?phoneNum=" + Uri.encode(phoneNum)
				+ "&code=" + code + "&type=1";
        JkHttpUtils.sendHttpRequest(HttpMethod.GET, url, new VerificationCallBack(this));
	}
	
	@OnClick(R.id.resendBtn)
	public void getVerifyCode(View v){
		String url = "http://api.medapp.example/api/user/getVerificationCode?type=1&phoneNum=" + Uri.encode(phoneNum);
		JkHttpUtils.sendHttpRequest(HttpMethod.GET, url, new BaseRequestCallBack(this){
			@Override
			public void processResult(JSONObject jsonObj) {
				Toast.makeText(VerificationActivity.this.getApplicationContext(), VerificationActivity.this.getResources().getText(R.string.code_sent), Toast.LENGTH_SHORT).show();
				// Restarting from the success callback begins a fresh 60-second countdown; a
				// failed resend leaves the button as it was.
				timer.start();
			}
		});
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		private Button btn;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			this.btn = btn;
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn.setText(R.string.resend_code);
			btn.setBackgroundResource(R.drawable.reg_button_background);
			btn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The first tick comes right after start, so the button is disabled at once, and it is
			// disabled again on every tick.
			btn.setClickable(false);
			btn.setBackgroundResource(android.R.color.darker_gray);
			// The seconds come from integer division: 42500 ms left shows the resend text followed
			// by (42).
			btn.setText(getResources().getText(R.string.resend_code) + "(" + millisUntilFinished / 1000 + ")");
		}
	}
}
