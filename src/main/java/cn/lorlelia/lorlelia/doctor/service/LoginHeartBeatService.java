/*
 * Runs as a started, unbound service that posts an "online" request for the logged-in doctor every
 * 280 seconds. The Timer is created in onCreate and cancelled in onDestroy. Each tick reads the
 * static LoginCallBack.userInfo, so it sends nothing while that value or its doctor guid is
 * missing.
 */
package cn.lorlelia.lorlelia.doctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆后发送心跳服务
 */
public class LoginHeartBeatService extends Service {

	// http请求工具类
	private HttpUtils httpUtils;

	/**
	 * Its background thread runs the heartbeat task. Cancelling it in onDestroy stops that thread.
	 */
	private Timer timer = null;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service is only started and stopped.
		return null;
	}

	/**
	 * 第一次执行
	 */
	public void onCreate() {
		super.onCreate();
		httpUtils = new HttpUtils();
		
		// The first heartbeat goes out 280000 ms after creation, not at once.
		timer = new Timer();
		// 延迟280秒后每隔280秒发送一次心跳
		timer.schedule(new HeartBeatTimerTask(), 280000, 280000);
	}

	/**
	 * 每次启动服务时执行
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may recreate the service after killing it, which rebuilds the timer through
		// onCreate.
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * 在服务销毁后执行
	 */
	public void onDestroy() {
		timer.cancel(); // 退出计时器
		super.onDestroy();
	}

	/**
	 * 任务执行体
	 * 
	 */
	class HeartBeatTimerTask extends TimerTask {

		@Override
		public void run() {
			// The check runs on every tick, so clearing the static user stops requests while the
			// timer keeps running.
			if (LoginCallBack.userInfo != null && !TextUtils.isEmpty(LoginCallBack.userInfo.getDoctorGuid())) {
				// 发送HTTP请求
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://www.doctor-app.example/appLogin.do?type=1&online=true&doctorGuid=" + LoginCallBack.userInfo.getDoctorGuid(), new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException tr, String msg) {
						// A failed heartbeat is only logged. The next tick tries again on
						// schedule.
						LogUtils.e("send heart beat error", tr);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.d("send heart beat successfully");
					}
				});
			}
		}
	}
}
