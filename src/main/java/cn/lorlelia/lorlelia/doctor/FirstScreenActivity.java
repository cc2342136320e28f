/*
 * Splash screen that prepares the local database, registers for push messages, and after a two
 * second delay either logs in again with the stored account or opens the login screen.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.lorlelia.lorlelia.doctor.callback.FirstScreenCallBack;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.util.List;

import org.json.JSONObject;

public class FirstScreenActivity extends BaseActivity {
	private Handler handler = new Handler();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_screen);

        DBUtils.createDB(this);

        // The login check is delayed 2000 ms so the splash layout stays visible; onDestroy cancels
        // it if the screen closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	checkLogin();
            }
        }, 2000);

        // 注册XGPush
    	Context context = getApplicationContext();
        XGPushManager.registerPush(context);
        Intent intent = new Intent(context, XGPushService.class);
    	context.startService(intent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);// 离开界面后不再检查登录
        super.onDestroy();
    }

    private void checkLogin(){
    	List<UserInfo> list = null;
    	try {
			list = DBUtils.db.findAll(UserInfo.class);
		} catch (DbException e) {
			LogUtils.e("get user info error", e);
		}

		// A failed query leaves list null and goes to LoginActivity just like an empty table; only
		// the first stored user is used.
		if(list != null && list.size() > 0) {
			JSONObject jsonObj = new JSONObject();
			String jsonStr = null;
			try {
				jsonObj.put("phoneNum", list.get(0).getPhoneNum());
				jsonObj.put("password", list.get(0).getPassword());
				jsonObj.put("type", 2);// 用户类型为医生
				jsonStr = jsonObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "https://api.clinic.example/api/user/login";
			FirstScreenCallBack callBack = new FirstScreenCallBack(this);
			// The callback gets the password separately because the request body is only passed as
			// a string.
			callBack.setPassword(list.get(0).getPassword());
			// If building the JSON failed, jsonStr is still null here and the request is sent with
			// it.
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, callBack);

		} else {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 0);
			finish();
		}
    }
}
