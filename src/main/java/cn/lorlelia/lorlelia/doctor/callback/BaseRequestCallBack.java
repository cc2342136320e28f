package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.R;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**使用json格式返回通信的类扩展RequestCallBack,使用模板模式。由子类定义自己的业务处理
 *
 */
public abstract class BaseRequestCallBack extends RequestCallBack<String>{
	private Activity activity;
	private JKProgressDialog progressDialog;
	
	/**仅提供一个上下文
	 * @param activity
	 */
	public BaseRequestCallBack(Activity activity) {
		this.setActivity(activity);
	}
	
	/** 提供上下文和进度条
	 * @param activity
	 * @param progressDialog
	 */
	public BaseRequestCallBack(Activity activity,JKProgressDialog progressDialog) {
		this.setActivity(activity);
		this.progressDialog = progressDialog;
	}

	/**
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @return the progressDialog
	 */
	public JKProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * @param activity the activity to set
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param progressDialog the progressDialog to set
	 */
	public void setProgressDialog(JKProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/**
	 * Any dialog is dismissed before the toast. The activity must be non-null, since its resources
	 * and application context build the message.
	 */
	@Override
	public void onFailure(HttpException error, String msg) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.http_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		String result = responseInfo.result;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
			// The body must be a JSON object carrying an integer returnCode. Only 0 passes the
			// object to processResult. Any other code shows the server's message text; any other
			// body is handled as a failed request.
			int returnCode = jsonObj.getInt("returnCode");
			if(returnCode != 0) {//有错误
				String message = jsonObj.getString("message");
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}else {
				this.processResult(jsonObj);
			}
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
			onFailure(null, e.toString());
		}
	}
	
	/**
	 * @param jsonObj
	 * 子类实现业务处理的方法
	 */
	protected abstract void processResult(JSONObject jsonObj);
}
