/*
 * Decides where the app goes after a JSON response arrives. A failed request, a body that cannot
 * be read, or a non-zero returnCode clears the stored UserInfo rows and opens LoginActivity. A
 * returnCode of 0 makes processResult fill the static LoginCallBack.userInfo from the "data"
 * object. It then either reuses the stored local icon path or downloads the icon on a worker
 * thread, and calls changeView, which opens MainActivity. Unlike the base class, no progress
 * dialog is dismissed and no toast is shown.
 */
package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.lorlelia.lorlelia.doctor.LoginActivity;
import cn.lorlelia.lorlelia.doctor.MainActivity;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.service.LoginHeartBeatService;
import cn.lorlelia.lorlelia.doctor.utils.Constants;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;
import cn.lorlelia.lorlelia.doctor.utils.QRCodeUtil;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**用于第一个欢迎页面的回掉
 *
 */
public class FirstScreenCallBack extends BaseRequestCallBack{
	private String password;
	public FirstScreenCallBack(Activity activity) {
		super(activity);
	}
	/**
	 * Also reached from onSuccess with a null error, so neither argument is read; deleting every
	 * UserInfo row leaves no stored user for the next start.
	 */
	@Override
	public void onFailure(HttpException error, String msg) {
		try {
			DBUtils.db.deleteAll(UserInfo.class);
		} catch (DbException e) {
			LogUtils.e("delete user info from db error",e);
		}
		Activity activity = this.getActivity();
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), LoginActivity.class);
		activity.startActivityForResult(intent, 0);
		activity.finish();
	}
	
	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		String result = responseInfo.result;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
			int returnCode = jsonObj.getInt("returnCode");
			// A non-zero code takes the same steps as onFailure, and the server's message is not
			// shown.
			if(returnCode != 0) {//有错误
				DBUtils.db.deleteAll(UserInfo.class);
				Activity activity = this.getActivity();
				Intent intent = new Intent();
				intent.setClass(activity.getApplicationContext(), LoginActivity.class);
				activity.startActivityForResult(intent, 0);
				activity.finish();
			}else {
				this.processResult(jsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFailure(null, e.toString());
		}
	}
	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			JSONObject data = jsonObj.getJSONObject("data");
			LoginCallBack.userInfo =  (UserInfo)JsonUtils.json2Java(UserInfo.class, data.toString());
			
			// The icon counts as unchanged when both paths are null or equal. Stored "/a/b.jpg"
			// and new "/a/b.jpg" reuse the saved file, while stored "/a/b.jpg" and new null still
			// downloads.
			UserInfo  oldUser = DBUtils.db.findFirst(UserInfo.class);
			boolean needUpdateIcon = true;
			if(oldUser != null ){
				String oldPath = oldUser.getIconPath();
				String newPath = LoginCallBack.userInfo.getIconPath();
				if((oldPath == null && newPath ==null) || (oldPath!=null && oldPath.equals(newPath))){
					needUpdateIcon =  false;
				}
			}
			if(needUpdateIcon){
				try {
					// The cached QR image is named by guid plus "qrcode.png" and is deleted when
					// the icon changes.
					String qrcodePath = QRCodeUtil.getInstance(this.getActivity()).getCacheDir()+"/"+LoginCallBack.userInfo.getGuid()+"qrcode.png";
					File qrcodeFile = new File(qrcodePath);
					if(qrcodeFile.exists()){
						qrcodeFile.delete();
					}
				} catch (Exception e1) {
					LogUtils.e("delete qrcode error",e1);
				}
				// Network and file work run off the calling thread, and changeView is called from
				// this worker thread when it finishes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File dirFile = new File(Constants.ICON_PATH);
							if(!dirFile.exists()){
								dirFile.mkdirs();
							}
							String iconPath = LoginCallBack.userInfo.getIconPath();
							if(!TextUtils.isEmpty(iconPath)){
								// Any path without "http" in it is treated as relative to the
								// image host.
								if(iconPath.indexOf("http") == -1){
									iconPath = "http://img.doctorapp.example"+iconPath;
								}
								iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)","$1$2/$4");
								String postFix = iconPath.substring(iconPath.lastIndexOf(".")+1);
								Bitmap bm;
								try (InputStream in = JkHttpUtils.getImageStream(iconPath)) {
									bm = BitmapFactory.decodeStream(in);
								}
								if(bm!=null){
									String localPath = Constants.ICON_PATH+LoginCallBack.userInfo.getGuid()+"."+postFix;
									File myCaptureFile = new File(localPath);
									try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile))) {
										// PNG icons stay PNG, and every other extension is written
										// as JPEG at quality 80 under the same extension.
										if(postFix.equalsIgnoreCase("png")){
											bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
										}else {
											bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
										}
										bos.flush();
									}
									// The local path is set only when the image decoded; otherwise
									// it keeps whatever value the JSON gave.
									LoginCallBack.userInfo.setLocalPath(localPath);
								}
							}else {
								LoginCallBack.userInfo.setLocalPath(null);
							}
							// Only LOCAL_PATH and ICON_PATH are written. changeView runs after
							// this update, so MainActivity opens once the local icon path is
							// stored; a failed download or update still opens it.
							DBUtils.db.update(LoginCallBack.userInfo, "LOCAL_PATH","ICON_PATH");
						} catch (Exception e) {
							LogUtils.e("save icon error",e);
						}
						// Reached even after an exception, so MainActivity still opens.
						changeView();
					}
				}).start();
			}else {
				// oldUser cannot be null here, because needUpdateIcon only becomes false after an
				// old user is found.
				LoginCallBack.userInfo.setLocalPath(oldUser.getLocalPath());
				changeView();
			}
			
			// Registers push under the doctor guid plus "doctorGuid". This starts right after
			// navigation has begun, and its result is only printed or logged.
			XGPushManager.registerPush(this.getActivity(), LoginCallBack.userInfo.getDoctorGuid() + "doctorGuid", new XGIOperateCallback() {
			    
			    @Override
			    public void onSuccess(Object data, int flag) {
			    	System.out.println(flag);
			    }
			    
			    @Override
			    public void onFail(Object data, int errCode, String msg) {
			        LogUtils.e("register xinge error,error code:"+errCode+";error message:"+msg);
			    }
			});
		}catch (Exception e) {
			LogUtils.e("login error",e);
		}
	}
	
	/**
	 * Opens MainActivity and finishes the current activity. When a doctor guid is present, it
	 * first posts the online request and starts the heartbeat service.
	 */
	private void changeView(){
		Activity activity = this.getActivity();
		if(!TextUtils.isEmpty(LoginCallBack.userInfo.getDoctorGuid())){
			// The base callback has no dialog, so a non-zero returnCode only shows the server
			// message, and a success is ignored.
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://www.doctorapp.example/appLogin.do?type=1&online=true&doctorGuid="+LoginCallBack.userInfo.getDoctorGuid(),new BaseRequestCallBack(activity){
				@Override
				protected void processResult(JSONObject jsonObj) {
				}
			});
			Intent serviceIntent = new Intent(activity,LoginHeartBeatService.class);
			activity.startService(serviceIntent);
		}
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), MainActivity.class);
		activity.startActivityForResult(intent, 0);
		activity.finish();
	}
	
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
