/*
 * Tests UploadableVideo against a local test server. sharedVideo saves a recording and shares it
 * to get an upload slot and an MP4 URL. Each test then starts the upload and checks what the
 * server serves at that URL. Knobs in Uploads let a test make chunks wait on a semaphore or drop
 * every slot. The shadowed ConnectivityManager decides whether the client sees Wi-Fi, mobile data
 * or no network. Toasts and dialogs come through the main looper, so waits go through
 * Answer.idleUntil.
 */
package cn.milalia.uploader.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.milalia.Answer;
import cn.milalia.core.biz.VideoInfoBase;

import com.mob.MobSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import server.Server;
import server.Uploads;

@RunWith(RobolectricTestRunner.class)
public class UploadableVideoTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the server up, the SDK bound to the app, and a Wi-Fi connection.
        Server.start();
        MobSDK.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    @After
    public void tearDown() {
        // A semaphore left here would keep blocking uploads in later tests.
        Uploads.hold = null;
    }

    @SuppressWarnings("deprecation")
    private void network(int type, int subtype) {
        // A negative type means no active network at all.
        NetworkInfo network = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** A stored recording of 300 000 bytes that has its upload slot. */
    private UploadableVideo sharedVideo() throws Exception {
        VideoInfoBase recording = new VideoInfoBase();
        recording.init();
        Answer.mp4(new java.io.File(recording.getPath()), 12, 300000);
        recording.save();
        UploadableVideo video = UploadableVideo.findById(recording.getId());
        AtomicBoolean shared = new AtomicBoolean();
        // The title is stored without its surrounding spaces, as the first test checks; the
        // callback marks the share as done.
        video.share(activity, " my dunk ", () -> shared.set(true));
        Answer.idleUntil(shared::get);
        return video;
    }

    private static byte[] played(UploadableVideo video) throws Exception {
        // When nothing is stored at the URL, the connection throws FileNotFoundException, which is
        // read here as zero bytes.
        try (InputStream in = new URL(video.getMp4Url()).openStream()) {
            return in.readAllBytes();
        } catch (java.io.FileNotFoundException notThere) {
            return new byte[0];
        }
    }

    private void awaitUploaded(UploadableVideo video) {
        // Waits on the looper until the upload is done; the success toast must be the latest, and
        // the uploading flag already cleared.
        Answer.idleUntil(video::isUploaded);
        assertEquals("The video is uploaded", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isUploading());
    }

    @Test
    public void shareGetsASlotAndStartUploadSendsTheFile() throws Exception {
        UploadableVideo video = sharedVideo();
        assertEquals("my dunk", video.getTitle());
        assertTrue(video.getMp4Url().startsWith("http://upload.rec.example/"));
        byte[] file = Files.readAllBytes(new java.io.File(video.getVideoPath()).toPath());

        video.startUpload(activity, false);
        // startUpload has marked the video as uploading by the time it returns.
        assertTrue(video.isUploading());
        awaitUploaded(video);
        assertArrayEquals(file, played(video));
        // Progress is kept as JSON under the video's id in the srec_videos preferences, and reads
        // 100 after a full upload.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("srec_videos", 0)
                .getString(String.valueOf(video.getId()), null);
        assertEquals(100, new JSONObject(stored).getInt("uploadProgress"));
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        UploadableVideo video = sharedVideo();
        Semaphore hold = new Semaphore(1);
        // With a single permit, the server lets one chunk through and makes the next one wait.
        Uploads.hold = hold;
        video.startUpload(activity, false);
        // Cancel is called before the main looper has delivered any progress.
        video.cancel();
        // the second chunk waits at the server while the main looper, idle, takes no progress yet
        for (int i = 0; i < 2000 && !hold.hasQueuedThreads(); i++) {
            Thread.sleep(5);
        }
        // Confirms that a chunk is waiting, so the cancel met an upload already under way.
        assertTrue(hold.hasQueuedThreads());
        shadowOf(Looper.getMainLooper()).idle();
        // 100 permits free any waiting chunks; the 300 ms sleep and a second idle let their
        // replies and the cancel settle before the checks.
        hold.release(100);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isUploading());
        assertFalse(video.isUploaded());
        // The server has nothing at the URL, so the cancelled upload never completed.
        assertEquals(0, played(video).length);
    }

    @Test
    public void aLostOffsetAsksToUploadAgain() throws Exception {
        UploadableVideo video = sharedVideo();
        // Dropping every slot on the server makes the upload find its offset gone.
        Uploads.SLOTS.clear();
        video.startUpload(activity, false);
        Answer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The server lost this upload. Upload the video again?", shadowOf(ask).getMessage());
        // Agreeing uploads the video again, and all 300 000 bytes arrive.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUploaded(video);
        assertEquals(300000, played(video).length);
    }

    @Test
    public void aVideoThatCannotBeMovedIsNotUploaded() throws Exception {
        UploadableVideo video = sharedVideo();
        String path = video.getVideoPath();
        assertTrue(new File(path).delete()); // the video is gone: neither rename nor copy works
        video.startUpload(activity, false);
        Answer.idleUntil(() -> !video.isUploading());
        assertEquals("The upload failed", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isUploaded());
        // The stored record keeps the original path after the failed move.
        assertEquals(path, UploadableVideo.findById(video.getId()).getVideoPath());
    }

    @Test
    public void uploadsOnlyOnANetworkAndAsksOnceForMobileData() throws Exception {
        UploadableVideo video = sharedVideo();
        network(-1, 0);
        video.startUpload(activity, false);
        // With no network, the upload ends in a toast and never starts.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isUploading());

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        video.startUpload(activity, false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not on Wi-Fi. Upload over mobile data?", shadowOf(ask).getMessage());
        // The mobile-data question cannot be dismissed by back or an outside touch; only its
        // buttons answer it.
        assertFalse(shadowOf(ask).isCancelable());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUploaded(video);

        UploadableVideo next = sharedVideo();
        next.startUpload(activity, true);
        // With true passed, no new dialog appears: the latest dialog is still the one answered
        // before.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        awaitUploaded(next);
    }
}
