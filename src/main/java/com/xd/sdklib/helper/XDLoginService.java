/*
 * The account server's client. Every sign-in (password, captcha, SMS code, registration, guest,
 * QQ, WeChat, the web session) posts to the API host and gets one of two answers: a user with its
 * access_token, which logs in (XDUser, GuestId for a guest, the QQ sign-in kept in
 * XDthirdAccesstoken) and posts code 2, or an "error" (the text shown to the user), with
 * needCaptcha to open the captcha or twoauth {id, phone} to open the two-step page. While a guest
 * upgrades (XDPlatform.isBinding) each sign-in carries the guest's token and binds it: code 24,
 * and the code-2 result is owed until the user center closes (isNeedCallback false).
 * Endpoints (v1 paths of XDHTTPService's API host, stubs/run/server/Accounts.java stands in):
 * POST sdk/login, sdk/login_code, sdk/register, sdk/register_mobile, sdk/guest, sdk/qq_login,
 * sdk/wx_login, sdk/logout, sdk/auto_login_url; GET sdk/user, sdk/session_user, sdk/game_name.
 */
package com.xd.sdklib.helper;

import android.net.Uri;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class XDLoginService {
    /** The URL that signs the web pages in; the page to open goes at its end (see fetchAutoLoginUrl). */
    public static String AUTOLOGINURL = "";
    private static final String API = "https://api.sdkhost.example/v1";
    private static final String PAY_URL = "https://www.vendor.example/orders/pay/";
    private static final String RECHARGE_URL = "https://www.vendor.example/orders/recharge/";
    private static String GAMENAME = "";
    /** The password sign-in that waits for a captcha or an SMS code. */
    private static String pendingUsername, pendingPassword, pendingTwoAuthId;

    public void getQQUser(OnResultListener lis, String appid, final String accessToken, final String openId, String from) {
        RequestParams params = client(appid);
        params.put("access_token", accessToken);
        params.put("openid", openId);
        params.put("from", from);
        signIn("/sdk/qq_login", binding(params), new SignIn(lis) {
            @Override
            void loggedIn(JSONObject user) {
                new XDthirdAccesstoken(XDPlatform._context).setToken(openId, accessToken, user.optLong("expires_in"));
            }
        });
    }

    public void getWXUser(OnResultListener lis, String appid, String code, String from) {
        RequestParams params = client(appid);
        params.put("code", code);
        params.put("from", from);
        signIn("/sdk/wx_login", binding(params), new SignIn(lis));
    }

    public void getGuestUser(OnResultListener lis, String appid) {
        signIn("/sdk/guest", client(appid), new SignIn(lis));
    }

    /** Signs in with token, or with the stored XD token when token is "". */
    public void getUserByToken(final OnResultListener lis, String token) {
        final boolean stored = token.equals("");
        RequestParams params = new RequestParams();
        params.put("access_token", stored ? new XDStoreToken(XDPlatform._context).getToken() : token);
        XDHTTPService.get(API + "/sdk/user", params, new SignIn(lis) {
            @Override
            public void onFailure(Throwable error, JSONObject response) {
                // the token is no longer taken: sign in anew
                if (stored) {
                    new XDStoreToken(XDPlatform._context).cleanToken();
                    getUser(lis, XDPlatform.getAppid(), "");
                } else {
                    new GuestId(XDPlatform._context, XDPlatform.getAppid()).cleanGuestId();
                    getGuestUser(lis, XDPlatform.getAppid());
                }
            }
        });
    }

    public void getUser(OnResultListener lis, String appid, String appkey) {
        getUser(lis, appid, appkey, false);
    }

    /** Signs in the user of this client's web session; with none, opens the login (or register) screens. */
    public void getUser(OnResultListener lis, String appid, String appkey, final boolean isRegister) {
        XDHTTPService.get(API + "/sdk/session_user", binding(client(appid)), new SignIn(lis) {
            @Override
            public void onFailure(Throwable error, JSONObject response) {
                if (isRegister) {
                    XDPlatform.getInstance().openRegisterView();
                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }
        });
    }

    public static void loginWithUsername(String username, String password) {
        pendingUsername = username;
        pendingPassword = password;
        RequestParams params = client(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        signIn("/sdk/login", binding(params), new SignIn(XDPlatform.getLis()));
    }

    /** Repeats the pending password sign-in with the captcha's text. */
    public static void loginWithCaptcha(String captcha) {
        RequestParams params = client(XDPlatform.getAppid());
        params.put("username", pendingUsername);
        params.put("password", pendingPassword);
        params.put("captcha", captcha);
        signIn("/sdk/login", binding(params), new SignIn(XDPlatform.getLis()));
    }

    /** Finishes the pending two-step sign-in with the SMS code; handler gets the answer too. */
    public static void loginWithCode(String code, final JsonHttpResponseHandler handler) {
        RequestParams params = binding(client(XDPlatform.getAppid()));
        params.put("code", code);
        try {
            XDHTTPService.postAddHeader("/sdk/login_code", (StringEntity) params.getEntity(null),
                    "application/x-www-form-urlencoded", new SignIn(XDPlatform.getLis()) {
                        @Override
                        public void onStart() {
                            handler.onStart();
                        }

                        @Override
                        public void onFinish() {
                            handler.onFinish();
                        }

                        @Override
                        public void onSuccess(JSONObject answer) {
                            handler.onSuccess(answer);
                            super.onSuccess(answer);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            handler.onFailure(error);
                        }
                    }, "X-Verify-Id: " + pendingTwoAuthId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(String username, String password, String confirm) {
        RequestParams params = client(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        signIn("/sdk/register", binding(params), new SignIn(XDPlatform.getLis()));
    }

    /** Registers with a phone number and the SMS code texted to it (VerificationHelper). */
    public static void register(String username, String password, String countryCode, String phone, String code) {
        RequestParams params = client(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        params.put("country_code", countryCode);
        params.put("phone", phone);
        params.put("code", code);
        signIn("/sdk/register_mobile", binding(params), new SignIn(XDPlatform.getLis()));
    }

    /** Ends the web session; done runs whatever the server answers (the local logout has happened). */
    public static void logout(final XDNotification.Logout done) {
        XDHTTPService.post_("/sdk/logout", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                done.done();
            }

            @Override
            public void onFailure(Throwable error) {
                done.done();
            }
        });
    }

    public static void fetchAutoLoginUrl() {
        fetchAutoLoginUrl(null);
    }

    /** Fetches the signed-in user's auto-login URL, then runs then (also when it fails). */
    public static void fetchAutoLoginUrl(final Runnable then) {
        RequestParams params = new RequestParams();
        params.put("access_token", XDPlatform.getAccessToken());
        XDHTTPService.post_("/sdk/auto_login_url", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                AUTOLOGINURL = response.optString("url");
                run(then);
            }

            @Override
            public void onFailure(Throwable error) {
                run(then);
            }
        });
    }

    private static void run(Runnable then) {
        if (then != null) {
            then.run();
        }
    }

    /** The URL that opens target signed in; target itself without an auto-login URL. */
    public static String getAutoLoginUrlWithRedirect(String target) {
        return AUTOLOGINURL.equals("") ? target : AUTOLOGINURL + encode(target);
    }

    public static void fetchGameName() {
        XDHTTPService.get(API + "/sdk/game_name", client(XDPlatform.getAppid()), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                GAMENAME = response.optString("name");
            }
        });
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }

    /** Pays the server's order on its web page, signed in. */
    public static void fetchAutoLoginUrlandPay(final String orderId) {
        fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                XDPlatform.dismissProgressBar();
                XDViewCore.openWebView(PAY_URL + orderId);
            }
        });
    }

    /** Opens the web recharge page for the game's start parameters. */
    public static void openUrlToRecharge(JSONObject startParams) {
        Uri.Builder url = Uri.parse(RECHARGE_URL).buildUpon();
        for (Iterator<String> keys = startParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            url.appendQueryParameter(key, startParams.optString(key));
        }
        XDViewCore.openWebView(url.toString());
    }

    private static RequestParams client(String appid) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        return params;
    }

    /** Adds the guest's token while a guest upgrades, so that the sign-in binds the guest. */
    private static RequestParams binding(RequestParams params) {
        if (XDPlatform.isBinding && XDUser.hasLoggedin() && XDUser.getUser().isGuester()) {
            params.put("guest_token", XDUser.getUser().getToken());
        }
        return params;
    }

    private static void signIn(String path, RequestParams params, SignIn handler) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(path, params, handler);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes a sign-in's answer: logs the user in, or shows the error, the captcha or the two-step page. */
    private static class SignIn extends JsonHttpResponseHandler {
        private final OnResultListener lis;

        SignIn(OnResultListener lis) {
            this.lis = lis;
        }

        /** Runs once the answer's user is logged in. */
        void loggedIn(JSONObject user) {
        }

        @Override
        public void onSuccess(JSONObject answer) {
            XDPlatform.dismissProgressBar();
            JSONObject twoAuth = answer.optJSONObject("twoauth");
            if (answer.optBoolean("needCaptcha")) {
                XDCaptcha.getInstance(ActivityManager.getInstance().currentActivity()).show();
            } else if (twoAuth != null) {
                pendingTwoAuthId = twoAuth.optString("id");
                XDPlatform.getInstance().showTwoAuth(pendingTwoAuthId, twoAuth.optString("phone"), pendingUsername, pendingPassword);
            } else if (answer.has("error")) {
                XDView.alert(answer.optString("error"));
            } else {
                logIn(answer);
                loggedIn(answer);
            }
        }

        private void logIn(JSONObject user) {
            XDUser.setUser(user);
            XDUser.setUserByToken(user);
            GuestId guestId = new GuestId(XDPlatform._context, XDPlatform.getAppid());
            ActivityManager.getInstance().finishActivity(XDStartView.class);
            if (XDUser.getUser().isGuester()) {
                guestId.setGuestId(XDUser.getUser().getID());
            }
            if (user.optBoolean("bound")) {
                guestId.cleanGuestId();
                XDPlatform.isBinding = false;
                XDPlatform.isNeedCallback = false;
                lis.onResult(24, "");
                if (XDViewActivity.xdView != null) {
                    XDViewActivity.xdView.showUserCenter();
                }
            } else {
                XDView.close();
                lis.onResult(2, "");
            }
        }

        @Override
        public void onFailure(Throwable error, JSONObject response) {
            XDPlatform.dismissProgressBar();
            XDView.alert(response.optString("error_description"));
        }

        @Override
        public void onFailure(Throwable error) {
            XDPlatform.dismissProgressBar();
            lis.onResult(6, "网络连接失败");
        }
    }
}
