/*
 * Main tabbed screen shown after login. When LoginCallBack.userInfo is null, onCreate sends the
 * user to LoginActivity and stops; otherwise it builds user-center, order and consult tabs,
 * selects the tab and radio button given by the launching intent, attaches a left sliding menu,
 * fetches live-broadcast info and checks for updates. The radio group drives showPage, which maps
 * each radio id to a tab tag and a title. Side-menu entries are bound each time the menu opens.
 * Logout clears the stored user, notifies the server, stops the heartbeat service and returns to
 * login.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.service.LoginHeartBeatService;
import cn.lorlelia.lorlelia.doctor.utils.DBUtils;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.UpdateManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity {

	@ViewInject(R.id.main_tab_group)
	private RadioGroup radioGroup;
	
	@ViewInject(R.id.titleText)
	private TextView titleText;
	
	@ViewInject(R.id.menuIcon)
	private ImageView menuIcon;
	
	@ViewInject(R.id.adLayout)
	private LinearLayout adLayout;
	
	@ViewInject(R.id.bulletRed)
	private ImageView bulletRed;
	
	@ViewInject(R.id.liveName)
	private TextView liveName;
	
	@ViewInject(R.id.closeAdBtn)
	private ImageView closeAdBtn;	
	
	private TabHost tabHost;
	
	private SlidingMenu slidingMenu;
	
	/**
	 * Menu listeners are created on the first menu open and reused afterwards.
	 */
	private AboutUsClickListener aboutusListener;
	private LogoutClickListener logoutListener;
	private InviteClickListener inviteListener;
	private ShowLiveClickListener showLiveListener;
	private UpdatePwdClickListener updatePwdListener;
	
	/**
	 * Time of the last back press; starting at 0 makes the first press always show the exit hint.
	 */
	private long mPressedTime = 0;
	
	/**
	 * Stays null until getLive receives data, and ShowLiveClickListener checks for that.
	 */
	private String liveUrl;
	private String name;
	private ImageView leftBulletRed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
				R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.app_name);
		menuIcon.setVisibility(View.VISIBLE);
		
		tabHost =getTabHost();
		// 标签页和直播信息都需要登录用户，未登录时转到登录界面
		if(LoginCallBack.userInfo == null){
			// With no user, showPage starts LoginActivity and finishes this activity; returning
			// here skips the tab, menu and live setup, which read user data.
			showPage(R.id.userCenterTab);
			return;
		}
		
	    //用戶中心
		Intent userCenterIntent = new Intent().setClass(this, DoctorAuthInfoActivity.class);
		TabHost.TabSpec userCenterSpec = tabHost.newTabSpec("userCenter").setIndicator(getResources().getText(R.string.tab_user_center)).setContent(userCenterIntent);
		tabHost.addTab(userCenterSpec);
		
		//訂單列表
	    Intent orderIntent = new Intent().setClass(this, OrderListActivity.class);
	    TabHost.TabSpec orderSpec = tabHost.newTabSpec("order").setIndicator(getResources().getText(R.string.tab_order)).setContent(orderIntent);
	    tabHost.addTab(orderSpec);

	    //咨詢
	    Intent consultIntent = new Intent().setClass(this, ConsultListActivity.class);
	    TabHost.TabSpec consultSpec = tabHost.newTabSpec("consult").setIndicator(getResources().getText(R.string.tab_consult)).setContent(consultIntent);
	    tabHost.addTab(consultSpec); 
	    
	    Intent intent = getIntent();
	    //初始化顯示界面
	    showPage(intent.getIntExtra("showPage", R.id.userCenterTab));
	    tabHost.setCurrentTab(intent.getIntExtra("showIndex", 0));
	    RadioButton rb = (RadioButton)(radioGroup.getChildAt(intent.getIntExtra("showIndex", 0)));
	    rb.setChecked(true);
		
		//侧边栏
		slidingMenu =new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT); 
		slidingMenu.setMenu(R.layout.leftmenu);
		// Menu views are looked up and bound on every open, since the menu layout is only attached
		// by setMenu; opening also hides the title bar's red dot.
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				if(aboutusListener == null){
					aboutusListener = new AboutUsClickListener();
				}
				LinearLayout aboutusLayout = (LinearLayout) MainActivity.this.findViewById(R.id.aboutusLayout);
				aboutusLayout.setOnClickListener(aboutusListener);
				
				if(logoutListener == null){
					logoutListener = new LogoutClickListener();
				}
				Button logoutBtn = (Button) MainActivity.this.findViewById(R.id.logoutBtn);
				logoutBtn.setOnClickListener(logoutListener);
				
				if(inviteListener == null){
					inviteListener = new InviteClickListener();
				}
				LinearLayout inviteLayout = (LinearLayout) MainActivity.this.findViewById(R.id.inviteLayout);
				inviteLayout.setOnClickListener(inviteListener);
				
				if(showLiveListener == null){
					showLiveListener = new ShowLiveClickListener();
				}
				LinearLayout liveLayout = (LinearLayout) MainActivity.this.findViewById(R.id.liveLayout);
				liveLayout.setOnClickListener(showLiveListener);
				
				if(updatePwdListener == null){
					updatePwdListener = new UpdatePwdClickListener();
				}
				LinearLayout updatePwdLayout = (LinearLayout) MainActivity.this.findViewById(R.id.updatePwdLayout);
				updatePwdLayout.setOnClickListener(updatePwdListener);
				
				if(bulletRed.getVisibility() == View.VISIBLE){
					bulletRed.setVisibility(View.GONE);
				}
			}
		});
		
		leftBulletRed = (ImageView) findViewById(R.id.leftBulletRed);
		// The request is asynchronous, so liveUrl and the ad stay unset until the reply arrives.
		getLive();
		
		UpdateManager manager = new UpdateManager(this);
        // 检查软件更新
        manager.checkUpdate();
	
	}
	
	@OnRadioGroupCheckedChange(R.id.main_tab_group)
	public void changePage(RadioGroup group, int checkedId) {
		showPage(checkedId);
    }
	
	@OnClick(R.id.menuIcon)
	public void showMenu(View view){
		slidingMenu.showMenu();
	}
	
	/**
	 * Radio ids other than these three are ignored; only the user-center case checks for a
	 * logged-in user.
	 */
	private void showPage(int id) {
		switch (id) {
		case R.id.userCenterTab:
			if(LoginCallBack.userInfo == null){
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				tabHost.setCurrentTabByTag("userCenter");
				titleText.setText(R.string.doctor_auth);
			}
			break;
		case R.id.orderTab:
			tabHost.setCurrentTabByTag("order");
			titleText.setText(R.string.order_list);
			break;
	    case R.id.consultTab:
	    	tabHost.setCurrentTabByTag("consult");
	    	titleText.setText(R.string.consult_label);
			break;    
		}
	}
	
	private void getLive(){
		String url = "http://api.health-helper.example/api/live/info";
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {
			
			@Override
			protected void processResult(JSONObject jsonObj) {
				// A reply without "data" changes nothing, leaving the ad and both red dots as they
				// were.
				if(jsonObj.has("data")){
					adLayout.setVisibility(View.VISIBLE);
					bulletRed.setVisibility(View.VISIBLE);
					leftBulletRed.setVisibility(View.VISIBLE);
					try {
						JSONObject data = jsonObj.getJSONObject("data");
						name = data.getString("name");
						liveName.setText(name);
						// The user's GUID is appended as a query, e.g. a url of ".../live" becomes
						// ".../live?guid=" followed by the GUID.
						liveUrl = data.getString("url")+"?guid="+LoginCallBack.userInfo.getGuid();
						// Replacing the field means the side menu's live entry picks up this
						// listener on its next open.
						showLiveListener = new ShowLiveClickListener();
						adLayout.setOnClickListener(showLiveListener);
						
						closeAdBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								adLayout.setVisibility(View.GONE);
							}
						});
					} catch (JSONException e) {
						// The ad and red dots are already visible when a missing key is logged
						// here.
						LogUtils.e("parse live data error", e);
					}
				}
			}
		});
	}
	
	/**
	 * 菜单点击后跳转到关于我们页面
	 *
	 */
	class AboutUsClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, AboutusActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * 菜单点击后跳转到二维码页面
	 *
	 */
	class InviteClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, QrcodeActivity.class);
			startActivityForResult(intent, 0);
		}
		
	}
	
	/**
	 * 菜单点击后跳转到修改密码页面
	 *
	 */
	class UpdatePwdClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, UpdatePasswordActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the side menu instead of an options menu.
		slidingMenu.showMenu();
		return true;
	}
	
	/**
	 * 退出登录
	 *
	 */
	class LogoutClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try {
				// Removing every stored UserInfo row clears the saved login; a database error is
				// only logged and logout goes on.
				DBUtils.db.deleteAll(UserInfo.class);
			} catch (DbException e) {
				LogUtils.e("delete user info error", e);
			}
			
			XGPushManager.registerPush(MainActivity.this,"*");
			
			// The side menu only exists after onCreate's login check, so userInfo is expected to
			// be set when this runs.
			if(!TextUtils.isEmpty(LoginCallBack.userInfo.getDoctorGuid())){
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://www.health-helper.example/appLogin.do?type=1&online=false&doctorGuid="+LoginCallBack.userInfo.getDoctorGuid(), new RequestCallBack<String>(){
					public void onFailure(HttpException error, String msg) {
					}
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}
				});
			}
			
			// Cleared after the request is sent, because building its URL reads the doctor GUID.
			LoginCallBack.userInfo = null;
			
			//停止心跳服务
			Intent serviceIntent = new Intent(MainActivity.this, LoginHeartBeatService.class);
			stopService(serviceIntent);
			
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, 0);
			// Finishing keeps the back button from returning to this screen after logout.
			finish();
			
		}
		
	}
	
	class ShowLiveClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Null or empty means no live info has arrived, so only a toast is shown.
			if(TextUtils.isEmpty(liveUrl)){
				Toast.makeText(getApplicationContext(), R.string.no_live, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(bulletRed.getVisibility() == View.VISIBLE){
				bulletRed.setVisibility(View.GONE);
			}
			if(leftBulletRed.getVisibility() == View.VISIBLE){
				leftBulletRed.setVisibility(View.GONE);
			}
			// Opening the live hides both red dots and the ad banner, then hands the URL to any
			// app that handles ACTION_VIEW.
			adLayout.setVisibility(View.GONE);
			Intent intent = new Intent();        
	        intent.setAction(Intent.ACTION_VIEW);    
	        Uri content_url = Uri.parse(liveUrl);   
	        intent.setData(content_url);         
	        startActivity(intent);        
		}
		
	}
	
	@Override
	public void onBackPressed() {
		long mNowTime=System.currentTimeMillis();//获取本次按键时间      
		// A first press at time t is over 2000 ms past 0, so it shows the hint and stores t; a
		// second press at t+1500 finishes and ends the process, while one at t+2500 only shows the
		// hint again.
		if((mNowTime - mPressedTime) > 2000){//比较两次按键时间差      
		     Toast.makeText(this, R.string.exist_tip, Toast.LENGTH_SHORT).show();      
		     mPressedTime = mNowTime;     
		}     
		else{//退出程序      
		     finish();       
		     System.exit(0);      
		} 
	}
}
