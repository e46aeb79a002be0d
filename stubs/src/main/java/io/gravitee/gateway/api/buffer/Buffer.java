// Stand-in for the gateway host's API: an immutable chunk of bytes.
package io.gravitee.gateway.api.buffer;

import java.nio.charset.StandardCharsets;

public final class Buffer {

    private final byte[] bytes;

    private Buffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Buffer buffer() {
        return new Buffer(new byte[0]);
    }

    public static Buffer buffer(byte[] bytes) {
        return new Buffer(bytes);
    }

    public static Buffer buffer(String text) {
        return new Buffer(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }

    /**
     * Here appendBuffer returns a new buffer and leaves both unchanged, whereas the gateway's
     * Buffer appends in place and returns itself.
     */
    public Buffer appendBuffer(Buffer other) {
        byte[] joined = new byte[bytes.length + other.bytes.length];
        System.arraycopy(bytes, 0, joined, 0, bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        return new Buffer(joined);
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
