/*
 * Tests RecApi's account, video, event and error calls against the Server and Community classes
 * started before each test, and its time and duration formatting. Each call gets a fresh Answer,
 * and its ok() or error() supplies the outcome that the next step uses. The tests share the
 * RecorderConfig singleton, where sign-up and sign-in leave the user id, tokens and profile. They
 * also share the static Community collections, which outlive a single test. For that reason
 * nicknames are made unique and event counts are compared as differences.
 */
package cn.milalia.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.milalia.Answer;
import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.uploader.biz.ProgressCallback;
import cn.milalia.uploader.biz.upload.UploadManager;

import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import server.Community;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class RecApiTest {
    /**
     * A process-wide singleton that sign-up and sign-in write the user id, tokens and profile
     * into, and that the assertions read back, so a test that does not sign up sees whatever an
     * earlier test left.
     */
    private final RecorderConfig config = RecorderConfig.getInstance();
    /** A nickname no earlier test took (the stand-in keeps its users while the JVM runs). */
    private final String name = "篮球" + Long.toString(System.nanoTime(), 36);

    @Before
    public void setUp() throws Exception {
        // Server first, then MobSDK on the Robolectric application, so both are ready before a
        // test body makes its first call.
        Server.start();
        MobSDK.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // A host added here stays in the static set, so clearing it keeps one test's 503 failures
        // from reaching the next test.
        Server.UNAVAILABLE.clear();
    }

    /**
     * Uploads one generated video in two steps and returns its id: requestUpload asks for a slot
     * whose result holds uploadUrl and videoid, then uploadFile sends the file to that URL with no
     * extra fields. The listing test expects this length to format as 1:15, which matches the 75
     * passed to Answer.mp4.
     */
    private static String upload(String title) throws Exception {
        File file = Answer.mp4(new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp4"), 75, 100000);
        Answer slot = new Answer();
        UploadManager.requestUpload(file.getPath(), title, title, slot);
        HashMap<String, Object> granted = slot.ok();
        Answer done = new Answer();
        UploadManager.uploadFile(file.getPath(), (String) granted.get("uploadUrl"), new HashMap<String, Object>(), done);
        done.ok();
        return (String) granted.get("videoid");
    }

    /**
     * Asks the server each time through getProfile with a null user; the account test checks the
     * result against the signed-in user's nickname, video count and avatar.
     */
    private HashMap<String, Object> profile() {
        Answer profile = new Answer();
        RecApi.getProfile(null, profile);
        return profile.ok();
    }

    /** Account calls; the CJK nickname goes through the encryption both ways intact. */
    @Test
    public void accountCallsReachTheCommunity() throws Throwable {
        Answer signup = new Answer();
        RecApi.signup(name, "pw1", signup);
        HashMap<String, Object> user = signup.ok();
        // Sign-up must store the new id in the config, because the id in the reply has to match
        // config.getUserId().
        String id = config.getUserId();
        assertEquals(user.get("id"), id);
        assertEquals(name, profile().get("nickname"));
        assertEquals(0, profile().get("videonum"));

        // An unused number made of "1" followed by the remainder of nanoTime modulo 10^10, e.g.
        // 98765432101234 gives 5432101234 and so 15432101234. Leading zeros of the remainder are
        // lost, so the number can be shorter than 11 digits.
        String phone = "1" + System.nanoTime() % 10000000000L;
        // checkPhoneRegistered answers synchronously, so the same number must flip from false to
        // true once bindPhone succeeds, and bindPhone must also update the cached profile.
        assertFalse(RecApi.checkPhoneRegistered(phone));
        Answer bind = new Answer();
        RecApi.bindPhone("86", phone, bind);
        bind.ok();
        assertTrue(RecApi.checkPhoneRegistered(phone));
        assertEquals(phone, config.getProfile().get("phone"));

        Answer avatar = new Answer();
        // The avatar upload only needs a file on disk, so the mp4 helper writes one under a .png
        // name. The URL it returns is then set with updateAvatar, and the profile must report that
        // same URL.
        RecApi.uploadAvatar(Answer.mp4(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png"), 0, 300).getPath(), avatar);
        String url = (String) avatar.<HashMap<String, Object>>ok().get("avatar");
        Answer update = new Answer();
        RecApi.updateAvatar(url, update);
        update.ok();
        assertEquals(url, profile().get("avatar"));

        Answer wrong = new Answer();
        // A wrong current password is refused with this description. The later change from pw1
        // still succeeds, so the refused attempt changed nothing.
        RecApi.changePassword("nope", "pw2", wrong);
        assertEquals("Wrong nickname or password", wrong.error().get("description"));
        Answer change = new Answer();
        RecApi.changePassword("pw1", "pw2", change);
        change.ok();

        // another install knows the user id but not the account: only a sign-in lets it change it
        RuntimeEnvironment.getApplication().getSharedPreferences("mob_device", 0).edit().clear().commit();
        // Together with the cleared mob_device preferences, the empty token makes this look like
        // another install that still holds the user id but no account token. updateNickname is
        // therefore refused with status 403.
        config.setToken("");
        Answer refused = new Answer();
        RecApi.updateNickname(name + "x", refused);
        assertEquals(403, refused.error().get("status"));
        Answer signin = new Answer();
        // Signing in with the new password returns the same user id and stores a non-empty auth
        // token. After that, the same rename goes through and reaches both the server profile and
        // the cached config profile.
        RecApi.signin(name, "pw2", signin);
        assertEquals(id, signin.<HashMap<String, Object>>ok().get("id"));
        assertFalse(config.getAuthToken().isEmpty());
        Answer rename = new Answer();
        RecApi.updateNickname(name + "x", rename);
        rename.ok();
        assertEquals(name + "x", profile().get("nickname"));
        assertEquals(name + "x", config.getProfile().get("nickname"));
    }

    /**
     * Takes one signed-up user through the video calls in dependency order: uploads, listing, like
     * and play, comments, the app-wide lists, report and delete, and finally the event calls. Each
     * step is checked by what a later call reads back.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void videoCallsAndEventsReachTheCommunity() throws Throwable {
        Answer signup = new Answer();
        RecApi.signup(name, "pw", signup);
        signup.ok();
        // first is uploaded before second, so the newest-first listings put second at index 0.
        String first = upload("first");
        String second = upload("second");

        Answer mine = new Answer();
        RecApi.getUserVideoList(null, 0, 20, mine);
        HashMap<String, Object> page = mine.ok();
        assertEquals(0, page.get("pageindex"));
        assertEquals(2, page.get("total"));
        HashMap<String, Object> newest = ((ArrayList<HashMap<String, Object>>) page.get("list")).get(0);
        assertEquals("second", newest.get("title"));
        // length is in seconds, so 75 prints as 1:15. createat is a millisecond time set by the
        // upload a moment ago, which gives "Just now".
        assertEquals("1:15", RecApi.formatDuration((Integer) newest.get("length")));
        assertEquals("Just now", RecApi.formatRelativeTime((Long) newest.get("createat")));

        Answer like = new Answer();
        RecApi.likeVideo(first, like);
        // likeVideo succeeds with a null result. The play report then raises views to 1, and the
        // details reply must show both the like (liked, likes 1) and the view.
        assertNull(like.ok());
        Answer play = new Answer();
        RecApi.reportVideoPlaying(first, play);
        play.ok();
        Answer detail = new Answer();
        RecApi.getVideoDetails(first, detail);
        HashMap<String, Object> video = detail.ok();
        assertEquals(true, video.get("liked"));
        assertEquals(1, video.get("likes"));
        assertEquals(1, video.get("views"));
        Answer likes = new Answer();
        RecApi.getVideoLikes(first, 10, likes);
        // The like list names the liker by nickname, which is the unique name signed up above.
        assertEquals(name, ((ArrayList<HashMap<String, Object>>) likes.<HashMap<String, Object>>ok().get("list")).get(0).get("nickname"));

        Answer comment = new Answer();
        RecApi.commentVideo(first, "nice dunk", comment);
        assertEquals("nice dunk", comment.<HashMap<String, Object>>ok().get("content"));
        Answer comments = new Answer();
        RecApi.getVideoComments(first, 0, 20, comments);
        assertEquals(1, comments.<HashMap<String, Object>>ok().get("total"));

        Answer hot = new Answer();
        RecApi.getPopularVideos(0, 20, hot);
        // Only a lower bound, because the popular list spans all users and uploads from other
        // tests may still be there.
        assertTrue((Integer) hot.<HashMap<String, Object>>ok().get("total") >= 2);
        Answer app = new Answer();
        RecApi.getAppVideos(null, 0, 20, 0, app);
        // The app-wide listing with a null first argument also puts the latest upload first,
        // checked by id this time.
        assertEquals(second, ((ArrayList<HashMap<String, Object>>) app.<HashMap<String, Object>>ok().get("list")).get(0).get("id"));
        Answer info = new Answer();
        RecApi.getAppInfo(null, info);
        assertEquals("basketball01", info.<HashMap<String, Object>>ok().get("appkey"));
        Answer slides = new Answer();
        RecApi.getSlides(0, slides);
        assertFalse(((ArrayList<?>) slides.<HashMap<String, Object>>ok().get("list")).isEmpty());

        Answer report = new Answer();
        // Reporting first leaves it counted, while deleting second drops the user's total from 2
        // to 1.
        RecApi.reportVideo(first, report);
        report.ok();
        Answer delete = new Answer();
        RecApi.deleteVideo(second, delete);
        delete.ok();
        Answer after = new Answer();
        RecApi.getUserVideoList(null, 0, 20, after);
        assertEquals(1, after.<HashMap<String, Object>>ok().get("total"));

        // EVENTS is static and grows across tests, so the size is taken here and compared
        // afterwards. Each of the five calls below must answer with a null result and add exactly
        // one event.
        int events = Community.EVENTS.size();
        Answer[] answers = new Answer[5];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = new Answer();
        }
        RecApi.afterShared(first, "sns-user", 1, "video", answers[0]);
        RecApi.onDownload("com.example.game", "1.0", answers[1]);
        RecApi.onAppInstalled("com.example.game", "1.0", answers[2]);
        RecApi.reportSlideShown("slide" + first, answers[3]);
        RecApi.reportSlideClicked("slide" + first, answers[4]);
        for (Answer event : answers) {
            assertNull(event.ok());
        }
        assertEquals(events + 5, Community.EVENTS.size());
    }

    @Test
    public void formatsTimesAndDurations() {
        // Elapsed times map to whole units: 30 s is under a minute ("Just now"), 61 minutes is "1
        // hour" in the singular, 65 days is 2 months and 400 days is 1 year. Durations are
        // minutes:seconds, with hours only when present, so 3725 s, which is 1 h 2 min 5 s, gives
        // 1:02:05.
        long now = System.currentTimeMillis();
        assertEquals("Just now", RecApi.formatRelativeTime(now - 30000));
        assertEquals("5 minutes ago", RecApi.formatRelativeTime(now - 5 * 60000));
        assertEquals("1 hour ago", RecApi.formatRelativeTime(now - 61 * 60000));
        assertEquals("3 days ago", RecApi.formatRelativeTime(now - 3 * 86400000L - 1000));
        assertEquals("2 months ago", RecApi.formatRelativeTime(now - 65 * 86400000L));
        assertEquals("1 year ago", RecApi.formatRelativeTime(now - 400 * 86400000L));
        assertEquals("0:09", RecApi.formatDuration(9));
        assertEquals("1:02:05", RecApi.formatDuration(3725));
    }

    /** A refused request (JSON status) and an HTTP error reach the callback with their description. */
    @Test
    public void errorsCarryTheirStatusAndDescription() throws Throwable {
        Answer signup = new Answer();
        RecApi.signup(name, "pw", signup);
        signup.ok();
        // The one-element array lets the anonymous callback set a flag the test can poll. Only
        // onFailed is overridden, so the toast texts checked below do not come from this callback.
        final boolean[] failed = new boolean[1];
        ProgressCallback again = new ProgressCallback() {
            @Override
            public void onFailed() {
                failed[0] = true;
            }
        };
        // Signing up the same name again must fail, and the server's description must reach the
        // user as a toast.
        RecApi.signup(name, "pw", again);
        Answer.idleUntil(() -> failed[0]);
        assertEquals("That is already registered", ShadowToast.getTextOfLatestToast());
        Throwable noPhone = assertThrows(Throwable.class, () -> RecApi.checkPhoneRegistered("")); // refused, not "not registered"
        // The refusal surfaces as a throwable whose message carries the JSON reply, including
        // status 400.
        assertTrue(noPhone.getMessage(), noPhone.getMessage().contains("\"status\":400"));

        // Marking the API host unavailable makes the request fail at the HTTP level, with status
        // 503 and no description. Without a description, the toast falls back to a generic text.
        Server.UNAVAILABLE.add("api.rec.example");
        Answer down = new Answer();
        RecApi.getSlides(0, down);
        HashMap<String, Object> error = down.error();
        assertEquals(503, error.get("status"));
        assertNull(error.get("description"));
        // The same callback is reused, so its flag is reset before the test waits on it again.
        failed[0] = false;
        RecApi.getSlides(0, again);
        Answer.idleUntil(() -> failed[0]);
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
    }

    /** An expired token (HTTP 402) is dropped, renewed and the request sent once more. */
    @Test
    public void anExpiredTokenIsRenewed() throws Throwable {
        // fetchAppInfo returns the reply directly. The token it leaves in the config is kept as
        // the one to expire.
        assertEquals("basketball01", RecApi.fetchAppInfo(null).get("appkey"));
        String expired = config.getToken();
        // Emptying the server's token table makes that token unknown. getSlides must still
        // succeed, and the new token must be stored in the config and known to the server.
        Community.TOKENS.clear();
        Answer slides = new Answer();
        RecApi.getSlides(0, slides);
        slides.ok();
        assertNotEquals(expired, config.getToken());
        assertTrue(Community.TOKENS.containsKey(config.getToken()));
    }
}
