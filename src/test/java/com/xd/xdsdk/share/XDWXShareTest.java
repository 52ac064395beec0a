/*
 * Drives XDWXShare.share against the WeChat OpenSDK under Robolectric and reads back what it sent.
 * Setup resets the SDK, makes a game activity, sets a callback proxy that answers null to every
 * call, and registers a share callback that records "succeed" or the failure info in answers.
 * shared() shares a content, waits until an activity start is queued on the game, rebuilds
 * SendMessageToWX.Req from that intent's extras and checks the transaction prefix, scene, title
 * and description that content() set. The second test instead feeds WeChat's answer into
 * WXEntryActivity and checks which share callback it reaches.
 */
package com.xd.xdsdk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.WXEntryActivity;
import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppSettings;

/** X17: XDWXShare builds a WeChat request for each kind of content; WeChat's answer reaches the share callback. */
@RunWith(RobolectricTestRunner.class)
public class XDWXShareTest {
    /**
     * Filled by the share callback set in setUp; the failure tests wait on its size.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();
    Activity game;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // initSDK needs some callback set, as XDCoreTest shows; this one ignores every call
        // because these tests watch only the share callback.
        XDSDK.setCallback((XDCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XDCallback.class},
                (proxy, method, args) -> null));
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            public void onWXShareSucceed() { answers.add("succeed"); }
            public void onWXShareFailed(String info) { answers.add(info); }
        });
    }

    /**
     * Every content shares to the Timeline scene with the same title and description, which
     * shared() checks; type picks the kind, paired in the tests as 0 text, 1 image, 2 music, 3
     * video, 4 web page.
     */
    static XDWXShareObject content(int type) {
        XDWXShareObject content = new XDWXShareObject();
        content.setType(type);
        content.setScene(SendMessageToWX.Req.WXSceneTimeline);
        content.setTitle("今日战绩");
        content.setDescription("三分球 12 中 9");
        return content;
    }

    static Bitmap bitmap(int color) {
        // A 2x2 ARGB_8888 bitmap of one color, used as a thumbnail.
        return Bitmap.createBitmap(new int[] {color, color, color, color}, 2, 2, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes that bitmap as a PNG into folder/name and returns its path, for the cases that share
     * image and thumbnail files.
     */
    static String png(File folder, String name, int color) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** What share sent to WeChat: the OpenSDK hands the request to WeChat's entry activity. */
    WXMediaMessage shared(XDWXShareObject content, String transaction) throws Exception {
        XDWXShare.share(content);
        // peek leaves the intent queued; the get on the next line removes it, so each share reads
        // only its own request.
        TestSdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        SendMessageToWX.Req request = new SendMessageToWX.Req(shadowOf(game).getNextStartedActivity().getExtras());
        // Only the prefix is checked, and the full transaction is the failure message.
        assertTrue(request.transaction, request.transaction.startsWith(transaction));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.scene);
        assertEquals(Arrays.asList("今日战绩", "三分球 12 中 9"), Arrays.asList(request.message.title, request.message.description));
        return request.message;
    }

    @Test
    public void shareBuildsTheRequestForEachKindOfContent() throws Exception {
        XDWXShareObject text = content(0);
        text.setText("来一场篮球赛");
        XDWXShare.share(text);
        // Before initSDK, share starts no activity.
        assertNull("before init", shadowOf(game).getNextStartedActivity());
        XDSDK.initSDK(game, AppSettings.DEMO_APP_ID, 0);
        // Waits on XDCore.isInited, since the callback set in setUp records nothing.
        TestSdk.idleUntil(XDCore::isInited);
        // Drops any activity start queued during init, so the first shared() reads the share's own
        // request.
        shadowOf(game).clearNextStartedActivities();

        assertEquals("来一场篮球赛", ((WXTextObject) shared(text, "text").mediaObject).text);

        File folder = game.getCacheDir();
        XDWXShareObject image = content(1);
        // First image case: raw bytes plus a Bitmap thumbnail, which must come out as nonempty
        // thumbData.
        image.setImageData(new byte[] {1, 2, 3});
        image.setThumbData(bitmap(Color.RED));
        WXMediaMessage message = shared(image, "img");
        assertArrayEquals(new byte[] {1, 2, 3}, ((WXImageObject) message.mediaObject).imageData);
        assertTrue(message.thumbData.length > 0);
        // Second image case: PNG file paths; the image path passes through unchanged and the
        // thumbnail file is read into thumbData.
        image = content(1);
        image.setImagePath(png(folder, "court.png", Color.BLUE));
        image.setThumbPath(png(folder, "thumb.png", Color.GREEN));
        message = shared(image, "img");
        assertEquals(image.getImagePath(), ((WXImageObject) message.mediaObject).imagePath);
        assertTrue(message.thumbData.length > 0);

        XDWXShareObject music = content(2);
        music.setMusicUrl("https://music.example/dunk.mp3");
        assertEquals("https://music.example/dunk.mp3", ((WXMusicObject) shared(music, "music").mediaObject).musicUrl);
        XDWXShareObject video = content(3);
        video.setVideoUrl("https://video.example/dunk.mp4");
        assertEquals("https://video.example/dunk.mp4", ((WXVideoObject) shared(video, "video").mediaObject).videoUrl);
        XDWXShareObject page = content(4);
        page.setWebPageUrl("https://www.vendor.example/game");
        assertEquals("https://www.vendor.example/game", ((WXWebpageObject) shared(page, "webpage").mediaObject).webpageUrl);

        // a thumbnail file that isn't there
        page.setThumbPath(new File(folder, "none.png").getPath());
        XDWXShare.share(page);
        TestSdk.idleUntil(() -> !answers.isEmpty());
        // The failure reaches the share callback as info beginning with the exception's class
        // name.
        assertTrue(answers.toString(), answers.get(0).startsWith("java.io.FileNotFoundException"));
        // a thumbnail file that isn't an image: the decoder answers null, as a device's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notImage = new File(folder, "thumb.txt");
        // Text bytes, so decoding the thumbnail gives nothing and share reports an IOException.
        Files.write(notImage.toPath(), "三分球".getBytes("UTF-8"));
        page.setThumbPath(notImage.getPath());
        XDWXShare.share(page);
        TestSdk.idleUntil(() -> answers.size() > 1);
        // Index 1, since answers still holds the first failure.
        assertTrue(answers.toString(), answers.get(1).startsWith("java.io.IOException"));
    }

    @Test
    public void weChatsAnswerReachesTheShareCallback() {
        // One answer per code: ERR_OK reaches onWXShareSucceed, and each other code reaches
        // onWXShareFailed with the code's name as info.
        for (int code : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
            answer.errCode = code;
            Bundle bundle = new Bundle();
            // toBundle writes the answer into the extras, the form the OpenSDK reads back in the
            // entry activity.
            answer.toBundle(bundle);
            // The appid is the WeChat id XDCoreTest expects the demo app to load.
            String content = "weixin://sendresp?appid=wxbasketball01";
            // as WeChat sends it (the OpenSDK checks the token and checksum)
            Intent intent = new Intent(game, WXEntryActivity.class).putExtras(bundle)
                    .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                    .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 638058496)
                    .putExtra("_mmessage_appPackage", "com.tencent.mm")
                    .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 638058496, "com.tencent.mm"));
            // create() alone runs the entry activity's handling, which must finish the activity
            // after passing the answer on.
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
        }
        // The answers arrive in order during each create, without any looper idling.
        assertEquals(Arrays.asList("succeed", "ERR_USER_CANCEL", "ERR_AUTH_DENIED"), answers);
    }
}
