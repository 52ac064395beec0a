/*
 * A part of a screen that needs the screen (FakeActivity) it is shown in.
 */
package cn.milalia.core.gui;

import com.mob.tools.FakeActivity;

public interface FAUser {
    void setActivity(FakeActivity activity);
}
