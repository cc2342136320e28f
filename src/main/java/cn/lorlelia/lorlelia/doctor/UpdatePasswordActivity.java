/*
 * Sets a new password in one of two modes, chosen by whether the launching Intent carries
 * userGuid. With it, the old-password row is hidden, and the guid plus the new password go to the
 * forget endpoint, after which LoginActivity opens. Without it, the first locally stored UserInfo
 * gets the old and new passwords and is sent to the update endpoint; on success that row's
 * PASSWORD column is updated. Both modes first require the new and confirm fields to match.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity {
	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.oldPwdLayout)
	private LinearLayout oldPwdLayout;

	@ViewInject(R.id.oldPwd)
	private TextView oldPwdText;

	@ViewInject(R.id.newPwd)
	private TextView newPwdText;

	@ViewInject(R.id.confirmPwd)
	private TextView confirmPwdText;

	private String userGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.update_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.save_title);
		ViewUtils.inject(this);
		titleText.setText(R.string.modify_pwd_label);
		backText.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		if (intent.hasExtra("userGuid")) {
			// The presence of the extra alone selects the forget mode; a null value would leave
			// userGuid null, and saving would take the update path.
			userGuid = (String) intent.getSerializableExtra("userGuid");
			oldPwdLayout.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnClick(R.id.saveUpdate)
	public void updatePassword(View v) {
		String newPwd = newPwdText.getText().toString();
		String confirmPwd = confirmPwdText.getText().toString();
		// Only equality is checked, so matching empty fields go on to the server.
		if (!newPwd.equals(confirmPwd)) {
			Toast.makeText(this,
					getResources().getString(R.string.pwd_different),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				if (userGuid != null) {
					// 忘记密码
					final UserInfo userInfo = new UserInfo();
					userInfo.setGuid(userGuid);
					userInfo.setPassword(newPwd);
					// Type is fixed at 2 here, as in the registration and login requests.
					userInfo.setType(2);
					String url = "https://api.medapp.example/api/user/password/forget";
					JkHttpUtils.sendHttpRequest(HttpMethod.POST, url, JsonUtils
							.java2Json(userInfo), new BaseRequestCallBack(this) {
						@Override
						protected void processResult(JSONObject jsonObj) {
							Toast.makeText(
									UpdatePasswordActivity.this,
									getActivity().getResources().getString(
											R.string.pwd_reset_success),
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(UpdatePasswordActivity.this,
									LoginActivity.class);
							// LoginActivity is started and this screen then finishes, so going
							// back from login does not return here.
							UpdatePasswordActivity.this.startActivityForResult(
									intent, 0);
							UpdatePasswordActivity.this.finish();
						}
					});
				} else {
					// 修改密码
					final UserInfo userInfo = DBUtils.db
							.findFirst(UserInfo.class);
					// userInfo is the first UserInfo row in the local database; it is sent with
					// both passwords and later written back.
					String oldPwd = oldPwdText.getText().toString();
					userInfo.setOldPassword(oldPwd);
					userInfo.setPassword(newPwd);
					String url = "https://api.medapp.example/api/user/password/update";
					JkHttpUtils.sendHttpRequest(HttpMethod.POST, url, JsonUtils
							.java2Json(userInfo), new BaseRequestCallBack(this) {
						@Override
						protected void processResult(JSONObject jsonObj) {
							Toast.makeText(
									UpdatePasswordActivity.this,
									getActivity().getResources().getString(
											R.string.pwd_update_success),
									Toast.LENGTH_SHORT).show();
							try {
								// Only the PASSWORD column is written back, and the screen
								// finishes only if that write succeeds.
								DBUtils.db.update(userInfo, "PASSWORD");
								UpdatePasswordActivity.this.finish();
							} catch (DbException e) {
								LogUtils.e("保存用户信息出错", e);
							}
						}
					});
				}
			} catch (DbException e) {
				// Catches a DbException from findFirst; no request is sent in that case.
				LogUtils.e("修改用户密码出错", e);
			}
		}

	}
}
