/*
 * Stand-in for the vendor's diagnostics receiver, GET https://pkg.vendor.example/xdcheck.php: an
 * app reports its package, version code, platform and configured app ids. Each report is kept in
 * RECEIVED (for the tests).
 */
package server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Diagnostics implements Server.Endpoint {
    /** The reports received, oldest first: each one's parameters. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public Response answer(Request request) {
        RECEIVED.add(new HashMap<>(request.params));
        return Response.text(200, "received " + request.param("pkg"));
    }
}
