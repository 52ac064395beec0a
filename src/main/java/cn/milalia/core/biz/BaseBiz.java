/*
 * Shared ground of the SDK's business classes. recPlat names the recording platform (the engine
 * tag MilaLia.init is given, e.g. "u3d" or "sys"); onRecordStart marks the start of a recording.
 */
package cn.milalia.core.biz;

import android.os.Handler;

public class BaseBiz {
    public static String recPlat;

    /** Logs the start (the recorders give no callback). */
    public static void onRecordStart(Handler.Callback callback) {
        Logger.getInstance().i("record start, platform " + recPlat);
    }
}
