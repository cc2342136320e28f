/* Stand-in for the Tencent AV SDK (a device and server, not served), written from the app's callers. */
package com.tencent.av.sdk;

public interface AVCallback {
	void onComplete(int result);
}
