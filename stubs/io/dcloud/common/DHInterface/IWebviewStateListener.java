package io.dcloud.common.DHInterface;

/** Stand-in for DCloud's webview state callback: -1 webview ready, 3 progress, 1 page finished. */
public interface IWebviewStateListener {
	Object onCallBack(int pType, Object pArgs);
}
