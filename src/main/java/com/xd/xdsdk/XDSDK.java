/*
 * Static facade that forwards each call one-to-one to the same-named static method on XDCore,
 * holding no state and adding no checks of its own.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class XDSDK {

	public static void exit( final ExitCallback callback )
	{
		XDCore.exit(callback);
	}

	public static String getAccessToken( )
	{
		return XDCore.getAccessToken();
	}

	public static String getSDKVersion( )
	{
		return XDCore.getSDKVersion();
	}

	public static void hideGuest( )
	{
		XDCore.hideGuest();
	}

	public static void hideQQ( )
	{
		XDCore.hideQQ();
	}

	public static void hideWX( )
	{
		XDCore.hideWX();
	}

	/**
	 * The activity, app id and orientation value are passed through unchanged.
	 */
	public static void initSDK( final Activity activity, final String appid, final int oriention)
	{
		XDCore.initSDK(activity, appid, oriention);
	}

	public static boolean isLoggedIn( )
	{
		return XDCore.isLoggedIn();
	}

	public static void login(  )
	{
		XDCore.login();
	}

	public static void logout( )
	{
		XDCore.logout();
	}

	/**
	 * The host activity forwards its activity results here so that XDCore can process them.
	 */
	public static void onActivityResultData(int requestCode, int resultCode, Intent data)
	{
		XDCore.onActivityResultData(requestCode, resultCode, data);
	}

	public static boolean openUserCenter( )
	{
		return XDCore.openUserCenter();
	}

	/**
	 * Returns XDCore's result unchanged.
	 */
	public static boolean pay( Map<String, String> params )
	{
		return XDCore.pay(params);
	}

	public static void setCallback( XDCallback callback )
	{
		XDCore.setCallback(callback);
	}

	public static void setQQWeb( )
	{
		XDCore.setQQWeb();
	}

	public static void setWXWeb( )
	{
		XDCore.setWXWeb();
	}

	public static void showVC( )
	{
		XDCore.showVC();
	}
}
