/*
 * Thrown by an upload when the server no longer knows where a resumed upload stands, so the
 * video has to ask for a new upload slot.
 */
package cn.milalia.core.biz;

public class UploadOffsetNotFoundException extends Exception {
    public UploadOffsetNotFoundException(String message) {
        super(message);
    }
}
