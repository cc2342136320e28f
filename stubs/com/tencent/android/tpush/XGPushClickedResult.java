/* Stand-in for the XGPush SDK (com.tencent.android.tpush, a server, not served), written from the app's callers. */
package com.tencent.android.tpush;

/**
 * The notification an activity was opened from.
 */
public class XGPushClickedResult {
	private final String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
