/*
 * Wraps the video SDK context: startContext creates and starts it, enterRoom and exitRoom join and
 * leave a room, and stopContext stops it and drops the reference. Each operation is asynchronous
 * and ends by broadcasting its action, prefixed with the package name, together with the SDK
 * result code. A busy flag per operation turns repeat calls into no-ops until its callback clears
 * the flag or a caller resets it through the setters.
 */
package cn.lorlelia.lorlelia.doctor.avsdk.control;

import android.content.Context;
import android.content.Intent;

import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;

/**
 * 视频SDK的控制类，每个操作完成后发送广播 cn.lorlelia.lorlelia.ACTION_*（int extra av_error_result）
 */
public class QavsdkControl {
	private final Context context;
	private AVContext avContext;
	private boolean isInCreateRoom;
	private boolean isInCloseRoom;
	private boolean isInStopContext;

	public QavsdkControl(Context context) {
		this.context = context;
	}

	// 登录
	public void startContext(String identifier, String sig) {
		// The context is reused across calls and is only recreated after stopContext's callback
		// has nulled it.
		if (avContext == null) {
			avContext = AVContext.createContext(context);
		}
		avContext.start(identifier, sig, new AVCallback() {
			public void onComplete(int result) {
				broadcast("ACTION_START_CONTEXT_COMPLETE", result);
			}
		});
	}

	// 进入房间；上一次进入未完成（或未被超时重置）时忽略
	public void enterRoom(int relationId, String roomRole) {
		if (avContext == null || isInCreateRoom) {
			return;
		}
		isInCreateRoom = true;
		avContext.enterRoom(relationId, roomRole, new AVCallback() {
			public void onComplete(int result) {
				isInCreateRoom = false;
				broadcast("ACTION_ROOM_CREATE_COMPLETE", result);
			}
		});
	}

	// 退出房间，同时停止后台音视频service
	public void exitRoom() {
		if (avContext == null || isInCloseRoom) {
			return;
		}
		isInCloseRoom = true;
		// The audio service is stopped before the exit request is sent.
		avContext.getAudioCtrl().stopTRAEService();
		avContext.exitRoom(new AVCallback() {
			public void onComplete(int result) {
				isInCloseRoom = false;
				broadcast("ACTION_CLOSE_ROOM_COMPLETE", result);
			}
		});
	}

	// 反初始化
	public void stopContext() {
		if (avContext == null || isInStopContext) {
			return;
		}
		isInStopContext = true;
		avContext.stop(new AVCallback() {
			public void onComplete(int result) {
				isInStopContext = false;
				// Cleared only when stopping completes, so calls made while stopping still see the
				// old context.
				avContext = null;
				broadcast("ACTION_CLOSE_CONTEXT_COMPLETE", result);
			}
		});
	}

	public AVContext getAVContext() {
		return avContext;
	}

	public void setCreateRoomStatus(boolean status) {
		isInCreateRoom = status;
	}

	public void setCloseRoomStatus(boolean status) {
		isInCloseRoom = status;
	}

	public void setIsInStopContext(boolean status) {
		isInStopContext = status;
	}

	private void broadcast(String action, int result) {
		Intent intent = new Intent("cn.lorlelia.lorlelia." + action);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("av_error_result", result);
		context.sendBroadcast(intent);
	}
}
