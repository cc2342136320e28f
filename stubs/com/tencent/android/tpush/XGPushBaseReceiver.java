/* Stand-in for the XGPush SDK (com.tencent.android.tpush, a server, not served), written from the app's callers. */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a pushed message (extras content, title, custom_content) to onTextMessage.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content"),
				intent.getStringExtra("title"), intent.getStringExtra("custom_content")));
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
