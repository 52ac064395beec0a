/*
 * Tests, under Robolectric, the recorder's record of local videos. EngineRecorder finishes each
 * recording the way the engine recorders do: it renames the tmp file to the path of a new video
 * info. emptyRecord creates a video info whose file never appears. The first test checks that
 * listVideos keeps only records whose file exists, in creation order, and checks each record's
 * text, custom attributes, duration, thumbnail and removal. The second test drives MilaLia's
 * id-based calls and checks that clearCache empties the list, the stored records, the files and
 * the tmp file.
 */
package cn.milalia;

import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    /**
     * A fresh recorder for each test, made in setUp after the SDK is initialised.
     */
    private EngineRecorder recorder;

    /** Saves each finished recording as the engine recorders do when the state is back to 0. */
    static class EngineRecorder extends Recorder {
        EngineRecorder() {
            super("test");
        }

        String record() throws Exception {
            // The frame size is set before start.
            setFrameSize(64, 48);
            start();
            // Frames are fed only once the recorder reports STATE_STARTED.
            waitFor(this, STATE_STARTED);
            // 20 frames sent 33 ms apart cover about 660 ms, well above the duration of more than
            // 300 that the first test asserts.
            for (int i = 0; i < 20; i++) {
                ByteBuffer frame = getInputFrameBuffer();
                // No free input buffer means this tick's frame is skipped, not offered.
                if (frame != null) {
                    offerFrame(frame);
                }
                Thread.sleep(33);
            }
            stop();
            waitFor(this, STATE_STOPPED);
            // Only after STATE_STOPPED is the tmp file moved to the new record's path; renameTo's
            // boolean result is ignored.
            File video = new File(createVideoInfo().getPath());
            new File(getTmpPath()).renameTo(video);
            return video.getPath();
        }

        /**
         * Creates a video info and writes no file, so the record points at a path that does not
         * exist.
         */
        String emptyRecord() throws Exception {
            // Keeps consecutive calls at least 2 ms apart.
            Thread.sleep(2);
            return createVideoInfo().getPath();
        }
    }

    @Before
    public void setUp() {
        // The SDK must be initialised with the Robolectric application before a Recorder is built.
        MobSDK.init(RuntimeEnvironment.getApplication());
        recorder = new EngineRecorder();
    }

    @Test
    public void listsRecordsWhoseFileExistsOldestFirst() throws Throwable {
        String first = recorder.record();
        recorder.emptyRecord(); // its file never came
        // Setting the cache folder between the two recordings makes only the second one land
        // there, as the next assertion checks.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "BasketBallRec");
        recorder.setCacheFolder(folder.getPath());
        String second = recorder.record();
        assertEquals(folder, new File(second).getParentFile());

        recorder.setText("a dunk");
        recorder.addCustomAttr("score", "42");
        // With a playable video present, no toast is shown; the second test gets one when only an
        // empty file is left.
        recorder.showLastVideoOffLine(null);
        assertNull(ShadowToast.getLatestToast());

        MP4[] videos = recorder.listVideos();
        // Three records exist, but the one from emptyRecord has no file, so two are listed.
        assertEquals(2, videos.length);
        assertEquals(first, videos[0].getLocalPath());
        assertEquals(second, recorder.lastVideo().getLocalPath());
        assertTrue(videos[0].getCreateTime() < videos[1].getCreateTime());
        assertTrue("duration " + videos[0].getDuration(), videos[0].getDuration() > 300);
        // The text and the attribute were set after the first recording, so they belong only to
        // the second.
        assertNull(videos[0].getText());
        assertEquals("a dunk", videos[1].getText());
        assertEquals(Collections.singletonMap("score", "42"), videos[1].getCustomAttrs());
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // getThumb(0.5f) asks for the frame at 0.5 s, which is 500000 µs, the time this frame is
        // registered at.
        ShadowMediaMetadataRetriever.addFrame(second, 500000, frame);
        assertTrue(frame.sameAs(videos[1].getThumb(0.5f)));

        // remove deletes the file as well as the record.
        videos[1].remove();
        assertFalse(new File(second).exists());
        assertEquals(1, recorder.listVideos().length);
    }

    @Test
    public void localVideoCallsWorkByIdAndClearCacheRemovesAll() throws Throwable {
        // Three records; only the first two get an (empty) file, the third never gets one, and the
        // tmp file holds one byte.
        String[] paths = {recorder.emptyRecord(), recorder.emptyRecord(), recorder.emptyRecord()};
        for (int i = 0; i < 2; i++) {
            new FileOutputStream(paths[i]).close();
        }
        Files.write(new File(recorder.getTmpPath()).toPath(), new byte[] {1});

        // Only the two records with a file count; the fileless third record and the tmp file do
        // not.
        long[] ids = MilaLia.listLocalVideos();
        assertEquals(2, ids.length);
        assertEquals(paths[0], MilaLia.getLocalVideoPath(ids[0]));
        assertEquals(paths[1], MilaLia.getLocalVideoPath(ids[1]));
        MilaLia.deleteLocalVideo(ids[0]);
        assertFalse(new File(paths[0]).exists());
        assertArrayEquals(new long[] {ids[1]}, MilaLia.listLocalVideos());

        recorder.showLastVideoOffLine(null); // an empty file is no video
        assertEquals("There is no local video yet", ShadowToast.getTextOfLatestToast());
        // clearCache removes the remaining record, its file and the tmp file.
        MilaLia.clearCache();
        assertEquals(0, MilaLia.listLocalVideos().length);
        assertEquals(0, VideoInfoBase.listAll().size());
        assertFalse(new File(paths[1]).exists() || new File(recorder.getTmpPath()).exists());
    }
}
