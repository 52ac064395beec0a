/*
 * Wraps one shared AsyncHttpClient with a persistent cookie store, created on first use by
 * inistallize_client, which every request method calls first. Paths that start with a slash are
 * expanded against either the site base address (getAbsoluteUrl) or the v1/v2 API address
 * (getOauth2), and other URLs pass through unchanged. Several JSON variants wrap the caller's
 * handler and forward each callback. On a string-bodied failure for a URL on the main API host,
 * they resend the same request once to the host produced by changeToGF. getImage downloads image
 * bytes and passes a decoded Bitmap to a bitmapHandler.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.BinaryHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class XDHTTPService {
		private static AsyncHttpClient client = null;
		private static final String BASE_URL = "https://www.sdkhost.example";
		private static final String Oauth2_URL = "https://api.sdkhost.example/v1";
		private static final String Oauth2_URL_V2 = "https://api.sdkhost.example/v2";

		// Switches the API host to its DDoS-protected counterpart
		public static String changeToGF(String url){
			// Only the host after the scheme's slashes is replaced, so a URL for any other host
			// comes back unchanged.
			return url.replace("//api.sdkhost.example", "//api-gf.sdkhost.example");
		}

		public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

			inistallize_client();
		    client.get(getAbsoluteUrl(url), params, responseHandler);

		}

		/**
		 * Paths go through getAbsoluteUrl, so a relative path targets the base address, which
		 * isNeedToGF does not match. The retry therefore only fires when the caller passes an
		 * absolute URL on the main API host.
		 */
		public static void get(final String url,final RequestParams params, final JsonHttpResponseHandler responseHandler) {

			inistallize_client();
			client.get(getAbsoluteUrl(url), params, new JsonHttpResponseHandler() {
				// Unlike the other failure callbacks, this status-code-only one is not forwarded
				// to the caller's handler.
				@Override
				public void onFailure(int statusCode) {
					super.onFailure(statusCode);
				}

				@Override
				public void onFailure(Throwable throwable, JSONArray array) {
					responseHandler.onFailure(throwable, array);
				}

				@Override
				public void onFailure(Throwable throwable, String content) {
					Log.d("onFailure", content);
					// The retried URL is on the gf host, which isNeedToGF does not match, so a
					// second failure reaches the caller instead of retrying again.
					if(isNeedToGF(getAbsoluteUrl(url))){
						Log.d("切换到高防域名","api-gf.sdkhost.example");
						get(changeToGF(getAbsoluteUrl(url)),params,responseHandler);
					}
					else {
						responseHandler.onFailure(throwable, content);
					}

				}

				@Override
				public void onFailure(Throwable throwable, JSONObject jsonObject) {
					responseHandler.onFailure(throwable, jsonObject);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					responseHandler.onSuccess(statusCode, jsonObject);
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					responseHandler.onSuccess(jsonArray);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.d("onSuccess", jsonObject.toString());
					responseHandler.onSuccess(jsonObject);
				}
			});

		}

		/**
		 * Example: "/security/captcha/refresh/" gets the base address prepended, while a string
		 * not starting with "/" is treated as absolute and returned as is.
		 */
		private static String getAbsoluteUrl(String relativeUrl) {
			if(relativeUrl.startsWith("/")) {
				return BASE_URL + relativeUrl;
			}
			return relativeUrl;
		}

		public static void getImage(String url, final bitmapHandler handler){
			inistallize_client();
			// These are the content types handed to the binary handler as allowed.
			String[] allowedContentTypes = new String[3];
			allowedContentTypes[0] = "image/gif";
			allowedContentTypes[1] = "image/jpeg";
			allowedContentTypes[2] = "image/png";
			Log.d("image",getAbsoluteUrl(url));
		    client.get(getAbsoluteUrl(url),new BinaryHttpResponseHandler(allowedContentTypes){
		    	
				@Override
				public void onSuccess(byte[] body) {
					Log.d("image", body.length+"");
					
					BitmapFactory.Options ops = new BitmapFactory.Options(); 
					ops.inJustDecodeBounds = false;
					// inJustDecodeBounds is false, so the full image is decoded. Whatever
					// decodeByteArray returns, null for undecodable bytes, goes straight to the
					// handler.
					Bitmap image = BitmapFactory.decodeByteArray(body, 0, body.length, ops);
					handler.onSuccess(image);
				}
			});
		}

		/**
		 * version 2 selects the v2 address and any other value the v1 address. For example, ("/x",
		 * 2) yields the v2 base followed by "/x".
		 */
		private static String getOauth2(String relativeUrl,int version) {
			if(relativeUrl.startsWith("/")) {
				if(version == 2){
					return Oauth2_URL_V2 + relativeUrl;
				} else {
					return Oauth2_URL + relativeUrl;
				}
			}
			return relativeUrl;
		}

		private static String getOauth2(String relativeUrl) {
			if(relativeUrl.startsWith("/")) {
				return Oauth2_URL + relativeUrl;
			}
			return relativeUrl;
		}

		/**
		 * Unlike get, this resolves relative paths against the v1 API address and passes the
		 * caller's handler straight through, so there is no host fallback.
		 */
		public static void get_(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

			inistallize_client();
			client.get(getOauth2(url), params, responseHandler);
		}

		/**
		 * Behaves like the plain get overload: base address, caller's handler unwrapped.
		 */
		public static void get_copy(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
			inistallize_client();
			client.get(getAbsoluteUrl(url), params, responseHandler);
		}

		/**
		 * Creates the shared client once and attaches the cookie store loaded from
		 * XDPlatform._context, so all requests share those cookies. Later calls return the same
		 * client.
		 */
		public static AsyncHttpClient inistallize_client() {
			if(client == null){
				client = new AsyncHttpClient();
				PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
				if(cookieStore.getCookies().size()==0);
				for(Cookie cookie : cookieStore.getCookies()){

				}

				client.setCookieStore(cookieStore);
			}
			return client;

		}

		public static boolean isNeedToGF(String url){
			// Matches http or https URLs whose host is exactly the main API host followed by a
			// slash. The gf host and the base host do not match.
			return url.matches("^(http|https)://api\\.sdkhost\\.example/.*");
		}

		public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

			inistallize_client();
			client.post(getAbsoluteUrl(url), params, responseHandler);

		}

		/**
		 * The caller's handler is passed through unwrapped, so there is no host fallback.
		 */
		public static void post(String url, StringEntity entity, String contentType ,AsyncHttpResponseHandler responseHandler,int version) {

			inistallize_client();
			client.post(null, getOauth2(url,version), entity, contentType, responseHandler);

		}

		/**
		 * Relative paths resolve to the v1 API address on the main host. For them the failure
		 * check matches, and the request is resent once to the gf host.
		 */
		public static void post(final String url,final StringEntity entity,final String contentType,final JsonHttpResponseHandler responseHandler) {

			inistallize_client();
			client.post(null, getOauth2(url), entity, contentType, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(Throwable throwable, JSONArray array) {
					responseHandler.onFailure(throwable, array);
				}

				@Override
				public void onFailure(Throwable throwable, String content) {
					if(isNeedToGF(getOauth2(url))){
						Log.d("切换到高防域名","api-gf.sdkhost.example");
						post(changeToGF(getOauth2(url)),entity,contentType,responseHandler);
					}
					else {
						responseHandler.onFailure(throwable, content);
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject jsonObject) {
					responseHandler.onFailure(throwable, jsonObject);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					responseHandler.onSuccess(statusCode, jsonObject);
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					responseHandler.onSuccess(jsonArray);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.d("onSuccess", jsonObject.toString());
					responseHandler.onSuccess(jsonObject);
				}
			});

		}

		/**
		 * Forwards every callback unchanged with no host fallback, even when version selects the v2
		 * address.
		 */
		public static void post(String url, StringEntity entity, String contentType ,JsonHttpResponseHandler responseHandler,int version) {

			inistallize_client();
			client.post(null, getOauth2(url,version), entity, contentType, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(Throwable throwable, String content) {
					responseHandler.onFailure(throwable, content);
				}

				@Override
				public void onFailure(Throwable throwable, JSONArray array) {
					responseHandler.onFailure(throwable, array);
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject jsonObject) {
					responseHandler.onFailure(throwable, jsonObject);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					responseHandler.onSuccess(statusCode, jsonObject);
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					responseHandler.onSuccess(jsonArray);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.d("onSuccess", jsonObject.toString());
					responseHandler.onSuccess(jsonObject);
				}
			});

		}

		/**
		 * header goes to the client's postAddHeader and is reused on the retry. Unlike the other
		 * wrappers, this one forwards the header-carrying success callbacks and onStart/onFinish,
		 * each guarded against a null caller handler.
		 */
		public static void postAddHeader(final String url,final StringEntity entity,final String contentType,final JsonHttpResponseHandler responseHandler,String header){
			inistallize_client();
			client.postAddHeader(null, getOauth2(url), entity, contentType, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(Throwable throwable, JSONArray array) {
					responseHandler.onFailure(throwable, array);
				}

				@Override
				public void onFailure(Throwable throwable, String content) {
					Log.d("onFailure", content);
					if(isNeedToGF(getOauth2(url))){
						Log.d("切换到高防域名","api-gf.sdkhost.example");
						postAddHeader(changeToGF(getOauth2(url)),entity,contentType,responseHandler,header);
					}
					else {
						responseHandler.onFailure(throwable, content);
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject jsonObject) {
					responseHandler.onFailure(throwable, jsonObject);
				}

				@Override
				public void onFinish() {
					if(responseHandler!=null){
						responseHandler.onFinish();
					}
				}

				@Override
				public void onStart() {
					if(responseHandler!=null){
						responseHandler.onStart();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					// The superclass runs first, then the caller gets the same status, headers and
					// body.
					super.onSuccess(statusCode, headers, content);
					if(responseHandler!=null){
						responseHandler.onSuccess(statusCode,headers,content);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
					super.onSuccess(statusCode, headers, jsonArray);
					if(responseHandler!=null){
						responseHandler.onSuccess(statusCode, headers, jsonArray);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
					super.onSuccess(statusCode, headers, jsonObject);
					if(responseHandler!=null){
						responseHandler.onSuccess(statusCode, headers, jsonObject);
					}
				}


			}, header);
		}

		/**
		 * Posts form parameters to the v1 API address, with the same single gf retry on string
		 * failures.
		 */
		public static void post_(final String url,final RequestParams params,final JsonHttpResponseHandler responseHandler) {

			inistallize_client();
			client.post(getOauth2(url), params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(Throwable throwable, JSONArray array) {
					responseHandler.onFailure(throwable, array);
				}

				@Override
				public void onFailure(Throwable throwable, String content) {
					Log.d("onFailure", content);
					if(isNeedToGF(getOauth2(url))){
						Log.d("切换到高防域名","api-gf.sdkhost.example");
						post_(changeToGF(getOauth2(url)),params,responseHandler);
					}
					else {
						responseHandler.onFailure(throwable, content);
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject jsonObject) {
					responseHandler.onFailure(throwable, jsonObject);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					responseHandler.onSuccess(statusCode, jsonObject);
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					responseHandler.onSuccess(jsonArray);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.d("onSuccess", jsonObject.toString());
					responseHandler.onSuccess(jsonObject);
				}
			});

		}


		/**
		 * Posts an entity to the v1 address with the caller's handler unwrapped, so there is no
		 * retry.
		 */
		public static void post_copy(String url, StringEntity entity, String contentType ,AsyncHttpResponseHandler responseHandler) {
			inistallize_client();
			client.post(null, getOauth2(url), entity, contentType, responseHandler);
		}	

		/**
		 * Callback for getImage. It is called only from the binary handler's success path, with
		 * the decoded bitmap.
		 */
		public interface bitmapHandler{
		public void onSuccess(Bitmap bitmap);
	}
}
