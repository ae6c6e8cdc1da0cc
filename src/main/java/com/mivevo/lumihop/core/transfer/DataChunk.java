package com.mivevo.lumihop.core.transfer;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.protocol.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

/**
 * The encrypted data frames that flow through the tunnel. Each carries one chunk of one file, sealed
 * with the bulk cipher. This is the hot path, so it reuses its buffers and a single {@link Cipher} per
 * direction, and checksums each chunk with a pooled CRC32.
 */
public final class DataChunk {

  /** metadata: itemIndex(2) chunkIndex(4) offset(8) length(4) crc32(4) */
  public static final int HEADER = 22;
  /** Largest frame body a reader accepts. */
  public static final int MAX_FRAME = 262400;

  private DataChunk() {}

  /** A read chunk: where the payload sits inside the reader's reused buffer. Zero-copy — valid only until the next read. */
  public record View(int itemIndex, int chunkIndex, long offset, int length, byte[] buffer, int payloadOffset) {
    /** Copy the payload out (for the rare caller that keeps it past the next read). */
    public byte[] copyPayload() {
      return Arrays.copyOfRange(buffer, payloadOffset, payloadOffset + length);
    }
  }

  /** A reused-buffer writer: seals and writes chunks with zero per-frame allocation. Single-threaded. */
  public static final class Writer {
    private final byte[] plain = new byte[HEADER + 262144];
    private final byte[] sealed = new byte[HEADER + 262144 + 16];
    private final byte[] preamble = new byte[16];
    private final Cipher cipher = Crypto.bulkCipher();
    private final CRC32 crc = new CRC32();

    public void write(OutputStream out, byte[] key, long seq, int itemIndex, int chunkIndex, long offset,
        byte[] payload, int length) throws IOException {
      // The cap matches the plain buffer's payload room; a larger length would overflow the
      // arraycopy below.
      if (length < 0 || length > 262144) throw new IOException("chunk payload out of range: " + length);
      crc.reset();
      crc.update(payload, 0, length);
      Frame.putShort(plain, 0, itemIndex);
      Frame.putInt(plain, 2, chunkIndex);
      Frame.putLong(plain, 6, offset);
      Frame.putInt(plain, 14, length);
      // The CRC is unsigned in a long; the cast keeps its low 32 bits, and the reader compares the
      // same cast.
      Frame.putInt(plain, 18, (int) crc.getValue());
      System.arraycopy(payload, 0, plain, HEADER, length);

      int n = Crypto.sealInto(cipher, key, seq, plain, 0, HEADER + length, sealed, 0);
      // Preamble: [frame length][nonce], written into one reused buffer ahead of the sealed body.
      Frame.putInt(preamble, 0, 12 + n);
      Crypto.nonceInto(seq, preamble, 4);
      out.write(preamble, 0, 16);
      out.write(sealed, 0, n);
    }
  }

  /** A reused-buffer reader: reads, opens and verifies chunks with zero per-frame allocation. Single-threaded. */
  public static final class Reader {
    private final byte[] frame = new byte[MAX_FRAME];
    private final byte[] plain = new byte[HEADER + 262144 + 16];
    private final byte[] lenBuf = new byte[4];
    private final byte[] expected = new byte[12];
    private final Cipher cipher = Crypto.bulkCipher();
    private final CRC32 crc = new CRC32();

    /** Reads the next chunk into reused buffers; the returned {@link View} is only valid until the next read. */
    public View read(InputStream in, byte[] key, long wantSeq) throws IOException {
      Frame.readFully(in, lenBuf, 0, 4);
      int len = Frame.getInt(lenBuf, 0);
      // The length is checked before the body is read, so a bad length can never overrun the frame
      // buffer. The minimum is a 12-byte nonce plus 16 sealed bytes.
      if (len < 12 + 16 || len > MAX_FRAME) throw new IntegrityException("PROTOCOL", "bad data frame length: " + len);
      Frame.readFully(in, frame, 0, len);

      Crypto.nonceInto(wantSeq, expected, 0);
      // The nonce is compared with the one derived from wantSeq before any decryption, so a
      // skipped, repeated or reordered frame is rejected without opening it.
      if (!Arrays.equals(frame, 0, 12, expected, 0, 12)) {
        throw new IntegrityException("PROTOCOL", "data chunk arrived out of order — the stream is strictly sequential");
      }
      final int opened;
      try {
        // Only the bytes after the nonce are opened.
        opened = Crypto.openInto(cipher, key, wantSeq, frame, 12, len - 12, plain, 0);
      } catch (GeneralSecurityException e) {
        throw new IntegrityException("PROTOCOL", "data chunk failed authentication");
      }
      if (opened < HEADER) throw new IntegrityException("PROTOCOL", "data chunk is truncated");
      int itemIndex = Frame.getShort(plain, 0);
      int chunkIndex = Frame.getInt(plain, 2);
      long offset = Frame.getLong(plain, 6);
      int length = Frame.getInt(plain, 14);
      int wantCrc = Frame.getInt(plain, 18);
      // The claimed length is bounded by the bytes actually decrypted, so a lying header cannot
      // make the CRC or the View read past them.
      if (length < 0 || HEADER + length > opened) {
        throw new IntegrityException("PROTOCOL", "data chunk claims " + length + " bytes but carries fewer");
      }
      crc.reset();
      crc.update(plain, HEADER, length);
      // A CRC mismatch gets its own code, CHUNK_CRC, so it can be told apart from framing and
      // authentication failures, which are PROTOCOL.
      if ((int) crc.getValue() != wantCrc) {
        throw new IntegrityException("CHUNK_CRC", "chunk " + chunkIndex + " of item " + itemIndex + " failed its checksum");
      }
      // The View points into plain, which the next read overwrites.
      return new View(itemIndex, chunkIndex, offset, length, plain, HEADER);
    }
  }

  /** Raised when a chunk arrives corrupted or out of order — the stream cannot be trusted past it. */
  public static final class IntegrityException extends IOException {
    private static final long serialVersionUID = 1L;
    private final String code;
    public IntegrityException(String code, String message) { super(message); this.code = code; }
    public String code() { return code; }
  }

  /** Seal + frame one chunk (one-shot convenience; the hot path uses Writer). */
  public static void write(OutputStream out, byte[] bulkKey, long seq, int itemIndex, int chunkIndex,
      long offset, byte[] payload, int payloadLen) throws IOException {
    // Each call allocates fresh buffers and a fresh Cipher.
    new Writer().write(out, bulkKey, seq, itemIndex, chunkIndex, offset, payload, payloadLen);
  }

  /** Read, open and verify one chunk (one-shot convenience; the hot path uses Reader). */
  public static Decoded read(InputStream in, byte[] bulkKey, long wantSeq) throws IOException {
    View v = new Reader().read(in, bulkKey, wantSeq);
    // Copied so the payload array is exactly length bytes long.
    return new Decoded(v.itemIndex(), v.chunkIndex(), v.offset(), v.length(), v.copyPayload());
  }

  /** A decoded chunk (one-shot convenience). */
  public record Decoded(int itemIndex, int chunkIndex, long offset, int length, byte[] payload) {}
}
