/* Stand-in for the Tencent AV SDK (a device and server, not served), written from the app's callers. */
package com.tencent.av.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Completes every call later on the main Looper: 0 for a non-empty signature / a room above 0,
 * AV_ERR_FAILED otherwise.
 */
public class AVContext {
	public static final int AV_ERR_FAILED = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AVAudioCtrl audioCtrl = new AVAudioCtrl();

	public static AVContext createContext(Context context) {
		return new AVContext();
	}

	public void start(String identifier, String sig, AVCallback callback) {
		complete(callback, TextUtils.isEmpty(sig) ? AV_ERR_FAILED : 0);
	}

	public void enterRoom(int roomId, String role, AVCallback callback) {
		complete(callback, roomId > 0 ? 0 : AV_ERR_FAILED);
	}

	public void exitRoom(AVCallback callback) {
		complete(callback, 0);
	}

	public void stop(AVCallback callback) {
		complete(callback, 0);
	}

	public AVAudioCtrl getAudioCtrl() {
		return audioCtrl;
	}

	private void complete(final AVCallback callback, final int result) {
		handler.post(new Runnable() {
			public void run() {
				callback.onComplete(result);
			}
		});
	}
}
