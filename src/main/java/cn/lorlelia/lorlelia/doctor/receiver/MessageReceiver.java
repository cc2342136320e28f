/*
 * Parses each pushed text message as JSON and hands it to screens through their static references:
 * the active BaseActivity for waiting counts, and the open ConsultDetailActivity for replies to
 * its consultation.
 */
package cn.lorlelia.lorlelia.doctor.receiver;

import android.content.Context;

import cn.lorlelia.lorlelia.doctor.BaseActivity;
import cn.lorlelia.lorlelia.doctor.ConsultDetailActivity;

import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

/**
 * 接收推送消息，转交给当前界面：候诊人数给活动界面，患者回复给正在查看的咨询
 */
public class MessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		try {
			JSONObject json = new JSONObject(message.getContent());
			if (json.has("waitingNum") && BaseActivity.activatedActivity != null) {
				BaseActivity.activatedActivity.processServerMsg(json);
			}
			// Independent of the check above, so one message can reach both screens; a null
			// currentConsultGuid never matches.
			if (json.has("replyTo") && json.getString("replyTo").equals(ConsultDetailActivity.currentConsultGuid)
					&& ConsultDetailActivity.instance != null) {
				ConsultDetailActivity.instance.addReply2View(json.getString("content"), false, 1);
			}
		} catch (Exception e) {
			LogUtils.e("parse push message error", e);
		}
	}
}
