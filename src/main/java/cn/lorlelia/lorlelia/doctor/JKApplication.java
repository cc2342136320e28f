/*
 * Holds app-wide objects created once when the process starts: a QavsdkControl and a BitmapUtils
 * image loader configured with loading and error placeholders plus memory and disk caching, both
 * reached through getters. On termination it posts an offline notice for the logged-in doctor, and
 * showImage opens the image pager over a set of URLs.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorlelia.lorlelia.doctor.avsdk.control.QavsdkControl;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class JKApplication extends Application {
	private QavsdkControl mQavsdkControl = null;

	private BitmapUtils bmUtils;
	@Override
	public void onCreate() {
		super.onCreate();
		mQavsdkControl = new QavsdkControl(this);
		bmUtils = new BitmapUtils(this);
		// Every image loaded through this shared instance shows these placeholders while loading
		// or after a failed load.
		bmUtils.configDefaultLoadFailedImage(R.drawable.image_load_error);
		bmUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bmUtils.configDiskCacheEnabled(true);
		bmUtils.configMemoryCacheEnabled(true);
	}

	public QavsdkControl getQavsdkControl() {
		return mQavsdkControl;
	}
	

	public BitmapUtils getBmUtils() {
		return bmUtils;
	}
	@Override
	public void onTerminate() {
		
		// The offline notice is sent only when a user is logged in with a non-empty doctor GUID;
		// both callbacks ignore the outcome.
		if(LoginCallBack.userInfo != null && !TextUtils.isEmpty(LoginCallBack.userInfo.getDoctorGuid())){
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://www.health-helper.example/appLogin.do?type=1&online=false&doctorGuid="+LoginCallBack.userInfo.getDoctorGuid(), new RequestCallBack<String>(){
				public void onFailure(HttpException error, String msg) {
				}
				public void onSuccess(ResponseInfo<String> responseInfo) {
				}
			});
		}
		super.onTerminate();
	}
	
	/**
	 * The pager receives the whole URL array plus the one to show first, started with request code
	 * 0.
	 */
	public void showImage(Activity activity,String[] urlArray, String currentUrl) {
		Intent intent = new Intent();
		intent.setClass(activity, ImagePagerActivity.class);
		intent.putExtra("urlArray", urlArray);
		intent.putExtra("url", currentUrl);
		activity.startActivityForResult(intent, 0);
	}
}
