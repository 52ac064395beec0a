/*
 * Stand-in for com.mob's ByteArrayPart (that SDK is not served): a request body built from bytes;
 * it can be sent more than once.
 */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class ByteArrayPart {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public ByteArrayPart append(byte[] data) {
        bytes.write(data, 0, data.length);
        return this;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
