package com.easemob;

/** Stand-in for Easemob chat's callback. */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
