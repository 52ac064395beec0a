/*
 * Checks XDHTTPService.get against the test server in three cases: an answer that waits for the
 * main looper still reaches the caller's handler after a garbage collection; a string failure on
 * the api host is sent once more to the api-gf host; and a JSON error is passed on without a
 * retry. Server.UNAVAILABLE names the hosts that fail, and tearDown empties it so that an outage
 * set in one test does not reach the next.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDPlatform;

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
    /**
     * The settings endpoint on the api host; each test adds client_id to it.
     */
    static final String SETTINGS = "https://api.sdkhost.example/v2/sdk/appid_info";

    @Before
    public void setUp() throws Exception {
        Server.start();
        // Set before the cookie store is made, since the store is built on this context.
        XDPlatform._context = RuntimeEnvironment.getApplication();
        // this test's (empty) saved cookies, as a fresh install has
        XDHTTPService.inistallize_client().setCookieStore(new PersistentCookieStore(XDPlatform._context));
    }

    @After
    public void tearDown() {
        Server.UNAVAILABLE.clear();
    }

    /** Idles the main looper, where the answers arrive, until one is there. */
    static <T> T await(AtomicReference<T> answer) throws Exception {
        // Ends as soon as any handler method has set the reference.
        TestSdk.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** Collects what reaches a caller's handler. */
    static class Caller extends JsonHttpResponseHandler {
        /**
         * Holds a JSONObject for a success or a JSON failure and a "failure: "-prefixed string for
         * a string failure, so tests tell the cases apart by type.
         */
        final AtomicReference<Object> answer = new AtomicReference<>();

        @Override
        public void onSuccess(JSONObject json) {
            answer.set(json);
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
    public void anAnswerWaitingForTheMainLooperOutlivesAGarbageCollection() throws Exception {
        Caller caller = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, caller);
        // the main looper is busy while the answer comes; only XDHTTPService's wrapper handler takes it
        Thread.sleep(1000);
        // The collection runs after the answer may have come but before the looper is idled; the
        // wx_appid assertion then shows that the caller's handler still got the JSON.
        System.gc();
        assertEquals("wxbasketball01", ((JSONObject) await(caller.answer)).getString("wx_appid"));
    }

    @Test
    public void aStringFailureOnTheApiHostIsSentOnceMoreToTheGfHost() throws Exception {
        // Only the api host is down here, so the single retry on api-gf answers with JSON.
        Server.UNAVAILABLE.add("api.sdkhost.example");
        Caller retried = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, retried);
        assertTrue(await(retried.answer) instanceof JSONObject);

        // With both hosts down, the caller gets api-gf's failure text, which shows there is one
        // retry and no more.
        Server.UNAVAILABLE.add("api-gf.sdkhost.example");
        Caller failed = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=" + AppSettings.DEMO_APP_ID, null, failed);
        assertEquals("failure: api-gf.sdkhost.example is unavailable", await(failed.answer));
    }

    @Test
    public void anUnknownAppIdGetsTheServersJsonErrorWithoutARetry() throws Exception {
        // api-gf is down, so any retry would end in a string failure; getting the JSON
        // invalid_client error shows the JSON error was passed on as it came.
        Server.UNAVAILABLE.add("api-gf.sdkhost.example");
        Caller unknown = new Caller();
        XDHTTPService.get(SETTINGS + "?client_id=nosuchapp", null, unknown);
        assertEquals("invalid_client", ((JSONObject) await(unknown.answer)).getString("error"));
    }
}
