/* Stand-in for the Tencent AV SDK (a device and server, not served), written from the app's callers. */
package com.tencent.av.sdk;

/**
 * Audio control; there is no audio device behind it, so starting and stopping do nothing.
 */
public class AVAudioCtrl {
	public void startTRAEService() {
	}

	public void stopTRAEService() {
	}
}
