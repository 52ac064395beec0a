/*
 * Parses a whole MP4 file in memory for tests. find walks sibling boxes within a byte range,
 * descends through them along a path of four-character types, and returns the payload offsets
 * where the path ends. intAt and text then read values at those offsets.
 */
package cn.milalia;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads an MP4 file's boxes, for checking what the recorder wrote. */
public class Mp4Boxes {
    private final ByteBuffer data;

    public Mp4Boxes(String path) throws Exception {
        data = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
    }

    /** Payload start offsets of the boxes reached by this path from [from, to); "meta" skips its version. */
    public List<Integer> find(int from, int to, String... path) {
        List<Integer> found = new ArrayList<Integer>();
        // A box is read only when its full 8-byte header fits before the end of the range.
        for (int at = from; at + 8 <= to; ) {
            // The 32-bit size is read unsigned; the value 1 means that a 64-bit size follows the
            // type, as in the mdat that Answer.mp4 writes, making the header 16 bytes.
            long size = data.getInt(at) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = data.getLong(at + 8);
                header = 16;
            }
            // ISO-8859-1 maps each byte to one char, so the type is exactly four characters.
            String type = new String(data.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals(path[0])) {
                // meta is a full box, so its 4 bytes of version and flags are skipped before its
                // children.
                int start = at + header + (type.equals("meta") ? 4 : 0);
                if (path.length == 1) {
                    found.add(start);
                } else {
                    String[] rest = new String[path.length - 1];
                    System.arraycopy(path, 1, rest, 0, rest.length);
                    // The search descends only within this box's own range, header included in
                    // size.
                    found.addAll(find(start, (int) (at + size), rest));
                }
            }
            // Moves to the next sibling by the box's whole size.
            at += size;
        }
        return found;
    }

    public List<Integer> find(String... path) {
        return find(0, data.capacity(), path);
    }

    public int intAt(int offset) {
        return data.getInt(offset);
    }

    public String text(int from, int length) {
        return new String(data.array(), from, length, StandardCharsets.UTF_8);
    }
}
