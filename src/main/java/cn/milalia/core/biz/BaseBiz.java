/*
 * Shared ground of the SDK's business classes. recPlat names the recording platform (the engine
 * tag MilaLia.init is given, e.g. "u3d" or "sys"); onRecordStart marks the start of a recording.
 */
package cn.milalia.core.biz;

import android.os.Handler;

import com.mob.tools.utils.UIHandler;

public class BaseBiz {
    public static String recPlat;

    /** Logs the start and answers what == 1 on the main thread when a callback is given. */
    public static void onRecordStart(Handler.Callback callback) {
        Logger.getInstance().i("record start, platform " + recPlat);
        if (callback != null) {
            UIHandler.sendEmptyMessage(1, callback);
        }
    }
}
