/*
 * Handles the login response by parsing its "data" object into the static userInfo, which
 * LoginHeartBeatService also reads. Accounts whose user type is not 2 get only a toast. Other
 * accounts register for push under their doctor guid, download the icon on a worker thread if
 * there is one, and are saved with the password given earlier through setPassword. changeView then
 * marks the doctor online, starts the heartbeat service and opens MainActivity. setPassword must
 * be called before the response arrives, or a null password is saved.
 */
package cn.lorlelia.lorlelia.doctor.callback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.MainActivity;
import cn.lorlelia.lorlelia.doctor.R;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.service.LoginHeartBeatService;
import cn.lorlelia.lorlelia.doctor.utils.Constants;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 登录http请求回调
 */
public class LoginCallBack extends BaseRequestCallBack {

	/**
	 * Shared with LoginHeartBeatService and overwritten on every parsed response, including ones
	 * rejected by the user type check below.
	 */
	public static UserInfo userInfo;

	/**
	 * Copied into userInfo just before the database save, on both the icon and no-icon paths.
	 */
	private String password;
	
	public LoginCallBack(Activity activity) {
		super(activity);
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			// A response without "data", or a parse failure, throws here and is only logged below,
			// with no toast and no navigation.
			userInfo = (UserInfo) JsonUtils.json2Java(UserInfo.class, jsonObj.getJSONObject("data").toString());
			// Only user type 2 is accepted; nothing is saved and nothing else happens for other
			// types.
			if (userInfo.getUserType() != 2) {
				Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.invalid_doctor_account), Toast.LENGTH_SHORT).show();
			} else {
				userInfo.setType(userInfo.getUserType());
				
				//开启推送
				XGPushManager.registerPush(getActivity(), userInfo.getDoctorGuid() + "doctorGuid",new XGIOperateCallback() {
					
					@Override
					public void onSuccess(Object data, int flag) {
						System.out.println(flag);
					}
					
					@Override
					public void onFail(Object data, int errCode, String msg) {
						LogUtils.e("register xinge error,error code:" + errCode + ";error message:" + msg);
					}
				});

				//下载用户头像
				if (userInfo.getIconPath() != null && userInfo.getIconPath().length() > 0) {
					// Download and file work run on their own thread. Saving the user and
					// switching to the home page also run here, after the download, whether or not
					// it succeeded.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// 下载用户头像
								File dirFile = new File(Constants.ICON_PATH);
								if (!dirFile.exists()) {
									dirFile.mkdirs();// 创建文件夹
								}
								
								String iconPath = userInfo.getIconPath();
								if (iconPath.indexOf("http") == -1) {
									// 相对路径，增加前缀
									iconPath = "http://img.doctor-app.example" + iconPath;
								}
								// 处理含重复“/”的地址
								iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
								// 在原来的远程地址的基础上得到一个图片后缀
								String postFix = iconPath.substring(iconPath.lastIndexOf(".") + 1);
								Bitmap bm;
								// try-with-resources closes the stream even if decoding throws.
								// decodeStream returns null for data it cannot decode, which skips
								// saving.
								try (InputStream in = JkHttpUtils.getImageStream(iconPath)) {
									bm = BitmapFactory.decodeStream(in);
								}
								if (bm != null) {
									// 得到文件的输出流（关键代码在这里，保存图片）
									String localPath = Constants.ICON_PATH + userInfo.getGuid() + "." + postFix;
									// The file is named after the user guid plus the text after
									// the URL's last dot, so guid "u1" with ".../a.png" gives
									// ICON_PATH + "u1.png".
									File myCaptureFile = new File(localPath);
									try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile))) {
										// Only a "png" suffix, in any case, is written as PNG.
										// Every other suffix is re-encoded as JPEG at quality 80
										// under its original extension.
										if (postFix.equalsIgnoreCase("png")) {
											bm.compress(Bitmap.CompressFormat.PNG, 80, bos);// 将图片压缩到流中
										} else {
											bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);// 将图片压缩到流中
										}
										bos.flush();
									}
									// 设置用户头像路径
									userInfo.setLocalPath(localPath);
								}
							} catch (Exception e) {
								// A failed download or write also saves the user, only without a
								// local icon path.
								LogUtils.e("save icon error", e);
							}
							// Runs after the download block whether it succeeded or not, so login
							// still completes without a local icon.
							try {
								userInfo.setPassword(password);
								// 存入表
								DBUtils.db.save(userInfo);
								
								//切换到首页
								changeView();
							} catch (Exception e) {
								LogUtils.e("login error", e);
							}
						}
					}).start();
				} else {
					// With no icon path, the save and navigation run on the calling thread with no
					// download step.
					userInfo.setPassword(password);
					// 存入表
					DBUtils.db.save(userInfo);
					
					//切换到首页
					changeView();
				}
			}
		} catch (Exception e) {
			LogUtils.e("login error", e);
		}
	}
	
	//切换到首页
	private void changeView() {
		// Sends the online request and starts the heartbeat service only when a doctor guid
		// exists. The switch to MainActivity happens either way.
		Activity activity = getActivity();
		//异步请求
		if (!TextUtils.isEmpty(userInfo.getDoctorGuid())){
			//修改为已在线
			final String requestUrl = "https://www.doctor-app.example/appLogin.do?type=1&online=true&doctorGuid=" + userInfo.getDoctorGuid();
			// The online request's result is ignored, because this anonymous callback's
			// processResult does nothing.
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, requestUrl, new BaseRequestCallBack(activity){
				@Override
				protected void processResult(JSONObject jsonObj) {
				}
			});
			
			//启动心跳服务
			Intent serviceIntent = new Intent(activity, LoginHeartBeatService.class);
			// The service reads LoginCallBack.userInfo on each tick, so userInfo must already be
			// set here.
			activity.startService(serviceIntent);
		}
		
		Intent intent = new Intent();// new一个意图
		intent.setClass(activity.getApplicationContext(), MainActivity.class);// 从A跳转到B
		Bundle bundle = new Bundle();
		// 显示用户中心页
		bundle.putInt("showPage", R.id.userCenterTab);
		// Together with showPage, this tells MainActivity to open the user center tab at index 0.
		bundle.putInt("showIndex", 0);
		intent.putExtras(bundle);// 捆着参数d传递到下一个Activity里面
		activity.startActivityForResult(intent, 0);// 这样就相当于将B的页面盖在A上面了
		activity.finish();// 要隐藏A的话就finish一下
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Must be called before the login response is processed, since processResult reads this value.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
