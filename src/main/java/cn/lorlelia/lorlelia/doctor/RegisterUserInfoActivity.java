/*
 * Collects a newly registered doctor's profile (photo, gender, name, hospital, department and
 * title), submits it, and then logs in with the credentials passed in the launching Intent. A
 * photo from the gallery or camera is routed through the crop activity. The cropped bitmap is
 * saved to a file whose path is kept in picPath. On save, if picPath is set, the image is uploaded
 * first, and the profile is saved whether that upload succeeds or fails. A successful profile
 * update then triggers login, and the progress dialog created in saveUserInfo is handed on to save
 * and its request callback.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.components.SelectPicPopupWindow;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;
import cn.lorlelia.lorlelia.doctor.utils.PicUtils;
import cn.lorlelia.lorlelia.doctor.utils.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

import org.json.JSONObject;

public class RegisterUserInfoActivity extends BaseActivity {
	// 头部
	@ViewInject(R.id.backText) private TextView           backText;
	@ViewInject(R.id.titleText)private TextView 		   titleText;
	// 注册用户信息
	@ViewInject(R.id.userImg) private ImageView            userIcon;
	@ViewInject(R.id.genderMale) private RadioButton 	   genderMale;
	@ViewInject(R.id.genderFemale) private RadioButton 	   genderFemale;
	@ViewInject(R.id.userName) private EditText      	   userName;
	@ViewInject(R.id.hospital) private EditText 		   hospitalText;
	@ViewInject(R.id.department) private EditText 		   departmentText;
	@ViewInject(R.id.certification) private EditText 	   certificationText;
	// 布局
	@ViewInject(R.id.topLayout) private LinearLayout       topLayout;
	// 用户信息  将图片文件路径保存 提交
	private String picPath;
	/**
	 * Filled from the launching Intent in onCreate; userGuid addresses the icon upload and the
	 * profile update, while password and phoneNum are used only by login.
	 */
	private String userGuid;
	private String password;
	private String phoneNum;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.register_user_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);
        titleText.setText(R.string.register_user_info);
        // The back label is hidden here and onBackPressed does nothing, so neither the title bar
        // nor the back key leaves this screen.
        backText.setVisibility(View.GONE); 
        Intent intent = getIntent();
        userGuid = intent.getStringExtra("userGuid");
        password = intent.getStringExtra("password");
        phoneNum = intent.getStringExtra("phoneNum");
    }
	
	@OnClick(R.id.uploadUserIcon)
	public void uploadIcon(View v){
		final SelectPicPopupWindow dialog = new SelectPicPopupWindow(this);
		dialog.setPickPhotoListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				/* 打开相册 */
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 2 marks a gallery pick in onActivityResult.
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		dialog.setTakePhotoListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes to a fixed file on external storage; case 1 of
				// onActivityResult rebuilds the same path to read the photo back, because the
				// result Intent is not used there.
				Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
				// 指定照片保存路径（SD卡），image.jpg为一个临时文件，每次拍照后这个图片都会被替换
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// Request code 1 marks a camera capture.
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		dialog.showAtLocation(topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, leave picPath and the preview
		// unchanged.
		if (resultCode == RESULT_OK){
			switch (requestCode){
				case 1://调用相机拍照的处理
					File temp = new File(Environment.getExternalStorageDirectory() + "/" + "image.jpg");
					startPhotoZoom(Uri.fromFile(temp));
					break;
				case 2://调用相册的处理
					if(data != null){
						// Both the camera and gallery branches feed their image Uri into the crop
						// step, so only the cropped result is ever saved.
						startPhotoZoom(data.getData());
					}
					break;
				case 3://调用裁剪处理
					// Because startPhotoZoom sets return-data, the cropped bitmap arrives as the
					// "data" extra.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						picPath = PicUtils.savePicture(this, "userIcon.jpg", photo);
					}
					// When the extras are missing, picPath keeps any earlier saved path and that
					// file is shown again.
					if(picPath != null) {
						Bitmap bitmap = Utils.getDiskBitmap(picPath);
						if(bitmap != null) {
							userIcon.setImageBitmap(bitmap);// 设置图片
						}
					}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪照片
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// The 1:1 aspect and 300 by 300 output keep the icon square; the result returns under
		// request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	
	@OnClick(R.id.saveUserInfoBtn)
	public void saveUserInfo(View v){
		final JKProgressDialog dialog = JKProgressDialog.show(this, getResources()
				.getString(R.string.loading_save_user_info), true, null);
		// With a saved picture the icon is uploaded before the profile; without one the profile is
		// saved straight away.
		if(picPath != null){
			// 上传头像 并保存
			RequestParams params = JkHttpUtils.getSignParameter();
			params.addBodyParameter("file", new File(picPath));
			HttpUtils httpUtils = new HttpUtils();
			// The upload is addressed by the user's guid, with type=1 in the query.
			String url = "http://api.medapp.example/api/userIcon/" + userGuid + "?type=1";
			httpUtils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// 保存用户信息
					save(dialog);
				}
				
				// A failed upload only shows a toast, and the profile is still saved without the
				// new icon.
				@Override
				public void onFailure(HttpException e, String s) {
					Toast.makeText(RegisterUserInfoActivity.this, R.string.icon_upload_failed,
							Toast.LENGTH_SHORT).show();
					// 继续保存用户信息
					save(dialog);
				}
			});
		}else{
			save(dialog);
		}
		
	}

	private void save(final JKProgressDialog dialog) {
		String name = userName.getText().toString();
		String hospital = hospitalText.getText().toString();
		String department = departmentText.getText().toString();
		String certification = certificationText.getText().toString();
		// Gender defaults to "1"; only a checked female button gives "2", so with neither button
		// checked 1 is sent.
		String gender = "1";
		if(genderFemale.isChecked()){
			gender = "2";
		}
		// All four text fields must be non-empty; whitespace-only input passes this check.
		if(name != null && name.length() != 0 && hospital != null && hospital.length() != 0
				&& department != null && department.length() != 0 && certification != null
				&& certification.length() != 0){
			UserInfo userInfo = new UserInfo();
			userInfo.setGuid(userGuid);
			userInfo.setRealName(name);
			// The display name is set to the same value as the real name.
			userInfo.setDisplayName(name);
			userInfo.setGender(Integer.parseInt(gender));
			// Both type fields are fixed at 2, the same type value that login sends.
			userInfo.setType(2);
			userInfo.setUserType(2);
			userInfo.setDepartment(department);
			userInfo.setHospital(hospital);
			userInfo.setTitle(certification);
			String url = "http://api.medapp.example/api/user/update";
			JkHttpUtils.sendHttpRequest(HttpMethod.POST, url, JsonUtils.java2Json(userInfo), new BaseRequestCallBack(this, dialog) {
				@Override
				protected void processResult(JSONObject jsonObj) {
					// 登录
					login();
				}
			});
		}else{
			// Since no request will run, the progress dialog is dismissed here.
			Toast.makeText(RegisterUserInfoActivity.this, getResources().getText(R.string.input_required), Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}
	}
	
	// 登录
	private void login(){
		String url = "https://api.medapp.example/api/user/login";
		// If building the JSON throws, jsonStr stays null and is passed on as it is.
		String jsonStr = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phoneNum", phoneNum);
			jsonObj.put("password", password);
			jsonObj.put("type", 2);
			jsonStr = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A second progress dialog is opened for login and handed to LoginCallBack along with the
		// password.
		JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_login), true, null);
		LoginCallBack callBack = new LoginCallBack(this);
		callBack.setPassword(password);
		callBack.setProgressDialog(dialog);
		JkHttpUtils.sendHttpRequest(HttpMethod.POST, url, jsonStr, callBack);
	}

	@Override
	public void onBackPressed() {
		// 不作处理
	}
	
}
