package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.XDPlatform;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.AppSettings;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class XDHTTPServiceTest {
    static final String SETTINGS = "https://api.sdkhost.example/v2/sdk/appid_info";

    @Before
    public void setUp() throws Exception {
        Server.start();
        XDPlatform._context = RuntimeEnvironment.getApplication();
        // this test's (empty) saved cookies, as a fresh install has
        XDHTTPService.inistallize_client().setCookieStore(new PersistentCookieStore(XDPlatform._context));
    }

    @After
    public void tearDown() {
        Server.UNAVAILABLE.clear();
    }

    /** Idles the main looper, where the answers arrive, until one is there. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; answer.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }

    /** Collects what reaches a caller's handler, and on which thread. */
    static class Caller extends JsonHttpResponseHandler {
        final AtomicReference<Object> answer = new AtomicReference<>();
        Thread thread;

        @Override
        public void onSuccess(JSONObject json) {
            thread = Thread.currentThread();
            answer.set(json);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            onSuccess(json);
        }

        @Override
        public void onFailure(Throwable error, JSONObject json) {
            answer.set(json);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            answer.set("failure: " + content);
        }
    }

    @Test
    public void getAndPostAddHeaderBringTheStandInsJsonToTheMainLooper() throws Exception {
        Caller get = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, get);
        assertEquals("wxbasketball01", ((JSONObject) await(get.answer)).getString("wx_appid"));
        assertSame(Looper.getMainLooper().getThread(), get.thread);

        Caller post = new Caller();
        XDHTTPService.postAddHeader(SETTINGS, new StringEntity("client_id=" + AppSettings.DEMO_APP_ID),
                "application/x-www-form-urlencoded", post, "Authorization: Bearer token");
        assertEquals("100000001", ((JSONObject) await(post.answer)).getString("qq_appid"));
        assertSame(Looper.getMainLooper().getThread(), post.thread);
    }

    @Test
    public void anAnswerWaitingForTheMainLooperOutlivesAGarbageCollection() throws Exception {
        Caller caller = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, caller);
        // the main looper is busy while the answer comes; only XDHTTPService's wrapper handler takes it
        Thread.sleep(1000);
        System.gc();
        assertEquals("wxbasketball01", ((JSONObject) await(caller.answer)).getString("wx_appid"));
    }

    @Test
    public void aStringFailureOnTheApiHostIsSentOnceMoreToTheGfHost() throws Exception {
        Server.UNAVAILABLE.add("api.sdkhost.example");
        Caller retried = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, retried);
        assertTrue(await(retried.answer) instanceof JSONObject);

        Server.UNAVAILABLE.add("api-gf.sdkhost.example");
        Caller failed = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, failed);
        assertEquals("failure: api-gf.sdkhost.example is unavailable", await(failed.answer));
    }

    @Test
    public void anUnknownAppIdGetsTheServersJsonErrorWithoutARetry() throws Exception {
        Server.UNAVAILABLE.add("api-gf.sdkhost.example");
        Caller unknown = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=nosuchapp", null, unknown);
        assertEquals("invalid_client", ((JSONObject) await(unknown.answer)).getString("error"));
    }

    @Test
    public void getImageDecodesTheAvatar() throws Exception {
        AtomicReference<Bitmap> avatar = new AtomicReference<>();
        XDHTTPService.getImage("http://bbs.sdk.example/ucenter/avatar.php?uid=42", avatar::set);
        assertEquals(48, await(avatar).getWidth());
    }

    @Test
    public void cookiesTheServerSetsReachANewClient() throws Exception {
        Caller first = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, first);
        await(first.answer);
        Cookie session = sid(new PersistentCookieStore(XDPlatform._context));
        assertNotNull(session);

        // a new store, as the app loads after a restart: the server knows its session, so it sets none
        XDHTTPService.inistallize_client().setCookieStore(new PersistentCookieStore(XDPlatform._context));
        Caller second = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, second);
        await(second.answer);
        assertEquals(session.getValue(), sid(new PersistentCookieStore(XDPlatform._context)).getValue());
    }

    static Cookie sid(PersistentCookieStore store) {
        for (Cookie cookie : store.getCookies()) {
            if (cookie.getName().equals("sid")) {
                return cookie;
            }
        }
        return null;
    }
}
