/* Stand-in for the XGPush SDK (com.tencent.android.tpush, a server, not served), written from the app's callers. */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
