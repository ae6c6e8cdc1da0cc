package com.mivevo.lumihop.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Length-prefixed frames: a 4-byte big-endian body length, then the body. Also the big-endian
 * helpers the data chunks use to lay out their headers.
 */
public final class Frame {

    /** Largest frame body accepted. */
    public static final int MAX_LENGTH = 16 * 1024 * 1024;

    private Frame() {}

    /** Write one frame and flush it. */
    public static void write(OutputStream out, byte[] body) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, body.length);
        out.write(len);
        out.write(body);
        out.flush();
    }

    /**
     * Read one frame. A stream that ends before the first length byte throws {@link EOFException}
     * (the clean end); one that ends inside a frame throws it too, from {@link #readFully}.
     */
    public static byte[] read(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) throw new EOFException("end of stream");
        byte[] len = new byte[4];
        len[0] = (byte) first;
        readFully(in, len, 1, 3);
        int n = getInt(len, 0);
        if (n < 0 || n > MAX_LENGTH) throw new IOException("frame length out of range: " + n);
        byte[] body = new byte[n];
        readFully(in, body, 0, n);
        return body;
    }

    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) throw new EOFException("stream ended inside a frame");
            off += n;
            len -= n;
        }
    }

    public static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    public static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (24 - 8 * i));
    }

    public static void putLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (56 - 8 * i));
    }

    /** Unsigned 16 bits. */
    public static int getShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static int getInt(byte[] b, int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    public static long getLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFFL);
        return v;
    }
}
