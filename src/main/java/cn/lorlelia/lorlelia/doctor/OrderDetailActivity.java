/*
 * Shows one order's details. On creation it reads the order guid from the launching intent,
 * fetches that order with an HTTPS GET, turns the response's "data" object into an OrderInfo and
 * fills the injected text views with it. The views are bound by ViewUtils.inject in onCreate, so
 * the request callback relies on injection having already run.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.data.OrderInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView; setFeatureInt then
		// puts the title layout in place once the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// Fills the @ViewInject fields and wires the @OnClick handler; titleText and backText are
		// used on the next lines, so this call has to come first.
		ViewUtils.inject(this);
		titleText.setText(R.string.order_detail);
		backText.setVisibility(View.VISIBLE);
		String orderGuid = (String) getIntent().getSerializableExtra("orderGuid");
		String url = "https://api.clinic.example/api/order/" + orderGuid;
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url,new BaseRequestCallBack(this) {
			
			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					JSONObject orderData = jsonObj.getJSONObject("data");
					// Only the "data" object is mapped, so OrderInfo fields must match that
					// object's keys.
					OrderInfo orderInfo = (OrderInfo) JsonUtils.json2Java(OrderInfo.class, orderData.toString());
					patientName.setText(orderInfo.getPatientName());
					serviceTitle.setText(orderInfo.getServiceTitle());
					price.setText(getResources().getString(R.string.currency_sign) + orderInfo.getPrice());
					orderDescription.setText(orderInfo.getDescription());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					createTime.setText(sdf.format(orderInfo.getCreateTime()));
					// A non-empty confirmed time takes the place of the requested order time.
					if(TextUtils.isEmpty(orderInfo.getConfirmedTime())){
						orderTime.setText(orderInfo.getOrderTime());
					}else{
						orderTime.setText(orderInfo.getConfirmedTime());
					}
					String status = null;
					// Red is kept only in the default branch: any status outside 1 to 5 shows as
					// canceled in red. For example, status 4 shows consumed in black2, and status
					// 0 or 6 shows canceled in red.
					int color = getResources().getColor(R.color.red);
					switch (orderInfo.getStatus()) {
					case 1:
						status = getResources().getString(R.string.order_status_new);
						color = getResources().getColor(R.color.main_blue);
						break;
					case 2:
						status = getResources().getString(R.string.order_status_confirmed);
						color = getResources().getColor(R.color.main_blue);
						break;
					case 3:
						status = getResources().getString(R.string.order_status_payed);
						color = getResources().getColor(R.color.main_blue);
						break;
					case 4:
						status = getResources().getString(R.string.order_status_consumed);
						color = getResources().getColor(R.color.black2);
						break;
					case 5:
						status = getResources().getString(R.string.order_status_evaluated);
						color = getResources().getColor(R.color.black2);
						break;
					default:
						status = getResources().getString(R.string.order_status_canceled);
						break;
					}
					orderStatus.setText(status);
					orderStatus.setTextColor(color);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * ViewUtils.inject wires this handler to the back label, and it closes the screen.
	 */
	@OnClick(R.id.backText)
	public void previousPage(View view){
		finish();
	}
	
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.patientName)
	private TextView patientName;
	@ViewInject(R.id.serviceTitle)
	private TextView serviceTitle;
	@ViewInject(R.id.price)
	private TextView price;
	@ViewInject(R.id.orderDescription)
	private TextView orderDescription;
	@ViewInject(R.id.createTime)
	private TextView createTime;
	@ViewInject(R.id.orderTime)
	private TextView orderTime;
	@ViewInject(R.id.orderStatus)
	private TextView orderStatus;
}
