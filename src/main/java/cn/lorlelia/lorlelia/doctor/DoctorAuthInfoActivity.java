/*
 * Shows a doctor's profile and pending work counts, and starts a video consultation with the first
 * waiting patient. When the logged-in user has a doctor guid, onCreate loads the profile from the
 * API and builds the broadcast filter. Otherwise it shows the locally stored details and a dialog
 * offering a phone call. Each resume registers the receiver and refreshes the waiting, order and
 * consult counts, and pushed messages can also update the waiting count. Entering a room is a
 * chain: fetch the first case, start the AV context, enter the room on the start broadcast, then
 * launch AvActivity on the room-created broadcast, with a delayed handler message as a timeout
 * guard.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.avsdk.Util;
import cn.lorlelia.lorlelia.doctor.avsdk.control.QavsdkControl;
import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.CustomDialog;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.data.DoctorInfo;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;
import cn.lorlelia.lorlelia.doctor.utils.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DoctorAuthInfoActivity extends BaseExistActivity {
	@ViewInject(R.id.scrollView) private ScrollView scrollView;
    @ViewInject(R.id.doctorIcon) private ImageView doctorIcon;
	@ViewInject(R.id.doctorName) private TextView doctorName;
    @ViewInject(R.id.hospitalName) private TextView hospitalName;
    @ViewInject(R.id.departmentName) private TextView departmentName;
    @ViewInject(R.id.introduction) private TextView introduction;
    @ViewInject(R.id.authSpeciality) private TextView authSpeciality;
    @ViewInject(R.id.certification) private TextView certification;
    @ViewInject(R.id.waitingNum) private TextView waitingNumTv;
    @ViewInject(R.id.unhandledOrder) private TextView unhandledOrder;
    @ViewInject(R.id.unhandledConsult) private TextView unhandledConsult;
    private JKProgressDialog enterRoomDialog;
    private JKProgressDialog loginDialog;
    private IntentFilter intentFilter;
    private QavsdkControl mQavsdkControl;
    /**
     * Set by getWaitingNum or a pushed message; enterVideoRoom does nothing useful until this is
     * above zero.
     */
    private int waitingNum;
    /**
     * meetingID, caseGuid and caseJson are filled from the first-case response in enterVideoRoom
     * and read later by the broadcast receiver when it enters the room and starts AvActivity.
     */
    private int meetingID;
    private String doctorGuid;
    private String caseGuid;
    private String caseJson;
    private BitmapUtils bmUtils;
    /**
     * Static, so the profile parsed here stays reachable from other classes after this activity is
     * gone; it stays null until the profile request succeeds.
     */
    public static DoctorInfo doctorInfo;
	public static final int MSG_CREATEROOM_TIMEOUT = 1;
	/**
	 * Milliseconds, so each step of entering a room gets 8 seconds before the timeout message
	 * fires.
	 */
	public static final int MAX_TIMEOUT = 8 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_auth_info);
        ViewUtils.inject(this);
        JKApplication app = (JKApplication) getApplication();
        bmUtils = app.getBmUtils();
        // Assumes LoginCallBack has already stored the user; a null userInfo would throw on the
        // next line.
        final UserInfo userInfo = LoginCallBack.userInfo;
        doctorGuid = userInfo.getDoctorGuid();

        // An empty guid is treated as an unverified account, which gets the local-profile branch
        // and never registers for AV broadcasts.
        if(!TextUtils.isEmpty(doctorGuid)) {
        	final JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_data), true, null);
            String url = "http://api.clinic.example/api/doctor/" + doctorGuid;
            JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this, dialog) {
                @Override
                protected void processResult(JSONObject jsonObj) {
                    try {
                        JSONObject data = jsonObj.getJSONObject("data");
                        doctorInfo = (DoctorInfo) JsonUtils.json2Java(DoctorInfo.class, data.toString());
                        doctorName.setText(doctorInfo.getDisplayName());
                        hospitalName.setText(doctorInfo.getHospitalName());
                        departmentName.setText(doctorInfo.getDepartmentName());
                        introduction.setText(doctorInfo.getIntroduction());
                        authSpeciality.setText(doctorInfo.getAuthSpeciality());
                        String academicTitle = doctorInfo.getAcademicTitle();
                        // With a title the label reads "certification | title"; with a null or
                        // empty title only the certification is shown.
                        if(academicTitle != null && academicTitle.length() > 0) {
                        	certification.setText(doctorInfo.getCertification() + " | " + academicTitle);
                        } else {
                        	certification.setText(doctorInfo.getCertification());
                        }
                        // 头像
                        int defaultImg = R.drawable.icon_doctor_male;
                        // Gender 2 switches the placeholder to the female icon; any other value
                        // keeps the male one, which is then only shown through the config's
                        // loading and failure drawables.
                        if(doctorInfo.getGender() == 2) {
                        	defaultImg = R.drawable.icon_doctor_female;
                        	doctorIcon.setImageResource(R.drawable.icon_doctor_female);
                        }
                        BitmapDisplayConfig config = new BitmapDisplayConfig();
        				config.setLoadFailedDrawable(getActivity().getResources().getDrawable(defaultImg));
        				config.setLoadingDrawable(getActivity().getResources().getDrawable(defaultImg));
                        String iconPath = doctorInfo.getIconPath();
        				if(iconPath != null && iconPath.length() > 0) {
                        	// A path without "http" anywhere is taken as relative and gets the
                        	// image server base prepended.
                        	if(iconPath.indexOf("http") == -1)
                        		iconPath = "http://img.clinic.example" + iconPath;
                        	// Collapses a doubled slash that follows an earlier "//", e.g.
                        	// "//h//a.png" becomes "//h/a.png", so joining base and path with both
                        	// slashes still gives one separator.
                        	iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
                        }
        				// The resolved icon URL is stored on the shared user record for reuse
        				// elsewhere; it may be null or empty when the profile has no icon.
        				LoginCallBack.userInfo.setDoctorIconPath(iconPath);
                        bmUtils.display(doctorIcon, iconPath, config);
                    } catch (JSONException e) {
                        LogUtils.e("query doctor error", e);
                    }
                }
            });

            // Kept only on this branch; with no doctor guid the receiver is never registered, so
            // the null checks on mQavsdkControl matter only in the timeout path.
            this.mQavsdkControl = app.getQavsdkControl();

    		// The four actions match the branches in mBroadcastReceiver; a non-null filter is also
    		// what onResume checks before registering.
    		intentFilter = new IntentFilter();
    		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE");
    		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE");
    		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE");
    		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE");
        } else {
        	doctorName.setText(userInfo.getRealName());
            hospitalName.setText(userInfo.getHospital());
            departmentName.setText(userInfo.getDepartment());
            certification.setText(userInfo.getTitle());
            // 头像
            String iconPath = userInfo.getLocalPath();
            doctorIcon.setImageResource(R.drawable.user_icon_male);
            // A stored local path wins even if decoding fails, in which case the male default set
            // just above stays.
            if (iconPath != null) {
            	Bitmap bitmap = Utils.getDiskBitmap(iconPath);
                if(bitmap != null) {
                	doctorIcon.setImageBitmap(bitmap);
                }
            } else {
            	if(userInfo.getGender() == 2)
                    doctorIcon.setImageResource(R.drawable.user_icon_female);
            }
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage(R.string.unverification_doctor_account);
			builder.setTitle(R.string.tips);
			builder.setPositiveButton(R.string.btn_contact, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// ACTION_CALL dials directly instead of opening the dialer, so the app needs
					// the call permission for this to start.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
					startActivity(intent);
				}

			});
			builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
        }
	}

	@OnClick(R.id.orderTab)
    public void showOrderPage(View view) {
		// Passes the tab view id and a page index to MainActivity; showPage then finishes this
		// screen.
		showPage(R.id.orderTab, 1);
    }

	@OnClick(R.id.consultTab)
    public void showConsultPage(View view) {
		showPage(R.id.consultTab, 2);
    }

	@OnClick(R.id.authButton)
	public void enterVideoRoom(View view) {
		// Both a queued patient and a doctor guid are required; otherwise only the "no video
		// waiting" toast appears.
		if(waitingNum > 0 && !TextUtils.isEmpty(doctorGuid)) {
			final JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_data), true, null);
        	HttpUtils httpUtils = new HttpUtils();
        	// 进入视频房间
			httpUtils.send(HttpRequest.HttpMethod.GET, "https://www.clinic.example/firstCase.do?doctorGuid=" + doctorGuid, new RequestCallBack<String>() {
	        	@Override
	            public void onFailure(HttpException e, String s) {
					dialog.dismiss();
	        		LogUtils.e("get case info error", e);
	            }

	        	@Override
	            public void onSuccess(ResponseInfo<String> responseInfo) {
	        		dialog.dismiss();
	            	// The raw body is kept because AvActivity receives the whole case JSON, not
	            	// just the guid and meeting id.
	            	caseJson = responseInfo.result;

					try {
						JSONObject jsonObj = new JSONObject(caseJson);
						caseGuid = jsonObj.getString("guid");
						meetingID = jsonObj.getInt("meetingId");
						loginDialog = JKProgressDialog.show(DoctorAuthInfoActivity.this,
								getResources().getString(R.string.loading_av_login), true, null);
						// The meeting password is passed as the signature for starting the AV
						// context; the result comes back asynchronously as
						// ACTION_START_CONTEXT_COMPLETE.
						String sig = jsonObj.getString("meetingPwd");
						mQavsdkControl.startContext(doctorGuid, sig);
						// Arms the timeout for the login step; the start-complete broadcast
						// removes it, so it only fires when that broadcast does not arrive in
						// time.
						handler.sendEmptyMessageDelayed(MSG_CREATEROOM_TIMEOUT, MAX_TIMEOUT);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(DoctorAuthInfoActivity.this, getText(R.string.no_video_waiting), Toast.LENGTH_SHORT).show();
					}
	            }
	        });
		} else {
        	Toast.makeText(this, getText(R.string.no_video_waiting), Toast.LENGTH_SHORT).show();
        }
    }

	private void getUnhandledOrder() {
    	String url = "http://api.clinic.example/api/order/countUnhandledOrder?userType=2&userGuid=" + doctorGuid;
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {
            @Override
            protected void processResult(JSONObject jsonObj) {
            	try {
            		int count = jsonObj.getInt("data");
            		// A count of zero or less hides the badge instead of showing "0".
            		if(count > 0) {
            			unhandledOrder.setVisibility(View.VISIBLE);
            			unhandledOrder.setText(String.valueOf(count));
            		} else {
            			unhandledOrder.setVisibility(View.GONE);
            		}
                } catch(Exception ex) {
                	LogUtils.e("get unhandled order count error", ex);
                }
            }
        });
    }

	private void getUnhandledConsult() {
    	String url = "http://api.clinic.example/api/user/consult/countUnhandledConsult?userType=2&userGuid=" + doctorGuid;
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {
            @Override
            protected void processResult(JSONObject jsonObj) {
            	try {
            		int count = jsonObj.getInt("data");
            		if(count > 0) {
            			unhandledConsult.setVisibility(View.VISIBLE);
            			unhandledConsult.setText(String.valueOf(count));
            		} else {
            			unhandledConsult.setVisibility(View.GONE);
            		}
                } catch(Exception ex) {
                	LogUtils.e("get unhandled consult count error", ex);
                }
            }
        });
    }

	private void getWaitingNum() {
		HttpUtils httpUtils = new HttpUtils();
		// Cache expiry 0 makes each resume fetch a fresh count instead of a cached GET response.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, "https://www.clinic.example/waitingNum.do?guid=" + doctorGuid, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException e, String s) {
            	LogUtils.e("get waiting number error", e);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.get_waitingnum_error),
						Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	// The body must be a bare integer such as "3"; any other text makes parseInt throw
            	// inside the callback.
            	waitingNum = Integer.parseInt(responseInfo.result);// 返回的是数字
				if (waitingNum > 0) {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					String tips = String.format(getResources().getString(R.string.video_queue_not_empty), waitingNum);
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
					waitingNumTv.setText(String.valueOf(waitingNum));
					waitingNumTv.setVisibility(View.VISIBLE);
				} else {
					waitingNumTv.setVisibility(View.GONE);
				}
            }
        });
    }

	/**
	 * pageID is the tab's view id and index its position; MainActivity reads them from the
	 * "showPage" and "showIndex" extras.
	 */
	private void showPage(int pageID, int index) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		Bundle bundleData = new Bundle();
		bundleData.putInt("showPage", pageID);
		bundleData.putInt("showIndex", index);
		intent.putExtras(bundleData);
		startActivityForResult(intent, 0);
		finish();
    }

	@Override
	protected void onPause() {
		// Mirrors onResume: the filter, and so the registration, exists only when the doctor guid
		// is non-empty, so register and unregister stay paired.
		if (!TextUtils.isEmpty(doctorGuid)) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The null check skips registration and all count requests for accounts without a doctor
		// guid.
		if (intentFilter != null) {
			registerReceiver(mBroadcastReceiver, intentFilter);
			if (!TextUtils.isEmpty(doctorGuid)) {
				getWaitingNum();
				getUnhandledConsult();
				getUnhandledOrder();
			}
		}

		super.onResume();
	}

    /**
	 * 处理推送的消息
	 */
    @Override
	public void processServerMsg(JSONObject json) {
		try {
			// Messages without a "waitingNum" key are ignored; a count of zero hides the badge.
			if (json.has("waitingNum")) {
				waitingNum = json.getInt("waitingNum");
				if (waitingNum != 0) {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					String tips = String.format(getResources()
							.getString(R.string.video_queue_not_empty), String.valueOf(waitingNum));
					Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
					waitingNumTv.setText(String.valueOf(waitingNum));
					waitingNumTv.setVisibility(View.VISIBLE);
				} else {
					waitingNumTv.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			LogUtils.e("get waiting number error", e);
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATEROOM_TIMEOUT: {
				// the timeout may fire while logging in, before the room dialog exists
				if (enterRoomDialog != null) {
					enterRoomDialog.dismiss();
				}
				if (loginDialog != null) {
					loginDialog.dismiss();
				}
				// Clears both room status flags so a later attempt does not see a create or close
				// still pending.
				if (mQavsdkControl != null) {
					mQavsdkControl.setCreateRoomStatus(false);
					mQavsdkControl.setCloseRoomStatus(false);
					Toast.makeText(getApplicationContext(), R.string.notify_network_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
			return false;
		}
	});

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Login finished: the pending timeout is cancelled before the result is checked, so a
			// failure code does not also produce the network error toast.
			if (action.equals("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE")) {
				handler.removeMessages(MSG_CREATEROOM_TIMEOUT);
				loginDialog.dismiss();
				// A missing extra defaults to 0, which counts as success.
				int mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
				if (mLoginErrorCode == 0) {
					String roomRoleValue = "doctor";
					if (Util.isNetworkAvailable(getApplicationContext())) {
						enterRoomDialog = JKProgressDialog.show(DoctorAuthInfoActivity.this,
								getResources().getString(R.string.loading_enter_room), true, null);
						// The room is entered and the second timeout armed only when the context
						// and its audio control exist; otherwise the enter-room dialog stays up
						// with no timeout.
						if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
						 && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
							mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
							mQavsdkControl.enterRoom(meetingID, roomRoleValue);
							handler.sendEmptyMessageDelayed(MSG_CREATEROOM_TIMEOUT, MAX_TIMEOUT);
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
					}
				} else if (mLoginErrorCode == 1502) {
					Toast.makeText(getApplicationContext(), getString(R.string.av_login_error_wrong_phone),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.av_login_error), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE")) {
				// Only clears the stopping flag; no dialog or timeout is tied to closing the
				// context.
				mQavsdkControl.setIsInStopContext(false);
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE")) {
				// Room step finished, so its dialog and timeout are cleared before the result is
				// read.
				enterRoomDialog.dismiss();
				handler.removeMessages(MSG_CREATEROOM_TIMEOUT);
				int mCreateRoomErrorCode = intent.getIntExtra("av_error_result", 0);
				if (mCreateRoomErrorCode == 0) {
					// 视频聊天
					Intent avIntent = new Intent(DoctorAuthInfoActivity.this, AvActivity.class).putExtra("relationId", meetingID).putExtra("selfIdentifier", doctorGuid)
																																.putExtra("doctorGuid", doctorGuid)
																																.putExtra("caseGuid", caseGuid)
																																.putExtra("caseJson", caseJson);
					// meetingID is passed as the relation id and the doctor guid as both the self
					// identifier and the doctor guid.
					startActivityForResult(avIntent, 0);
				} else {
					// On failure the audio service started before enterRoom is stopped again, with
					// the same null checks as when it was started.
					enterRoomDialog.dismiss();
					if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
							&& mQavsdkControl.getAVContext().getAudioCtrl() != null) {
						mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
					}
				}
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE")) {

			}
		}
	};


}
