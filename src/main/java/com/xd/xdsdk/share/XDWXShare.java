/*
 * Builds a share request for the WeChat open SDK from an XDWXShareObject and sends it through
 * WXAPIHelper. share() checks that XDCore is initialised, then starts a new thread that picks one
 * builder by content type. Each builder fills a WXMediaMessage with title, description and an
 * optional PNG thumbnail, then wraps it in a SendMessageToWX.Req with a transaction id and the
 * content's scene. The only shared state is the static callback, which reports IOExceptions from
 * thumbnail loading.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class XDWXShare {

    private static final String TAG = XDWXShare.class.getSimpleName();
    /**
     * Static and process-wide, so a later setWXShareCallBack replaces the listener for every share
     * still in flight.
     */
    private static XDWXShareCallback xdwxShareCallback;

    /**
     * Encodes the bitmap losslessly as PNG. The quality argument of 100 has no effect for PNG.
     * Recycling happens only after compress has written every byte, so the returned array stays
     * valid.
     */
    private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        output.close();

        return result;
    }

    /**
     * Decodes an image file into a Bitmap, closes the stream, then reuses the Bitmap overload. A
     * missing or unreadable file throws FileNotFoundException, and a file that is no image an
     * IOException; both reach share()'s catch block.
     */
    private static byte[] bmpToByteArray(String path, boolean needRecycle)
            throws IOException {
        FileInputStream fileInputStream = new FileInputStream(path);
        Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
        fileInputStream.close();
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        return bmpToByteArray(bitmap, needRecycle);
    }

    /**
     * Prefixes the current millisecond time with the type tag. With a time of 1234, "img" gives
     * "img1234" and null gives "1234". Two requests of the same type in the same millisecond get
     * equal ids.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    public static XDWXShareCallback getWXShareCallback() {
        return xdwxShareCallback;
    }

    /**
     * A null argument clears the listener, and failures are then only printed.
     */
    public static void setWXShareCallBack(XDWXShareCallback wxShareCallback) {
        XDWXShare.xdwxShareCallback = wxShareCallback;
    }

    /**
     * Returns at once. The request is built and sent on a fresh thread, so the caller never learns
     * synchronously whether it went out.
     */
    public static void share(final XDWXShareObject wxShareContent) {

        // If the SDK is not initialised, the call only logs an error. No thread starts and the
        // callback is not told.
        if (!XDCore.isInited()) {
            Log.e(TAG, "SDK should be inited first");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null share object, or a type outside 0 to 4, ends the thread without
                    // sending anything or calling the callback.
                    if (wxShareContent != null) {
                        try {
                            // 0 text, 1 image, 2 music, 3 video, 4 web page
                            switch (wxShareContent.getType()) {
                                case 1:
                                    XDWXShare.shareImage(wxShareContent);
                                    break;
                                case 2:
                                    XDWXShare.shareMusic(wxShareContent);
                                    break;
                                case 0:
                                    XDWXShare.shareText(wxShareContent);
                                    break;
                                case 3:
                                    XDWXShare.shareVideo(wxShareContent);
                                    break;
                                case 4:
                                    XDWXShare.shareWeb(wxShareContent);
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (xdwxShareCallback != null) {
                                xdwxShareCallback.onWXShareFailed(e.toString());
                            }
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Assembles and sends an image message. Leaving thumbData untouched when it is null keeps the
     * message's default thumbnail value.
     */
    private static void shareImage(WXImageObject imageData, byte[] thumbData, XDWXShareObject wxShareContent) {

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageData;

        mediaMessage.title = wxShareContent.getTitle();
        mediaMessage.description = wxShareContent.getDescription();
        if (thumbData != null) {
            mediaMessage.thumbData = thumbData;
        }

        SendMessageToWX.Req message = new SendMessageToWX.Req();
        message.transaction = buildTransaction("img");
        message.message = mediaMessage;
        message.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(message);
    }

    /**
     * In-memory image bytes take priority over an image path. For the thumbnail, a caller-supplied
     * Bitmap takes priority over a thumbnail file path.
     */
    private static void shareImage(final XDWXShareObject wxShareContent) throws IOException {
        WXImageObject imageData = null;
        byte[] thumbData = null;

        if (wxShareContent.getImageData() != null) {
            imageData = new WXImageObject(wxShareContent.getImageData());
        } else if (wxShareContent.getImagePath() != null) {
            imageData = new WXImageObject();
            imageData.setImagePath(wxShareContent.getImagePath());
        }
        if (wxShareContent.getThumbData() != null) {
            // The caller's Bitmap is not recycled, because the caller still owns it.
            thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            // This Bitmap was decoded here and is used by nothing else, so it is recycled after
            // encoding.
            thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        // With neither image bytes nor an image path, nothing is sent and no failure is reported.
        if (imageData != null) {
            shareImage(imageData, thumbData, wxShareContent);
        }

    }

    /**
     * Sends a music link, with the same thumbnail priority and recycling rules as the image path.
     * The URL is copied as given, with no null check.
     */
    private static void shareMusic(final XDWXShareObject wxShareContent) throws IOException {

        WXMusicObject music = new WXMusicObject();
        music.musicUrl = wxShareContent.getMusicUrl();

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = music;

        mediaMessage.title = wxShareContent.getTitle();
        mediaMessage.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req message = new SendMessageToWX.Req();
        message.transaction = buildTransaction("music");
        message.message = mediaMessage;
        message.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(message);

    }

    /**
     * Text messages carry no thumbnail, so no file is read and this builder cannot throw
     * IOException.
     */
    private static void shareText(final XDWXShareObject wxShareContent) {

        WXTextObject textObject = new WXTextObject();
        textObject.text = wxShareContent.getText();

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;

        mediaMessage.title = wxShareContent.getTitle();
        mediaMessage.description = wxShareContent.getDescription();

        SendMessageToWX.Req message = new SendMessageToWX.Req();
        message.transaction = buildTransaction("text");
        message.message = mediaMessage;
        message.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(message);
    }

    /**
     * Sends a video link. Here the media object goes in through the WXMediaMessage constructor
     * instead of a field assignment.
     */
    private static void shareVideo(final XDWXShareObject wxShareContent) throws IOException {

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = wxShareContent.getVideoUrl();

        WXMediaMessage mediaMessage = new WXMediaMessage(video);
        mediaMessage.title = wxShareContent.getTitle();
        mediaMessage.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req message = new SendMessageToWX.Req();
        message.transaction = buildTransaction("video");
        message.message = mediaMessage;
        message.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(message);
    }

    /**
     * Sends a web page link, with the same thumbnail handling as the video builder.
     */
    private static void shareWeb(final XDWXShareObject wxShareContent) throws IOException {

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = wxShareContent.getWebPageUrl();

        WXMediaMessage mediaMessage = new WXMediaMessage(webPage);
        mediaMessage.title = wxShareContent.getTitle();
        mediaMessage.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            mediaMessage.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req message = new SendMessageToWX.Req();
        message.transaction = buildTransaction("webpage");
        message.message = mediaMessage;
        message.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(message);
    }

    /**
     * Listener for share outcomes. Within this class only onWXShareFailed is called, and only from
     * share()'s IOException handler.
     */
    public interface XDWXShareCallback {

        void onWXShareSucceed();

        void onWXShareFailed(String info);
    }

}
