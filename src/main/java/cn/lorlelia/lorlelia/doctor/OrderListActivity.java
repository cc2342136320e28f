/*
 * Shows the logged-in doctor's orders one page at a time, filtered by status tabs, and lets the
 * doctor open an order's details, enter a video room or finish a video order. doSearch builds the
 * query from currentPage, pageSize and status. When it loads page 1 it clears the list, and on
 * success it appends one inflated row per returned order. The tab handlers, onRefresh, finishing
 * an order and the close-room broadcast all reset to page 1, while onLoad moves currentPage
 * forward until it passes totalPage. Entering a room is a chain: the room button fetches a
 * signature and calls startContext, the start-context broadcast calls enterRoom and arms a
 * timeout, and the room-create broadcast cancels that timeout and opens AvActivity. meetingID,
 * orderGuid and doctorGuid are set by the click and read later by the receiver, which is
 * registered only between onResume and onPause.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.avsdk.Util;
import cn.lorlelia.lorlelia.doctor.avsdk.control.QavsdkControl;
import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.CustomDialog;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.components.SwipeRefreshLayout;
import cn.lorlelia.lorlelia.doctor.data.OrderInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分页查询订单
 * 
 */
@SuppressLint("InflateParams")
public class OrderListActivity extends BaseExistActivity implements
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {
    /**
     * Delay in milliseconds (8 s) between calling enterRoom and the timeout message firing, unless
     * the room-create broadcast removes the message first.
     */
    public static final int MAX_TIMEOUT = 8000;

    /**
     * The message's what code, used both by sendEmptyMessageDelayed and by removeMessages, so the
     * two must match.
     */
    public static final int MSG_CREATEROOM_TIMEOUT = 1;

    /**
     * Status filter sent as the status parameter; null sends no parameter and lists all orders,
     * while the tabs set "1", "2" or "3".
     */
    private String status = null;

    /**
     * Page number sent as firstIndex, starting at 1; when it is 1, doSearch clears the rows
     * already shown.
     */
    private int currentPage = 1;

    /**
     * Rows requested per page, and also the divisor used to work out totalPage.
     */
    private int pageSize = 10;

    /**
     * Recomputed from totalSize on each successful response and stays 0 until then, so an early
     * onLoad moves currentPage to 2, finds 2 > 0 and reports the last page.
     */
    private int totalPage;

    /**
     * Inflates one order_item view per order in doSearch.
     */
    private LayoutInflater inflater;

    /**
     * New dialog for each doSearch, handed to BaseRequestCallBack with the request.
     */
    private JKProgressDialog loadingDialog;

    /**
     * Rows are added to this layout directly, with no adapter, so clearing it is the only way to
     * drop old rows.
     */
    @ViewInject(R.id.orderListLayout)
    private LinearLayout orderListLayout;

    /**
     * Built once in onCreate with the four actions onReceive handles, then reused on each
     * onResume.
     */
    private IntentFilter intentFilter;

    /**
     * Taken from the application object in onCreate and shared by the click handler, the receiver
     * and the timeout handler.
     */
    private QavsdkControl mQavsdkControl;

    /**
     * Room ID of the order whose enter-room button was last tapped; passed to enterRoom and to
     * AvActivity.
     */
    private int meetingID;

    /**
     * Guid of that same order, sent to AvActivity as caseGuid.
     */
    private String orderGuid;

    /**
     * Doctor guid of that same order, sent to AvActivity.
     */
    private String doctorGuid;

    /**
     * Shown when the signature request starts and dismissed only when the start-context broadcast
     * arrives.
     */
    private JKProgressDialog loginDialog;

    /**
     * Shown just before enterRoom; dismissed by the room-create broadcast or by the timeout.
     */
    private JKProgressDialog enterRoomDialog;

    /**
     * Pull-down calls onRefresh and pull-up calls onLoad; doSearch's callbacks hide the matching
     * indicator.
     */
    @ViewInject(R.id.swipeLayout)
	private SwipeRefreshLayout swipeLayout;

    @ViewInject(R.id.allOrder)
	private RadioButton allOrderRb;

	@ViewInject(R.id.newOrder)
	private RadioButton newOrderRb;

	@ViewInject(R.id.confirmedOrder)
	private RadioButton confirmedOrderRb;

	@ViewInject(R.id.payedOrder)
	private RadioButton payedOrderRb;

	// 选中状态下，按钮底部显示的图标
	private Drawable bottomDrawable;

	// 底部图标显示宽度
	private int allWidth;
	/**
	 * Measured label widths in pixels, used as the underline drawable's width so it spans exactly
	 * the selected tab's text.
	 */
	private int newWidth;
	private int confirmedWidth;
	private int payedWidth;

	/**
	 * 通过广播处理视频后台回调业务：登录，创建房间，关闭房间
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is one step of the video flow, so the branches below run in order as the
			// SDK broadcasts arrive.
			String action = intent.getAction();
			// The login dialog is dismissed first so it closes whatever the result; 0 means
			// success, 1502 shows the wrong-phone message and any other code shows a generic login
			// error.
			if (action.equals("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE")) {
				loginDialog.dismiss();
				// 登录结果
				int mLoginErrorCode = intent.getIntExtra(
						"av_error_result", 0);
				if (mLoginErrorCode == 0) {
					// 创建房间
			        String roomRoleValue = "doctor";
		            // With no network, neither the room dialog nor enterRoom is started, so no
		            // timeout is armed.
		            if (Util.isNetworkAvailable(getApplicationContext())) {
		                enterRoomDialog = JKProgressDialog.show(OrderListActivity.this, getResources().getString(R.string.loading_enter_room), true, null);
		                // The audio service is started and the room entered only when the control,
		                // its context and its audio control all exist.
		                if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null 
		                        && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
		                    // 启动后台音视频service
		                    mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
		                    mQavsdkControl.enterRoom(meetingID, roomRoleValue);
		                    // Arms the 8 s timeout; the room-create branch removes it so the
		                    // handler does not reset a room that did open.
		                    handler.sendEmptyMessageDelayed(MSG_CREATEROOM_TIMEOUT, MAX_TIMEOUT);
		                }
		            } else {
		                // 当前没有网络
		                Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		            }
				} else if (mLoginErrorCode == 1502) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.av_login_error_wrong_phone),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.av_login_error),
							Toast.LENGTH_SHORT).show();
				}

			} else if (action
					.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE")) {
				// 反初始化
				mQavsdkControl.setIsInStopContext(false);
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE")) {
				// 创建房间回调
				enterRoomDialog.dismiss();
				// Cancels the pending timeout before the result is checked, so it does not fire on
				// either success or failure.
				handler.removeMessages(MSG_CREATEROOM_TIMEOUT);
				int mCreateRoomErrCode = intent.getIntExtra(
						"av_error_result", 0);
				if (mCreateRoomErrCode == 0) {
					// Opens the video screen with request code 0, passing the room ID, the user's
					// own guid and the guids saved when the button was tapped.
					startActivityForResult(
							new Intent(OrderListActivity.this, AvActivity.class)
									.putExtra("relationId", meetingID).putExtra("selfIdentifier", LoginCallBack.userInfo.getGuid())
									.putExtra("doctorGuid", doctorGuid).putExtra("caseGuid", orderGuid), 0);
				} else {
					// When room creation fails, the audio service started before enterRoom is
					// stopped again.
					enterRoomDialog.dismiss();
					if (mQavsdkControl != null
							&& mQavsdkControl.getAVContext() != null
							&& mQavsdkControl.getAVContext().getAudioCtrl() != null) {
						// 关闭后台音视频service
						mQavsdkControl.getAVContext().getAudioCtrl()
								.stopTRAEService();
					}
				}
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE")) {
                // 关闭房间回调, 刷新当前数据
			    currentPage = 1;
			    // A closed room can change the order's state, so the list is reloaded from page 1
			    // as a refresh.
			    doSearch(1);
			}
		}
	};

	/**
	 * Created while the activity is constructed, so delayed messages are handled on that same
	 * thread, the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATEROOM_TIMEOUT:
				// On timeout both room flags on the control are cleared and a network-error toast
				// is shown; returning false lets the default handling run, which does nothing more
				// here.
				enterRoomDialog.dismiss();
				if (mQavsdkControl != null) {
					mQavsdkControl.setCreateRoomStatus(false);
					mQavsdkControl.setCloseRoomStatus(false);
					Toast.makeText(getApplicationContext(), R.string.notify_network_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ViewUtils.inject must run after setContentView and before any injected field is used,
		// which is why listener setup follows it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		ViewUtils.inject(this);
		inflater = getLayoutInflater();
		swipeLayout.setOnLoadListener(this);
		swipeLayout.setOnRefreshListener(this);

		// 计算各个文字的宽度
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The paint takes the tab's text size so that measureText matches what is drawn; ceil
		// rounds up, so a 52.3 px label gets a 53 px underline.
		mTextPaint.setTextSize(allOrderRb.getTextSize());
		allWidth = (int) Math.ceil(mTextPaint.measureText(allOrderRb.getText()
				.toString()));
		newWidth = (int) Math.ceil(mTextPaint.measureText(newOrderRb.getText()
				.toString()));
		confirmedWidth = (int) Math.ceil(mTextPaint.measureText(confirmedOrderRb
				.getText().toString()));
		payedWidth = (int) Math.ceil(mTextPaint.measureText(payedOrderRb
				.getText().toString()));

		// 初始化底部图标
		bottomDrawable = this.getResources()
				.getDrawable(R.drawable.bottom_blue);

		// 初始化底部按钮默认选择
		bottomDrawable
				.setBounds(0, 0, allWidth, bottomDrawable.getMinimumHeight());
		// The All tab starts underlined, which matches status starting as null.
		allOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
		JKApplication app = (JKApplication) getApplication();
        mQavsdkControl = app.getQavsdkControl();
        intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE");
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE");
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE");
        intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE");

        // First load: page 1 as a refresh, so success or failure only stops the refreshing
        // indicator.
        doSearch(1);
	}

	@OnCompoundButtonCheckedChange(value = { R.id.allOrder })
	public void queryAllOrder(CompoundButton buttonView, boolean isChecked) {
		// All four tabs share one drawable, so its bounds are reset to this tab's width each time
		// before it is attached; the tab being unchecked drops its underline.
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, allWidth,
					bottomDrawable.getMinimumHeight());
			allOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = null;
			currentPage = 1;
			doSearch(1);
		} else {
			allOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(value = { R.id.newOrder })
	public void queryNewOrder(CompoundButton buttonView, boolean isChecked) {
		// Same pattern as the All tab, with status "1".
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, newWidth,
					bottomDrawable.getMinimumHeight());
			newOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = "1";
			currentPage = 1;
			doSearch(1);
		} else {
			newOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(value = { R.id.confirmedOrder })
	public void queryConfirmedOrder(CompoundButton buttonView, boolean isChecked) {
		// Same pattern, with status "2".
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, confirmedWidth,
					bottomDrawable.getMinimumHeight());
			confirmedOrderRb.setCompoundDrawables(null, null, null,
					bottomDrawable);
			status = "2";
			currentPage = 1;
			doSearch(1);
		} else {
			confirmedOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(value = { R.id.payedOrder })
	public void queryPayedOrder(CompoundButton buttonView, boolean isChecked) {
		// Same pattern, with status "3".
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, payedWidth,
					bottomDrawable.getMinimumHeight());
			payedOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = "3";
			currentPage = 1;
			doSearch(1);
		} else {
			payedOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

    /**
     * refreshType 1 means a refresh and hides the refreshing indicator; any other value is a
     * load-more, which hides the loading indicator and on failure moves currentPage back one.
     */
    private void doSearch(final int refreshType) {
        loadingDialog = JKProgressDialog.show(OrderListActivity.this, getString(R.string.loading), false, null);

        // 如果刷新第一页，则清空原数据
        if (currentPage == 1) {
            // Only page 1 clears the list, so later pages add rows below the ones already shown.
            orderListLayout.removeAllViews();
        }

        // type=1表示根据医生guid查询
        String url = "https://api.clinic.example/api/order?type=1&guid=" + LoginCallBack.userInfo.getDoctorGuid()
                + "&pageSize=" + pageSize + "&firstIndex=" + currentPage;

        // Without a status filter the parameter is left out entirely, rather than sent empty.
        if (status != null) {
            url += "&status=" + status;
        }

        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(OrderListActivity.this, loadingDialog) {

            @Override
            public void onFailure(HttpException error, String msg) {
                super.onFailure(error, msg);
                // 加载失败：收起提示，下次上拉仍加载这一页
                if (refreshType == 1) {
                    // A failed refresh only hides the indicator and leaves currentPage as it is.
                    swipeLayout.setRefreshing(false);
                } else {
                    swipeLayout.setLoading(false);
                    currentPage--;
                }
            }

            @Override
            @SuppressLint("SimpleDateFormat")
            protected void processResult(JSONObject jsonObj) {
                // The indicator is stopped before parsing, so it also goes away when the JSON
                // cannot be parsed.
                if (refreshType == 1) {
                    swipeLayout.setRefreshing(false);
                } else {
                    swipeLayout.setLoading(false);
                }

                // 解析jsonObj
                try {
                    // Expects the page under "data", with "totalSize" and its own "data" array; a
                    // missing key stops parsing, and rows already added stay.
                    JSONObject pageData = jsonObj.getJSONObject("data");

                    // 分页组装数据
                    int totalSize = pageData.getInt("totalSize");
                    // Rounds up: totalSize 25 with pageSize 10 gives 25 % 10 = 5, so 2 + 1 = 3
                    // pages; 30 gives exactly 3, and 0 gives 0.
                    totalPage = (totalSize % pageSize == 0) ? totalSize / pageSize : (totalSize / pageSize + 1);
                    JSONArray orderData = pageData.getJSONArray("data");

                    for (int i = 0; i < orderData.length(); i++) {
                        // 获取数据
                        final JSONObject obj = orderData.getJSONObject(i);
                        // Each array element is turned back into text and mapped onto OrderInfo,
                        // so every getter below reads that mapped object.
                        final OrderInfo order = (OrderInfo) JsonUtils.json2Java(OrderInfo.class, obj.toString());

                        // 被显示的数据
                        View orderItem = inflater.inflate(R.layout.order_item, null);

                        // 除第一条外，每条数据增加上边距
                        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (i > 0) {
                            layoutParam.topMargin = 25;
                        }
                        orderItem.setLayoutParams(layoutParam);

                        // 病人名称
                        TextView patientName = (TextView) orderItem.findViewById(R.id.patientName);
                        patientName.setText(order.getPatientName());

                        // 病人电话
                        TextView patientPhone = (TextView) orderItem.findViewById(R.id.patientPhone);
                        patientPhone.setText(order.getPatientPhone());

                        // 服务名称
                        TextView serviceTitle = (TextView) orderItem.findViewById(R.id.serviceTitle);
                        serviceTitle.setText(order.getServiceTitle());

                        // 服务价格
                        TextView price = (TextView) orderItem.findViewById(R.id.price);
                        // Price is shown as the currency sign followed by the value's string form,
                        // with no extra formatting.
                        price.setText(getResources().getString(R.string.currency_sign) + String.valueOf(order.getPrice()));

                        // 下单时间
                        TextView createTime = (TextView) orderItem.findViewById(R.id.createTime);
                        // Creation time is formatted to the second; a new formatter is made for
                        // each row.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        createTime.setText(format.format(order.getCreateTime()));

                        // 接诊时间
                        TextView orderTime = (TextView) orderItem.findViewById(R.id.orderTime);
                        // Shows the confirmed time when there is one, otherwise the time the order
                        // was placed.
                        if (TextUtils.isEmpty(order.getConfirmedTime())) {
                            orderTime.setText(order.getOrderTime());
                        } else {
                            orderTime.setText(order.getConfirmedTime());
                        }

                        // 订单状态
                        TextView orderStatus = (TextView) orderItem.findViewById(R.id.orderStatus);
                        // This local status is the order's numeric state and hides the status
                        // filter field inside the loop.
                        int status = order.getStatus();
                        String statusStr = "";
                        // Red is kept only by the default branch, since every numbered case sets
                        // its own color.
                        int color = getResources().getColor(R.color.red);

                        // 进入房间图标
                        ImageView enterRoomBtn = (ImageView) orderItem.findViewById(R.id.enterRoomBtn);

                        // 结束问诊单图标
                        ImageView finishVideoOrderBtn = (ImageView) orderItem.findViewById(R.id.finishVideoOrderBtn);

                        // 1–3 are blue, 4–5 are dark and anything else reads as cancelled; only
                        // state 2 with a non-zero meeting ID gets the room and finish buttons.
                        switch (status) {
                        case 1:
                            statusStr = getResources().getString(R.string.order_status_new);
                            color = getResources().getColor(R.color.main_blue);
                            break;

                        case 2:
                            statusStr = getResources().getString(R.string.order_status_confirmed);
                            color = getResources().getColor(R.color.main_blue);

                            // 是否是视频订单
                            if (order.getMeetingID() != 0) {
                                // 显示进入房间按钮
                                enterRoomBtn.setVisibility(View.VISIBLE);
                                // The listener captures this row's order, and a tap copies its IDs
                                // into the shared fields the receiver reads later.
                                enterRoomBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // 音视频聊天室的ID
                                        meetingID = order.getMeetingID();
                                        // 销售单Guid
                                        orderGuid = order.getGuid();
                                        // 医生guid
                                        doctorGuid = order.getDoctorGuid();

                                        // 进入房间
                                        loginDialog = JKProgressDialog.show(OrderListActivity.this, getResources()
                                                .getString(R.string.loading_av_login), true, null);
                                        // 请求后台获取签名
                                        String url = "https://api.clinic.example/api/user/tencentsig/" + LoginCallBack.userInfo.getGuid();
                                        // This request passes no dialog; loginDialog is dismissed
                                        // by the start-context broadcast that follows
                                        // startContext.
                                        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(OrderListActivity.this) {

                                            @Override
                                            protected void processResult(JSONObject jsonObj) {
                                                String sig = null;
                                                try {
                                                    sig = jsonObj.getString("data");
                                                } catch (JSONException e) {
                                                    LogUtils.e("get doctor sig error", e);
                                                }
                                                // The outcome of startContext comes back as the
                                                // start-context broadcast, which continues with
                                                // enterRoom.
                                                mQavsdkControl.startContext(LoginCallBack.userInfo.getGuid(), sig);
                                            }
                                        });

                                    }
                                });

                                // 显示结束问诊单按钮
                                finishVideoOrderBtn.setVisibility(View.VISIBLE);
                                // Asks for confirmation first; only the positive button sends the
                                // update.
                                finishVideoOrderBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        final CustomDialog.Builder builder = new CustomDialog.Builder(OrderListActivity.this);
                                        builder.setMessage(R.string.finish_video_order_confirm);
                                        builder.setTitle(R.string.tips);
                                        builder.setPositiveButton(R.string.button_sure, new android.content.DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // 结束单据
                                                JKProgressDialog tipDialog = JKProgressDialog.show(OrderListActivity.this, getResources()
                                                        .getString(R.string.loading_finish_video_order), true, null);
                                                String url = "https://api.clinic.example/api/order/" + order.getGuid();
                                                OrderInfo newOrder = new OrderInfo();
                                                // The body carries only status 4, the state shown as
                                                // consumed, for the order named in the path.
                                                newOrder.setStatus(4);
                                                JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(newOrder), new BaseRequestCallBack(
                                                        OrderListActivity.this, tipDialog) {

                                                    @Override
                                                    protected void processResult(JSONObject jsonObj) {
                                                        // On success the list is reloaded from page 1 so the
                                                        // row shows its new state.
                                                        currentPage = 1;
                                                        doSearch(1);
                                                    }
                                                });
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel_btn, new android.content.DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Building and showing happen on each tap, so each tap
                                        // gets a new dialog.
                                        builder.create().show();
                                    }
                                });

                            }
                            break;

                        case 3:
                            statusStr = getResources().getString(R.string.order_status_payed);
                            color = getResources().getColor(R.color.main_blue);
                            break;

                        case 4:
                            statusStr = getResources().getString(R.string.order_status_consumed);
                            color = getResources().getColor(R.color.black2);
                            break;

                        case 5:
                            statusStr = getResources().getString(R.string.order_status_evaluated);
                            color = getResources().getColor(R.color.black2);
                            break;

                        default:
                            // Any state not listed, including 0, is shown as cancelled in red.
                            statusStr = getResources().getString(R.string.order_status_canceled);
                            break;
                        }

                        orderStatus.setText(statusStr);
                        orderStatus.setTextColor(color);

                        // ListItem 添加监听器
                        orderItem.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                Bundle data = new Bundle();
                                // The detail screen receives only the order guid and is started
                                // with request code 0.
                                data.putSerializable("orderGuid", order.getGuid());
                                intent.putExtras(data);

                                intent.setClass(OrderListActivity.this, OrderDetailActivity.class);
                                startActivityForResult(intent, 0);
                            }
                        });

                        // 追加产品
                        orderListLayout.addView(orderItem);
                    }

                } catch (JSONException e) {
                    // 解析数据错误
                    LogUtils.e("parse order data error", e);
                }

            }
        });

    }

	@Override
	protected void onPause() {
        // Unregistering here pairs with registering in onResume, so broadcasts sent while the
        // activity is paused are not received.
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(mBroadcastReceiver, intentFilter);
        super.onResume();
    }

	@Override
	public void onLoad() {
		// currentPage is increased before the check: at page 2 of 3 it becomes 3 and loads, while
		// at page 3 of 3 it becomes 4, stops the indicator and shows the last-page toast.
		currentPage = currentPage + 1;
        if (currentPage <= totalPage) {
            doSearch(2);
        } else {
            swipeLayout.setLoading(false);
            Toast.makeText(OrderListActivity.this, getText(R.string.last_page), Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void onRefresh() {
		// A refresh always starts again from page 1, so the existing rows are cleared.
		currentPage = 1;
		doSearch(1);
	}
}
