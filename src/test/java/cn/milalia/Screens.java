package cn.milalia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob.tools.FakeActivityShell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/** The user at the SDK's screens: each screen runs in the shell activity its show started. */
public final class Screens {
    /** The next screen (skipping the system's) once it has been started, shown. */
    public static ActivityController<FakeActivityShell> next() {
        AtomicReference<Intent> started = new AtomicReference<>();
        Answer.idleUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(FakeActivityShell.class.getName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        ActivityController<FakeActivityShell> shell = Robolectric.buildActivity(FakeActivityShell.class, started.get()).setup();
        idle();
        return shell;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The FakeActivity the shell runs. */
    public static Object screen(ActivityController<FakeActivityShell> shell) {
        return ReflectionHelpers.getField(shell.get(), "screen");
    }

    /** The first view of this type (with this text, unless null) on the screen. */
    public static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        assertNotNull(type.getSimpleName() + " " + text, found);
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void click(ActivityController<FakeActivityShell> shell, String text) {
        find(shell.get(), TextView.class, text).performClick();
        idle();
    }

    /** The user leaves the screen (or it has finished itself). */
    public static void close(ActivityController<FakeActivityShell> shell) {
        shell.get().finish();
        shell.pause().stop().destroy();
        idle();
    }
}
