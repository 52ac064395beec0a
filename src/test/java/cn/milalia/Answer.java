package cn.milalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.tools.utils.Hashon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Collects what reaches a callback through UIHandler (progress aside), waiting on the main looper. */
public class Answer extends ProgressCallback {
    private Message message;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.arg1 != 2) {
            message = Message.obtain(msg);
        }
        return false;
    }

    /** The result of a success; an error fails with its message. */
    @SuppressWarnings("unchecked")
    public <T> T ok() {
        idleUntil(() -> message != null);
        if (message.arg1 != 1) {
            throw new AssertionError(((Throwable) message.obj).getMessage());
        }
        return (T) message.obj;
    }

    /** The error's message, read as JSON. */
    public HashMap<String, Object> error() {
        idleUntil(() -> message != null);
        assertEquals(0, message.arg1);
        return new Hashon().fromJson(((Throwable) message.obj).getMessage());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes an MP4-like file of size bytes whose movie header says it lasts this many seconds; as the
     * recorder's muxer does, the media data comes first, with a 64-bit size.
     */
    public static File mp4(File file, int seconds, int size) throws Exception {
        ByteBuffer data = ByteBuffer.allocate(size);
        data.putInt(1).putInt(0x6d646174).putLong(size - 36);
        for (int i = 16; i < size - 36; i++) {
            data.put((byte) i);
        }
        data.putInt(36).putInt(0x6d6f6f76).putInt(28).putInt(0x6d766864).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(seconds * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return file;
    }
}
