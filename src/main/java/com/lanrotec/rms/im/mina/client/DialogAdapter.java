/*
 * MINA session handler that keeps the Android Context it is built with but overrides no session
 * events, so every event gets the adapter's default handling.
 */
package com.lanrotec.rms.im.mina.client;

import android.content.Context;

import org.apache.mina.core.service.IoHandlerAdapter;

public class DialogAdapter extends IoHandlerAdapter {
	
	private Context context = null ;
	
	public DialogAdapter(Context context){

		this.context = context ;
	}
}
