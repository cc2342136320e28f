/*
 * Shows one consultation thread to a doctor and lets the doctor reply to it. onCreate takes the
 * consultation guid from the launching intent, or from a push-notification payload when the screen
 * was opened from a push click. doSearch then loads the thread and fills the header, the thumbnail
 * strip and the message bubbles, and scrolls to the end when opened from a push. sendReply posts
 * the doctor's text, and on success addReply2View appends it as a new bubble and marks the result
 * RESULT_OK for the caller. The static fields currentConsultGuid and instance expose the open
 * thread to other code, with instance set only between onResume and onPause.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.data.ConsultInfo;
import cn.lorlelia.lorlelia.doctor.data.DoctorInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询交流
 */
@SuppressLint("InflateParams") public class ConsultDetailActivity extends Activity {
	/**
	 * Set in onCreate to the guid actually shown, whether it came from the intent or from a push
	 * payload; static so it can be read without a reference to the activity.
	 */
	public static String currentConsultGuid;
	/**
	 * Used in pixels both as the gap above each message bubble and as the top, left and bottom
	 * margins of each thumbnail cell.
	 */
	private static final int REPLY_MARGIN_TOP = 10;

	public static ConsultDetailActivity instance;

	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.saveText)
	private TextView saveText;
	@ViewInject(R.id.backText)
	private TextView backText;
	// 滚动容器
	@ViewInject(R.id.consultScrollView)
	private ScrollView consultScrollView;
	// 咨询详情容器
	@ViewInject(R.id.consultDetailLayout)
	private LinearLayout consultDetailLayout;
	// 原始图片列表
	@ViewInject(R.id.casePic)
	private HorizontalScrollView casePic;
	// 展现缩略图的layout
	@ViewInject(R.id.picLayout)
	private LinearLayout picLayout;
	// 回复按钮栏
	@ViewInject(R.id.replyLayout)
	private LinearLayout replyLayout;
	// 咨询标题
	@ViewInject(R.id.consultDetailTitle)
	private TextView consultDetailTitle;
	// 咨询内容
	@ViewInject(R.id.consultContent)
	private TextView consultContent;
	// 咨询时间
	@ViewInject(R.id.consultTime)
	private TextView consultTime;
	// 患者名称
	@ViewInject(R.id.patientName)
	private TextView patientName;
	// 患者年龄
	@ViewInject(R.id.patientAge)
	private TextView patientAge;
	// 患者头像
	@ViewInject(R.id.patientIcon)
	private ImageView patientIcon;
	// 发送回复按钮
	@ViewInject(R.id.sendBtn)
	private Button sendBtn;
	// 输入的回复内容
	@ViewInject(R.id.replyText)
	private EditText replyText;

	/**
	 * Filled from the loaded thread and sent as the userGuid of every reply, so it is null until
	 * doSearch has received the thread.
	 */
	private String patientGuid; // 患者guid

	private BitmapUtils bmUtils;

	private LayoutInflater inflater;

	private JKProgressDialog loadingDialog;

	private int screenWidth;
	// 缩略图宽度
	private int width;
	// 缩略图高度
	private int height;

	/**
	 * Placeholder configs: doctorCfg gets a fixed doctor image here, while patientCfg gets its
	 * loading and failure images only after doSearch learns the patient's gender.
	 */
	private BitmapDisplayConfig patientCfg;
	private BitmapDisplayConfig doctorCfg;

	/**
	 * Switched to the female icon when the thread reports gender 2; it is never switched back
	 * within one activity instance.
	 */
	private int defaultImg = R.drawable.user_icon_male;

	// 由推送消息打开时，是否主动滚动到底部
	private boolean moveToBottom;
	/**
	 * Normalized image URL of the patient, reused for the header avatar, for every patient bubble
	 * in the loaded thread and for patient bubbles added later.
	 */
	private String patientIconPath;

	private String consultGuid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, because requesting a
		// window feature after content has been added throws; its layout is then set with
		// setFeatureInt afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.consult_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.save_title);
		// Injection fills the @ViewInject fields and binds the @OnClick and @OnFocusChange
		// methods; every field access below depends on it running first.
		ViewUtils.inject(this);

		titleText.setText(R.string.consult_detail_label);
		saveText.setVisibility(View.INVISIBLE);
		backText.setVisibility(View.VISIBLE);

		inflater = getLayoutInflater();

		// Guid passed by the list screen; it is replaced below when a push click carries one.
		consultGuid = (String) getIntent().getSerializableExtra("consultGuid");

		XGPushClickedResult click = XGPushManager.onActivityStarted(this);//判断是否是信鸽推送消息的打开事件
		if (click != null) {//由消息打开
			String consultInfo = click.getCustomContent();
			if (consultInfo != null && consultInfo.length() != 0) {

				try {
					// The payload is read as JSON with a guid key; on a parse failure the intent
					// guid is kept and no auto-scroll happens.
					consultGuid = new JSONObject(consultInfo).getString("guid");
					moveToBottom = true;
				} catch (Exception e) {
					LogUtils.e("parse consult guid error", e);
				}

			}
		}
		currentConsultGuid = consultGuid;

		// 缩略图
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Thumbnail size derived from the screen width, e.g. 1080 px gives width (int)(1080 / 3.3)
		// = 327 and height 327 * 4 / 3 = 436.
		width = (int) (screenWidth / 3.3);
		height = width * 4 / 3;
		// end

		// 头像
		bmUtils = ((JKApplication) getApplication()).getBmUtils();
		doctorCfg = new BitmapDisplayConfig();
		doctorCfg.setLoadFailedDrawable(getResources().getDrawable(R.drawable.icon_doctor_male));
		doctorCfg.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_doctor_male));

		patientCfg = new BitmapDisplayConfig();
		// end

		doSearch();

		instance = this;
	}

	private void doSearch() {
		loadingDialog = JKProgressDialog.show(ConsultDetailActivity.this, getString(R.string.loading), false, null);
		String url = "https://api.health-consult.example/api/user/consult/" + consultGuid;
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(ConsultDetailActivity.this, loadingDialog) {
			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					// Only the data object of the response is mapped into ConsultInfo; a missing
					// data key throws JSONException, which is logged and leaves the fields
					// unfilled.
					ConsultInfo consult = (ConsultInfo) JsonUtils.json2Java(ConsultInfo.class, jsonObj.getJSONObject("data").toString());
					// 患者信息
					patientGuid = consult.getUserGuid();
					// 当前状态为终止，则隐藏回复按钮
					if (consult.getStatus() == 3) {
						replyLayout.setVisibility(View.GONE);
					}
					// The title is wrapped in <u> and passed through Html.fromHtml to show it
					// underlined, so any markup inside the title is interpreted too.
					consultDetailTitle.setText(Html.fromHtml("<u>" + consult.getTitle() + "</u>"));
					consultContent.setText(consult.getContent());
					consultTime.setText(consult.getTime());
					patientName.setText(consult.getUserName());
					patientAge.setText(String.valueOf(consult.getAge()));
					int patientGender = consult.getGender();
					// Gender 2 switches the age badge background and the patient placeholder; any
					// other value keeps the male defaults.
					if (patientGender == 2) {
						patientAge.setBackgroundResource(R.drawable.female);
						defaultImg = R.drawable.user_icon_female;
					}
					// The placeholders are set before the first display call below, so the header
					// avatar and every patient bubble use them.
					patientCfg.setLoadFailedDrawable(getResources().getDrawable(defaultImg));
					patientCfg.setLoadingDrawable(getResources().getDrawable(defaultImg));
					patientIconPath = consult.getUserIcon();

					if (patientIconPath != null && patientIconPath.length() > 0) {
						// Paths that contain "http" nowhere are treated as relative and prefixed
						// with the image host.
						if (patientIconPath.indexOf("http") == -1) {
							patientIconPath = "http://img.health-consult.example" + patientIconPath;
						}
						patientIconPath = patientIconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
					}

					bmUtils.display(patientIcon, patientIconPath, patientCfg);
					// 图片列表
					List<String> iconList = consult.getIconList();
					for (int i = 0; i < iconList.size(); i++) {
						// 设置图片区可见
						if (casePic.getVisibility() != View.VISIBLE) {
							casePic.setVisibility(View.VISIBLE);
						}
						// Each thumbnail gets a gray, fixed-size cell with the image view inside
						// it, appended left to right in picLayout.
						LinearLayout layout = new LinearLayout(getActivity());
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width, height);
						layout.setBackgroundColor(getResources().getColor(R.color.bg_gray));
						layoutParam.setMargins(REPLY_MARGIN_TOP, REPLY_MARGIN_TOP, 0, REPLY_MARGIN_TOP);
						layout.setLayoutParams(layoutParam);
						picLayout.addView(layout);

						ImageView imgView = new ImageView(getActivity());
						layout.addView(imgView);

						// Every thumbnail's click handler gets the full URL list plus its own
						// path, so the image viewer can open at the tapped image.
						final String[] urlArray = new String[iconList.size()];
						iconList.toArray(urlArray);

						final String path = iconList.get(i);
						bmUtils.display(imgView, path);

						imgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((JKApplication) getApplication()).showImage(ConsultDetailActivity.this, urlArray, path);
							}
						});
					}
					// 对话列表
					List<ConsultInfo> replyList = consult.getReplyList();
					for (int i = 0; i < replyList.size(); i++) {
						View consultDetailView = inflater.inflate(R.layout.consult_detail_item, null);
						final ConsultInfo reply = replyList.get(i);
						// 回复内容
						TextView replyContent = (TextView) consultDetailView.findViewById(R.id.consultContent);
						replyContent.setText(reply.getContent());

						// 回复时间
						TextView replyTime = (TextView) consultDetailView.findViewById(R.id.consultTime);
						replyTime.setText(reply.getTime());

						LinearLayout.LayoutParams replyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						replyParam.topMargin = REPLY_MARGIN_TOP;
						consultDetailView.setLayoutParams(replyParam);
						// 发送者头像
						ImageView replyPatientIcon = (ImageView) consultDetailView.findViewById(R.id.patientIcon);
						replyPatientIcon.setVisibility(View.INVISIBLE);
						// sendType 1 draws the bubble with the patient background and avatar;
						// every other value is drawn as a doctor message with the doctor's avatar.
						if (reply.getSendType() == 1) {
							replyContent.setBackgroundResource(R.drawable.reply1);
							replyPatientIcon.setVisibility(View.VISIBLE);
							if (patientIconPath != null && patientIconPath.length() > 0) {
								if (patientIconPath.indexOf("http") == -1) {
									patientIconPath = "http://img.health-consult.example" + patientIconPath;
								}
								patientIconPath = patientIconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
							}
							bmUtils.display(replyPatientIcon, patientIconPath, patientCfg);
						} else {
							ImageView doctorIcon = (ImageView) consultDetailView.findViewById(R.id.doctorIcon);
							doctorIcon.setVisibility(View.VISIBLE);

							// Reads the doctor's icon from the static doctorInfo of
							// DoctorAuthInfoActivity, so that field must already be set when the
							// thread loads.
							String iconPath = DoctorAuthInfoActivity.doctorInfo.getIconPath();
							if (iconPath != null && iconPath.length() > 0) {
								if (iconPath.indexOf("http") == -1) {
									iconPath = "http://img.health-consult.example" + iconPath;
								}
								iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
							}
							bmUtils.display(doctorIcon, iconPath, doctorCfg);
						}

						consultDetailLayout.addView(consultDetailView);
					}
					// 由消息打开，自动滚动到底部，查看新信息
					if (moveToBottom) {
						// Posting defers the scroll until the views just added have been laid out;
						// scrolling at once could stop short of them.
						consultScrollView.post(new Runnable() {
							public void run() {
								consultScrollView.fullScroll(View.FOCUS_DOWN);
							}
						});
					}
				} catch (JSONException e) {
					LogUtils.e("parse patient data error", e);
				}
			}
		});
	}

	//输入框获取焦点时，滚动到底部
	@OnFocusChange(R.id.replyText)
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			consultScrollView.fullScroll(View.FOCUS_DOWN);
		}
	}

	//发送回复
	@OnClick(R.id.sendBtn)
	public void sendReply(View v) {
		final String reply = replyText.getText().toString();
		// Only an empty input is skipped; nothing is trimmed, so whitespace-only text is still
		// sent.
		if (reply.length() > 0) {
			ConsultInfo consult = new ConsultInfo();
			consult.setContent(reply);
			consult.setDoctorGuid(LoginCallBack.userInfo.getDoctorGuid());
			consult.setReplyTo(consultGuid);
			// sendType 2 marks the message as the doctor's, matching how addReply2View draws type
			// 2.
			consult.setSendType(2);
			consult.setUserGuid(patientGuid);

			String url = "https://api.health-consult.example/api/user/consult/send";
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(consult), new BaseRequestCallBack(ConsultDetailActivity.this) {
				@Override
				protected void processResult(JSONObject jsonObj) {
					setResult(RESULT_OK);// 返回时刷新咨询列表
					// 在容器尾部添加新增项
					addReply2View(reply, true, 2);
				}
			});
		}
	}

	// 往列表中追加对话
	public void addReply2View(String reply, boolean collapseInput, int type) {
		// Builds one bubble from the item layout without a time line; type 2 draws the doctor side
		// and any other type the patient side, and the view is scrolled to the end afterwards in
		// every case.
		View consultDetailView = inflater.inflate(R.layout.consult_detail_item, null);
		// 回复内容
		TextView replyContent = (TextView) consultDetailView.findViewById(R.id.consultContent);
		replyContent.setText(reply);

		// 发送者头像
		ImageView replyPatientIcon = (ImageView) consultDetailView.findViewById(R.id.patientIcon);
		if (type == 2) {
			replyPatientIcon.setVisibility(View.INVISIBLE);
			ImageView doctorIcon = (ImageView) consultDetailView.findViewById(R.id.doctorIcon);
			doctorIcon.setVisibility(View.VISIBLE);

			DoctorInfo doctorInfo = DoctorAuthInfoActivity.doctorInfo;
			String iconPath = doctorInfo.getIconPath();
			if (iconPath != null && iconPath.length() > 0) {
				if (iconPath.indexOf("http") == -1) {
					iconPath = "http://img.health-consult.example" + iconPath;
				}
				iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
			}
			bmUtils.display(doctorIcon, iconPath, doctorCfg);
		} else {
			replyContent.setBackgroundResource(R.drawable.reply1);
			replyPatientIcon.setVisibility(View.VISIBLE);
			if (patientIconPath != null && patientIconPath.length() > 0) {
				if (patientIconPath.indexOf("http") == -1) {
					patientIconPath = "http://img.health-consult.example" + patientIconPath;
				}
				patientIconPath = patientIconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
			}
			bmUtils.display(replyPatientIcon, patientIconPath, patientCfg);
		}

		// 回复时间
		TextView replyTime = (TextView) consultDetailView.findViewById(R.id.consultTime);
		// The method receives no timestamp, so the time line is hidden rather than left empty.
		replyTime.setVisibility(View.GONE);

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = REPLY_MARGIN_TOP;
		consultDetailView.setLayoutParams(layoutParam);

		consultDetailLayout.addView(consultDetailView);

		if (collapseInput) {
			replyText.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through the input field's window token.
			imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
		}

		// Posted for the same reason as in doSearch: the new bubble has to be laid out before
		// fullScroll can reach it.
		consultScrollView.post(new Runnable() {  
		        public void run() {  
		        	consultScrollView.fullScroll(View.FOCUS_DOWN);  
		        }  
		});
	}

	//返回键退出
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		// instance is non-null only while this screen is in the foreground; onPause clears it
		// again.
		instance = this;

		super.onResume();
	}

	@Override
	protected void onPause() {
		instance = null;

		super.onPause();
	}
}
