/*
 * Receives WeChat callbacks. Each launching or new intent goes to a WeChat API handle built with
 * XDCore's app id, which calls onResp. Share results go to the XDWXShare callback when one is
 * registered. Auth results either start the platform login with the returned code or dismiss the
 * progress bar. The activity finishes after a response, so it normally lasts one callback round
 * trip.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.share.XDWXShare;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final String TAG = WXEntryActivity.class.getSimpleName();

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, XDCore.getWXAppId(), false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent consistent with the intent that is handled next.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendMessageToWX.Resp) {
			if (XDWXShare.getWXShareCallback() != null) {
				switch (resp.errCode) {
					case BaseResp.ErrCode.ERR_OK:
						XDWXShare.getWXShareCallback().onWXShareSucceed();
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						// 取消也作为失败处理
						XDWXShare.getWXShareCallback().onWXShareFailed(
								"ERR_USER_CANCEL");
						Log.d("WeChat Share", "ERR_USER_CANCEL");
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						XDWXShare.getWXShareCallback().onWXShareFailed(
								"ERR_AUTH_DENIED");
						Log.d("WeChat Share", "ERR_AUTH_DENIED");
						break;
					default:
						break;
				}
			}
		}

		if (resp instanceof SendAuth.Resp) {
			// Already logged in with a non-guest account: ignore the auth result
			if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) {
				finish();
				return;
			}
			// The flag is cleared before the error switch, so every auth outcome that gets this
			// far clears it, including unlisted codes.
			XDPlatform.isIn3rdActivity = false;
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					String code = ((SendAuth.Resp) resp).code;
					XDCore.getInstance().wxLogin(code, "app");
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					XDPlatform.dismissProgressBar();
					Log.d("微信登录", "ERR_USER_CANCEL");
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					XDPlatform.dismissProgressBar();
					Log.d("微信登录", "ERR_AUTH_DENIED");
					break;
				default:
					break;
			}
		}

		finish();
	}
}
