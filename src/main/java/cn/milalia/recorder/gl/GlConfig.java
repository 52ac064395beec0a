/*
 * The GL configuration a recorder asks for; it is also where the recorder reports the errors it
 * cannot hand to anyone else (they go to the log).
 */
package cn.milalia.recorder.gl;

import cn.milalia.core.biz.Logger;

public class GlConfig {
    public void onError(String message) {
        Logger.getInstance().w(new Throwable(message));
    }
}
