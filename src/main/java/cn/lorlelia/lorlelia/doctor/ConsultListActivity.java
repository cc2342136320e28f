/*
 * Lists the logged-in doctor's consultations page by page inside a swipe layout and opens a thread
 * on tap. doSearch(1) reloads from the first page and replaces the rows, while doSearch(2) appends
 * the page that currentPage points at. onRefresh and onLoad set currentPage before calling it.
 * Each row shows the avatar, patient name, status, title and time, and a tap starts
 * ConsultDetailActivity for a result. A RESULT_OK coming back, which the detail screen sets after
 * a reply is sent, reloads page one.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.components.SwipeRefreshLayout;
import cn.lorlelia.lorlelia.doctor.data.ConsultInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询列表
 */
@SuppressLint("InflateParams")
public class ConsultListActivity extends BaseExistActivity implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {
	// 咨询列表
	@ViewInject(R.id.consultListLayout)
	private LinearLayout consultListLayout;
	// 上下滚动
	@ViewInject(R.id.swipeLayout)
	private SwipeRefreshLayout swipeLayout;
	// 请求列表时的加载框
	private JKProgressDialog loadingDialog;
	// 当前打开了几页
	private int currentPage = 1;
	// 患者展位图
	private BitmapUtils bmUtils;
	/**
	 * Shared placeholder config: every row's avatar shows the male user icon while loading or on
	 * failure.
	 */
	private BitmapDisplayConfig config;

	private LayoutInflater inflater;
	// 每页显示条数
	private int pageSize = 10;


	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_list);
		ViewUtils.inject(this);

		// This activity answers both the pull-to-refresh and the load-more gestures.
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadListener(this);

		inflater = getLayoutInflater();
		bmUtils = ((JKApplication) getApplication()).getBmUtils();
		config = new BitmapDisplayConfig();
		config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.user_icon_male));
		config.setLoadingDrawable(getResources().getDrawable(R.drawable.user_icon_male));

		doSearch(1);
	}

	// 回复后将返回刷新结果列表
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only the result code decides whether to reload.
		if (resultCode == RESULT_OK) {//刷新列表
			currentPage = 1;
			doSearch(1);
		}
	}

	/**
	 * searchType 1 is a refresh that clears the list first; any other value is a load-more that
	 * appends and, on failure, steps currentPage back.
	 */
	private void doSearch(final int searchType) {
		loadingDialog = JKProgressDialog.show(ConsultListActivity.this, getString(R.string.loading), false, null);
		// currentPage is sent as firstIndex, e.g. the second load-more after startup requests
		// firstIndex=3 with pageSize=10.
		String url = "https://api.health-consult.example/api/user/consult/list?type=2&userGuid=" + LoginCallBack.userInfo.getDoctorGuid() + "&firstIndex=" + currentPage + "&pageSize=" + pageSize;
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(ConsultListActivity.this, loadingDialog) {
			@Override
			public void onFailure(HttpException error, String msg) {
				super.onFailure(error, msg);
				// 加载失败：收起提示，下次上拉仍加载这一页
				if (searchType == 1) {
					swipeLayout.setRefreshing(false);
				} else {
					swipeLayout.setLoading(false);
					currentPage--;
				}
			}

			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					if (searchType == 1) {
						// Clearing happens only once the new page has arrived, so a failed refresh
						// keeps the old rows.
						consultListLayout.removeAllViews();
						swipeLayout.setRefreshing(false);
					} else {
						swipeLayout.setLoading(false);
					}

					// Rows are read from data.data; an empty array adds nothing, so the spinner
					// just stops.
					JSONArray consultData = jsonObj.getJSONObject("data").getJSONArray("data");
					for (int i = 0; i < consultData.length(); i++) {
						final ConsultInfo consult = (ConsultInfo) JsonUtils.json2Java(ConsultInfo.class, consultData.getJSONObject(i).toString());
						View consultItem = inflater.inflate(R.layout.consult_item, null);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						consultItem.setLayoutParams(layoutParam);
						// 头像
						ImageView userIcon = (ImageView) consultItem.findViewById(R.id.userIcon);
						String iconPath = consult.getUserIcon();
						// Same normalization as the detail screen: a path without "http" gets the
						// image host prefix, then a doubled "//" after the host is collapsed to
						// "/".
						if (iconPath != null && iconPath.length() > 0) {
							if (iconPath.indexOf("http") == -1) {
								iconPath = "http://img.health-consult.example" + iconPath;
							}
							iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
						}
						bmUtils.display(userIcon, iconPath, config);

						TextView userName = (TextView) consultItem.findViewById(R.id.userName);
						userName.setText(consult.getUserName());

						int status = consult.getStatus();
						TextView consultStatus = (TextView) consultItem.findViewById(R.id.consultStatus);
						// Status 2 and 1 get blue text and 3 keeps the layout's colour; any other
						// value leaves the status view as inflated.
						switch (status) {
						case 2:
							consultStatus.setText(getResources().getString(R.string.consult_new_ask));
							consultStatus.setTextColor(getResources().getColor(R.color.main_blue));
							break;
						case 1:
							consultStatus.setText(getResources().getString(R.string.consult_replied));
							consultStatus.setTextColor(getResources().getColor(R.color.main_blue));
							break;
						case 3:
							consultStatus.setText(getResources().getString(R.string.consult_finished));
							break;
						}

						TextView consultTitle = (TextView) consultItem.findViewById(R.id.consultTitle);
						consultTitle.setText(consult.getTitle());

						TextView consultTime = (TextView) consultItem.findViewById(R.id.consultTimeTv);
						consultTime.setText(consult.getTime());

						consultItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								Bundle data = new Bundle();
								data.putSerializable("consultGuid", consult.getGuid());

								intent.putExtras(data);
								intent.setClass(ConsultListActivity.this, ConsultDetailActivity.class);

								// Started for a result so that the reply flag set by the detail
								// screen comes back to onActivityResult.
								startActivityForResult(intent, 0);
							}
						});
						consultListLayout.addView(consultItem);
					}
				} catch (JSONException e) {
					LogUtils.e("parse patient data error", e);
				}
			}
		});
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		currentPage = 1;
		doSearch(1);
	}

	//上滑翻页
	@Override
	public void onLoad() {
		// The page is advanced before the request and onFailure undoes it, so e.g. a failed load
		// from page 1 to page 2 leaves currentPage at 1.
		currentPage++;
		doSearch(2);
	}
}
