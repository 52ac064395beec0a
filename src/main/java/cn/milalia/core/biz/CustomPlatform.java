/*
 * A share target the app adds to the share screen (MilaLia.addCustomPlatform); it is told which
 * video the user chose to share with it.
 */
package cn.milalia.core.biz;

import cn.milalia.recorder.media.MP4;

public interface CustomPlatform {
    void onPlatformSelected(String key, MP4 video);
}
