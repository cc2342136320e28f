/* Stand-in for the XGPush SDK (com.tencent.android.tpush, a server, not served), written from the app's callers. */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the registered account ("*" clears it); no push server is contacted.
 */
public class XGPushManager {
	public static final String EXTRA_CUSTOM_CONTENT = "tpush_custom_content";

	private static String account;

	public static void registerPush(Context context) {
	}

	public static void registerPush(Context context, String account) {
		registerPush(context, account, null);
	}

	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		XGPushManager.account = "*".equals(account) ? null : account;
		if (callback != null) {
			callback.onSuccess(account, 0);
		}
	}

	public static String getAccount() {
		return account;
	}

	/**
	 * @return the clicked notification when the activity's intent carries EXTRA_CUSTOM_CONTENT, else null
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		String content = activity.getIntent().getStringExtra(EXTRA_CUSTOM_CONTENT);
		return content == null ? null : new XGPushClickedResult(content);
	}
}
