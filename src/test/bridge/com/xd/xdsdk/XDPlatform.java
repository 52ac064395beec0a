/*
 * Until the SDK's own XDPlatform compiles (issue 4), this holds the one member XDHTTPService reads,
 * so that the tests can compile XDHTTPService and run it (see the "xdhttp" executions in pom.xml).
 */
package com.xd.xdsdk;

import android.content.Context;

public class XDPlatform {
    public static Context _context;
}
