/*
 * Holds one lazily created WeChat API handle: init builds it for the given app id and registers
 * the app, and getWxApi returns it. getWxApi yields null until init has run.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {

	private static WXAPIHelper instance;
	private static WXAPIHelper getInstance() {
		if(instance == null) {
			instance = new WXAPIHelper();
		}
		return instance;
	}
	
	private IWXAPI wxApi;
	public static IWXAPI getWxApi() {
		return getInstance().wxApi;
	}
	
	public static void init(Context context, String appId) {
		WXAPIHelper instance = WXAPIHelper.getInstance();
		instance.wxApi = WXAPIFactory.createWXAPI(context, appId, false);
		instance.wxApi.registerApp(appId);
	}
}
