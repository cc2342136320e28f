/*
 * Final registration step: the user types a password twice, and when both match the screen posts a
 * registration request in which the phone number passed in by the previous step serves as both
 * userName and phoneNum. PasswordCallBack handles the response and is also given the password.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.PasswordCallBack;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 注册：设置密码
 * 
 */
public class PasswordActivity extends Activity {

    /**
     * Lives in the custom title layout, so it can only be injected after that layout is set.
     */
    @ViewInject(R.id.titleText)
    private TextView titleText;

    @ViewInject(R.id.backText)
    private TextView backText;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面的layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.new_password);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title bar to appear.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);

        titleText.setText(R.string.register_step3);
        backText.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.backText)
    public void previousPage(View v) {
        // Closing the screen goes back to the previous registration step.
        finish();
    }

    @OnClick(R.id.nextBtn)
    public void register(View v) {
        // 获取password
        EditText pwdText = (EditText) findViewById(R.id.passwordText);
        String password = pwdText.getText().toString();

        EditText confirmPwdText = (EditText) findViewById(R.id.confirmPasswordText);
        String confirmPassword = confirmPwdText.getText().toString();

        // 检查密码一致性
        if (password != null && password.equals(confirmPassword)) {
            // 通过业务后台注册该用户，将phoneNum作为userName
            JSONObject jsonObj = new JSONObject();
            String jsonStr = null;
            try {
                // The phone number comes from the launching intent's "phoneNum" extra.
                String phoneNum = (String) this.getIntent().getSerializableExtra("phoneNum");
                jsonObj.put("userName", phoneNum);
                jsonObj.put("phoneNum", phoneNum);
                jsonObj.put("password", password);
                // type, userType and gender are fixed values sent with every registration from
                // this screen.
                jsonObj.put("type", 2);
                jsonObj.put("userType", 2);

                jsonObj.put("gender", 1);
                jsonStr = jsonObj.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = "https://api.clinic.example/api/user/register";
            // The password is passed to PasswordCallBack together with the request.
            JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, new PasswordCallBack(PasswordActivity.this, password));
        } else {
            // 两次密码输入不一致
            Toast.makeText(getApplicationContext(), R.string.inconsistent_password, Toast.LENGTH_SHORT).show();
        }
    }
}
