/*
 * Shows a consultation's case record for the doctor to complete. The case arrives as a JSON string
 * in the "caseJson" extra; onCreate parses it into the json field and fills read-only patient
 * details and five editable case fields. Both buttons check that all five fields are filled, write
 * them back into json and POST it to the case addOrUpdate endpoint with a progress dialog. On
 * reply, one button closes the screen and the other opens PrescriptionDetailActivity with the
 * updated case.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成咨询时填写病历的界面
 */
public class ConsultCaseActivity extends BaseActivity {

	@ViewInject(R.id.patientName)
	private TextView patientName;
	@ViewInject(R.id.patientAge)
	private TextView patientAge;
	@ViewInject(R.id.gender)
	private TextView gender;
	@ViewInject(R.id.married)
	private TextView married;
	@ViewInject(R.id.allergy)
	private TextView patientAllergy;
	@ViewInject(R.id.chiefComplaint)
	private EditText chiefComplaint;
	@ViewInject(R.id.historyPast)
	private EditText historyPast;
	@ViewInject(R.id.historyPresent)
	private EditText historyPresent;
	@ViewInject(R.id.advise)
	private EditText advise;
	@ViewInject(R.id.diagnosis)
	private EditText diagnosis;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自定义标题
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.consult_case);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// 依赖注解类自动实例化界面控件
		ViewUtils.inject(this);

		titleText.setText(R.string.title_case_info);
		
		// 初始化病人信息显示
		String caseJson = this.getIntent().getStringExtra("caseJson");
		try {
			json = new JSONObject(caseJson);
			patientName.setText(json.getString("userName"));
			patientAge.setText(String.valueOf(json.getInt("age")));
			// Gender 1 shows male; any other number shows female.
			gender.setText(json.getInt("gender") == 1 ? R.string.gender_male : R.string.gender_female);
			married.setText(json.getBoolean("marriaged") ? R.string.married : R.string.unmarried);
			patientAllergy.setText(json.getString("allergy"));
			// Android's JSONObject.getString turns a JSON null into the text "null", so these
			// checks show an empty box instead.
			chiefComplaint.setText("null".equals(json.getString("chiefComplaint")) ? "" : json.getString("chiefComplaint"));
			historyPast.setText("null".equals(json.getString("historyPast")) ? "" : json.getString("historyPast"));
			historyPresent.setText("null".equals(json.getString("historyPresent")) ? "" : json.getString("historyPresent"));
			advise.setText("null".equals(json.getString("advise")) ? "" : json.getString("advise"));
			diagnosis.setText("null".equals(json.getString("diagnosis")) ? "" : json.getString("diagnosis"));
		} catch (Exception e) {
			// If caseJson cannot be parsed, json stays null and both buttons just close the
			// screen. If a later field read fails, json is kept and the fields set before the
			// failure stay filled.
			LogUtils.e("parse case json error", e);
		}
		
	}

	/**
	 * 按钮的处理方法：执行病历保存操作，保存成功后关闭本界面
	 * 
	 * @param view
	 */
	@OnClick(R.id.submitCase)
	public void submitCase(View view) {
		// When a case is present but the input check fails, the screen stays open with the toast.
		// When there is no case json, the screen closes whatever the input.
		if (checkInput() && json != null) {
			try {
				// The edited fields are written into the same json received at start, so the
				// posted body keeps all original keys, such as userName and age, along with the
				// new text.
				json.put("chiefComplaint", chiefComplaint.getText().toString());
				json.put("historyPast", historyPast.getText().toString());
				json.put("historyPresent", historyPresent.getText().toString());
				json.put("advise", advise.getText().toString());
				json.put("diagnosis", diagnosis.getText().toString());
				JKProgressDialog progressDialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_save_case), true, null);
				// The callback also gets the progress dialog; processResult is where this screen
				// treats the save as done and closes.
				JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://api.health-app.example//api/user/case/addOrUpdate", json.toString(), new BaseRequestCallBack(this, progressDialog) {
					@Override
					protected void processResult(JSONObject jsonObj) {
						ConsultCaseActivity.this.finish(); // 病历保存成功
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (json == null) {// 没有病历可保存；未填完时留在本界面
			finish();
		}
	}
	
	/**
	 * 生成处方按钮的处理方法：执行病历保存操作，成功后转入处方生成界面
	 * 
	 * @param view
	 */
	@OnClick(R.id.makePrescription)
	public void makePrescription(View view) {
		// This is the same save as submitCase; only the follow-up after the reply differs.
		if (checkInput() && json != null) {
			try {
				json.put("chiefComplaint", chiefComplaint.getText().toString());
				json.put("historyPast", historyPast.getText().toString());
				json.put("historyPresent", historyPresent.getText().toString());
				json.put("advise", advise.getText().toString());
				json.put("diagnosis", diagnosis.getText().toString());
				JKProgressDialog progressDialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_save_case), true, null);
				JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://api.health-app.example//api/user/case/addOrUpdate", json.toString(), new BaseRequestCallBack(this, progressDialog) {
					@Override
					protected void processResult(JSONObject jsonObj) {
						Intent i = new Intent();
						i.setClass(ConsultCaseActivity.this.getApplicationContext(), PrescriptionDetailActivity.class);
						Bundle bundleData = new Bundle();
						// this.json now holds the edited fields, so the prescription screen
						// receives the saved case text.
						bundleData.putString("caseJson", ConsultCaseActivity.this.json.toString());
						i.putExtras(bundleData);
						ConsultCaseActivity.this.startActivityForResult(i, 0);
						// Finishing after starting the prescription screen takes this form off the
						// back stack.
						ConsultCaseActivity.this.finish(); // 病历保存成功，转入处方界面并结束本界面
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (json == null) {// 没有病历可保存；未填完时留在本界面
			finish();
		}
	}
	
	/**
	 * The empty override swallows the back key, so the back key cannot leave this form.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * 用户输入检查：病历各项是否均已填写
	 * @return 是否通过输入检查
	 */
	private boolean checkInput() {
		boolean result = false;
		// TextUtils.isEmpty is true for null or zero length, so whitespace-only text passes; the
		// read-only patient fields are not checked.
		if (TextUtils.isEmpty(chiefComplaint.getText()) || TextUtils.isEmpty(historyPast.getText()) 
				|| TextUtils.isEmpty(historyPresent.getText()) || TextUtils.isEmpty(advise.getText())
				|| TextUtils.isEmpty(diagnosis.getText())) {
			Toast.makeText(this, getText(R.string.input_required), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
}
