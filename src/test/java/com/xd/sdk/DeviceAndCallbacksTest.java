/*
 * Tests two pieces of SDK plumbing: Device must report the same id after its singleton is thrown
 * away, and Callbacks must deliver at most one result to a registered callback. TestSdk.set nulls
 * Device's static "instance" field, so the next Device.instance() builds a new object.
 */
package com.xd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndCallbacksTest {
    @Test
    public void theDeviceIdStaysTheSameForANewInstance() throws Exception {
        // Device is given the application as XDPlatform's context before it is first built.
        XDPlatform._context = RuntimeEnvironment.getApplication();
        TestSdk.set(Device.class, "instance", null);
        String id = Device.instance().getId();
        assertNotNull(id);
        assertEquals(id, Device.instance().getId());
        TestSdk.set(Device.class, "instance", null);
        // The id survives a new instance, so it is kept outside the object rather than generated
        // again.
        assertEquals(id, Device.instance().getId());
    }

    @Test
    public void aRegisteredCallbackGetsOneResult() {
        final List<String> results = new ArrayList<>();
        String key = Callbacks.register(new Callback() {
            public void onSuccess(Object... values) { results.add("success " + Arrays.toString(values)); }
            public void onFailure(Object... values) { results.add("failure " + Arrays.toString(values)); }
        });
        // Only the first result reaches the callback; the later success and failure for the same
        // key are dropped, leaving the single entry "success [bound]" built by Arrays.toString
        // over the varargs.
        Callbacks.onSuccess(key, "bound");
        Callbacks.onSuccess(key, "again");
        Callbacks.onFailure(key);
        assertEquals(Arrays.asList("success [bound]"), results);
    }
}
