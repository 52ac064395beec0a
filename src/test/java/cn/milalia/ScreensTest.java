/*
 * Runs, under Robolectric, end-to-end tests of the SDK's screens against a local test Server. Each
 * screen is opened by a show call, taken up by Screens.next as a FakeActivityShell, and driven by
 * clicks on its labelled views. The first test previews a local video, plays it, and shares it to
 * a custom platform, to QQ and to WeChat. It then deletes the video from the list and counts the
 * close callbacks. The second test uploads 22 videos, then checks the profile list, likes, paging,
 * comments and the detail screen, and finally the video center, including a video with no owner.
 */
package cn.milalia;

import static cn.milalia.Screens.click;
import static cn.milalia.Screens.close;
import static cn.milalia.Screens.find;
import static cn.milalia.Screens.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.biz.RecApi;
import cn.milalia.gui.activities.port.VideoDetailPortActivity;
import cn.milalia.gui.layouts.port.SrecProfileMyPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.impl.SystemRecorder;
import cn.milalia.recorder.impl.SystemRecorderTest;
import cn.milalia.uploader.biz.UploadableVideo;
import cn.milalia.uploader.biz.upload.UploadManager;

import com.mob.MobSDK;
import com.mob.tools.FakeActivityShell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import server.Community;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Counts the close callbacks passed to the show calls.
     */
    private final AtomicInteger closed = new AtomicInteger();

    @Before
    @SuppressWarnings("deprecation")
    public void setUp() throws Exception {
        // Starts the test server before the SDK starts; its recorded events (Community.EVENTS) are
        // checked later.
        Server.start();
        MobSDK.init(RuntimeEnvironment.getApplication());
        // Makes the ConnectivityManager report an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) MobSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void localVideosPlayUploadShareAndDelete() throws Throwable {
        // Installing a package named com.tencent.mm makes WeChat appear installed; QQ is not
        // installed, which is why the QQ share fails below.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(MobSDK.getContext().getPackageManager()).installPackage(weChat);
        List<String> picked = new ArrayList<>();
        // The custom platform records its key and the video's path; the Clips click is checked
        // against this.
        Recorder.addCustomPlatform("Clips", (key, video) -> picked.add(key + " " + video.getLocalPath()));
        LocalVideosTest.EngineRecorder recorder = new LocalVideosTest.EngineRecorder();
        String path = recorder.record();
        // The only local video's id, used later to look up its upload.
        long id = MilaLia.listLocalVideos()[0];
        recorder.setText("alley-oop");

        // The counter must stay at 0 when the share screen closes and reach 1 only when this
        // preview closes.
        recorder.showLastVideoOffLine(closed::incrementAndGet);
        ActivityController<FakeActivityShell> preview = next();
        click(preview, "Play");
        assertTrue(find(preview.get(), VideoView.class, null).isPlaying());
        click(preview, "Share");
        ActivityController<FakeActivityShell> share = next();
        assertEquals("alley-oop", find(share.get(), EditText.class, null).getText().toString());
        click(share, "Clips");
        assertEquals("Clips " + path, picked.get(0));
        // The file's bytes are read now so they can be compared with what the server stores.
        byte[] video = Files.readAllBytes(new File(path).toPath());
        click(share, "QQ"); // gets a slot, uploads, then shares: QQ is not installed
        // The QQ share is asynchronous, so the test waits for its failure toast.
        Answer.idleUntil(() -> "The share failed".equals(ShadowToast.getTextOfLatestToast()));
        click(share, "WeChat"); // uploaded already: opens the platform's app
        ActivityController<FakeActivityShell> post = next();
        UploadableVideo uploaded = UploadableVideo.findById(id);
        // The mp4 URL of the upload serves exactly the local file's bytes.
        try (InputStream in = new URL(uploaded.getMp4Url()).openStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
        click(post, "Send");
        close(post);
        // Waits until the server has received an snsshare event whose params name this upload's
        // community video id.
        Answer.idleUntil(() -> Community.EVENTS.stream().anyMatch(event -> event.get("path").equals("/event/snsshare")
                && ((String) event.get("params")).contains("\"videoid\":\"" + uploaded.getCommunityId() + "\"")));
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
        // After a successful share, the share screen finishes itself.
        assertTrue(share.get().isFinishing());
        close(share);
        assertEquals(0, closed.get());
        close(preview);
        assertEquals(1, closed.get());

        // Each top-level screen gets its own close callback; the list screen makes the count 2.
        recorder.showLocalVideos(null, closed::incrementAndGet);
        ActivityController<FakeActivityShell> list = next();
        click(list, "Delete");
        assertFalse(new File(uploaded.getVideoPath()).exists());
        assertEquals(0, MilaLia.listLocalVideos().length);
        // Once the last video is deleted, the list shows its empty text.
        assertEquals(View.VISIBLE, find(list.get(), TextView.class, "There is no local video yet").getVisibility());
        close(list);
        assertEquals(2, closed.get());
        recorder.showLastVideoOffLine(closed::incrementAndGet);
        assertEquals("There is no local video yet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Gets the row view from the adapter, passing reused as the view to reuse, so fetching again
     * shows the row's updated state.
     */
    private static SrecVideoListItemPort row(ListView list, int position, View reused) {
        return (SrecVideoListItemPort) list.getAdapter().getView(position, reused, list);
    }

    @Test
    public void profileAndVideoCenterShowTheCommunitysVideos() throws Throwable {
        // The nanoTime suffix keeps the nickname unique from run to run.
        String nickname = "screens" + System.nanoTime();
        Answer signedUp = new Answer();
        // Runs i from -1 to 20, which makes 22 uploads: one before the sign-up and 21 owned by the
        // new account.
        for (int i = -1; i < 21; i++) { // -1 uploaded before the sign-up: without an owner
            if (i == 0) {
                RecApi.signup(nickname, "secret", signedUp);
                signedUp.ok();
            }
            // Each file is 1000 bytes and its header claims 3 seconds, which the center later
            // shows as 0:03.
            String file = Answer.mp4(new File(MobSDK.getContext().getCacheDir(), i + ".mp4"), 3, 1000).getPath();
            Answer slot = new Answer();
            // The slot answer carries uploadUrl and videoid; ok() can be read again later because
            // the answer keeps its message.
            UploadManager.requestUpload(file, "dunk " + i, nickname + i, slot);
            Answer upload = new Answer();
            UploadManager.uploadFile(file, (String) slot.<HashMap<String, Object>>ok().get("uploadUrl"), new HashMap<>(), upload);
            upload.ok();
            if (i == -1) { // commented without an account too
                Answer commented = new Answer();
                RecApi.commentVideo((String) slot.<HashMap<String, Object>>ok().get("videoid"), "nice shot", commented);
                commented.ok();
            }
        }
        SystemRecorder recorder = new SystemRecorder();
        recorder.showProfile();
        SystemRecorderTest.consent(Activity.RESULT_CANCELED); // no screenshot
        ActivityController<FakeActivityShell> profile = next();
        ListView list = find(profile.get(), ListView.class, null);
        // The account owns 21 videos, so a first page of 20 holds dunk 20 down to dunk 1.
        Answer.idleUntil(() -> list.getAdapter().getCount() == 23); // profile, 20 videos, next page, footer
        assertEquals(nickname, ((SrecProfileMyPort) list.getAdapter().getView(0, null, list)).nicknameText.getText().toString());
        SrecVideoListItemPort first = row(list, 1, null);
        // The newest video comes first.
        assertEquals("dunk 20", first.titleText.getText().toString());
        first.likeButton.performClick();
        // The same row view is fetched again until the like count reaches 1.
        Answer.idleUntil(() -> row(list, 1, first).likesText.getText().toString().equals("1"));
        assertFalse(first.likeButton.performClick()); // liked already: the row takes no tap
        assertEquals("1", row(list, 1, first).likesText.getText().toString());

        // Position 21 is the next-page row; once tapped, it becomes the next video, dunk 0.
        list.getAdapter().getView(21, null, list).performClick();
        Answer.idleUntil(() -> list.getAdapter().getView(21, null, list) instanceof SrecVideoListItemPort);
        assertEquals("dunk 0", row(list, 21, null).titleText.getText().toString());

        // Row 2 is dunk 19; tapping its poster opens the detail screen.
        SrecVideoListItemPort second = row(list, 2, null);
        second.poster.performClick();
        ActivityController<FakeActivityShell> detail = next();
        assertTrue(Screens.screen(detail) instanceof VideoDetailPortActivity);
        find(detail.get(), EditText.class, null).setText("what a finish");
        click(detail, "Comment");
        ListView comments = find(detail.get(), ListView.class, null);
        Answer.idleUntil(() -> comments.getCount() == 1);
        // A comment is shown as the author's nickname, a colon and the text.
        assertEquals(nickname + ": what a finish", comments.getItemAtPosition(0));
        // Like becomes enabled only once the detail has loaded, and disabled after it is used.
        Answer.idleUntil(() -> find(detail.get(), TextView.class, "Like").isEnabled());
        click(detail, "Like");
        Answer.idleUntil(() -> !find(detail.get(), TextView.class, "Like").isEnabled());
        close(detail); // the list is read again
        Answer.idleUntil(() -> row(list, 2, null).likesText.getText().toString().equals("1"));
        // Both the like and the comment made on the detail screen show up in the row.
        assertEquals("1", row(list, 2, null).commentsText.getText().toString());
        close(profile);

        recorder.showVideoCenter();
        SystemRecorderTest.consent(Activity.RESULT_CANCELED);
        ActivityController<FakeActivityShell> center = next();
        ListView videos = find(center.get(), ListView.class, null);
        Answer.idleUntil(() -> videos.getCount() == 21); // a page and the next page button
        // Each center row is the title, then a line with the nickname, the duration and the likes;
        // dunk 20 carries the like given on the profile.
        assertTrue(((String) videos.getItemAtPosition(0)).startsWith("dunk 20\n" + nickname + " · 0:03 · 1 likes"));
        // Index 20 is the next-page button that follows the 20 rows.
        videos.getAdapter().getView(20, null, videos).performClick(); // the next page
        Answer.idleUntil(() -> videos.getCount() > 21);
        // The ownerless dunk -1 is 22nd overall, at index 21, with an empty nickname before the
        // first separator.
        assertTrue((String) videos.getItemAtPosition(21), ((String) videos.getItemAtPosition(21)).startsWith("dunk -1\n · 0:03"));
        videos.performItemClick(null, 21, 21);
        ActivityController<FakeActivityShell> ownerless = next();
        assertTrue(Screens.screen(ownerless) instanceof VideoDetailPortActivity);
        ListView anonymous = find(ownerless.get(), ListView.class, null);
        Answer.idleUntil(() -> anonymous.getCount() == 1);
        // A comment made without an account has an empty name before the colon.
        assertEquals(": nice shot", anonymous.getItemAtPosition(0));
    }
}
