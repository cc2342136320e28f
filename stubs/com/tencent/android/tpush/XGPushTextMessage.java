/* Stand-in for the XGPush SDK (com.tencent.android.tpush, a server, not served), written from the app's callers. */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String content;
	private final String title;
	private final String customContent;

	XGPushTextMessage(String content, String title, String customContent) {
		this.content = content;
		this.title = title;
		this.customContent = customContent;
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public String getCustomContent() {
		return customContent;
	}
}
