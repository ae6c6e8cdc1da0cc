/*
 * Holds the live counters and status of one transfer, shared across threads without locks: the
 * byte count is an AtomicLong and the other mutable fields are volatile, so a reader sees the
 * latest write. The item list is copied once and never changes. fraction and bytesPerSecond turn
 * the byte counter, the declared total and the start instant into display values, and humanBytes
 * formats sizes for them and toString.
 */
package com.mivevo.lumihop.core.transfer;

import com.mivevo.lumihop.protocol.ShareItem;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The observable state of one transfer. The engine mutates it as the wire progresses; the UI reads it
 * and redraws. Progress is bytes over the declared total, and speed is a plain average since the
 * transfer started (a resumed transfer counts only the bytes moved this session).
 */
public final class Transfer {

  public enum Direction { SENDING, RECEIVING }

  public enum Status { OFFERED, ACCEPTED, RUNNING, RECONNECTING, COMPLETE, FAILED, REJECTED, CANCELLED }

  private final String id;
  private final Direction direction;
  private final String peerName;
  private final List<ShareItem> items;
  private final long totalBytes;
  /**
   * Captured when the object is built, so the speed average runs from construction, not from when
   * the status becomes RUNNING.
   */
  private final Instant startedAt = Instant.now();

  private final AtomicLong transferred = new AtomicLong();
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private volatile Status status = Status.OFFERED;
  private volatile String failure;
  private volatile int currentItem;
  private volatile Path lastSaved;
  private volatile long resumedBytes;
  private volatile int reconnects;

  public Transfer(String id, Direction direction, String peerName, List<ShareItem> items, long totalBytes) {
    this.id = id;
    this.direction = direction;
    this.peerName = peerName;
    // List.copyOf makes an unmodifiable snapshot and throws on null elements, so later changes to
    // the caller's list do not show here.
    this.items = List.copyOf(items);
    this.totalBytes = totalBytes;
  }

  public String id() { return id; }
  public Direction direction() { return direction; }
  public String peerName() { return peerName; }
  public List<ShareItem> items() { return items; }
  public long totalBytes() { return totalBytes; }
  public long transferredBytes() { return transferred.get(); }
  public Status status() { return status; }
  public String failure() { return failure; }
  public int currentItem() { return currentItem; }
  public Path lastSaved() { return lastSaved; }
  public Instant startedAt() { return startedAt; }
  public long resumedBytes() { return resumedBytes; }
  public int reconnects() { return reconnects; }

  public void countReconnect() { reconnects++; }

  // --- engine-side updates -------------------------------------------------------------------

  public void addTransferred(long delta) { transferred.addAndGet(delta); }

  public void setTransferred(long total) { transferred.set(total); }

  /**
   * Also seeds the byte counter, so progress starts at the resumed prefix while bytesPerSecond
   * subtracts it: resuming at 40 MB and then moving 10 MB shows 50 MB done but a speed based on 10
   * MB.
   */
  public void setResumedBytes(long bytes) {
    this.resumedBytes = bytes;
    transferred.set(bytes);
  }

  public void setStatus(Status s) { this.status = s; }

  public void setCurrentItem(int index) { this.currentItem = index; }

  public void setLastSaved(Path path) { this.lastSaved = path; }

  /**
   * The reason is written before the status, so a reader that sees FAILED and then reads failure
   * gets the reason.
   */
  public void fail(String reason) { this.failure = reason; this.status = Status.FAILED; }

  /**
   * The flag stays true even if a later setStatus overwrites the status.
   */
  public void cancel() { cancelled.set(true); status = Status.CANCELLED; }

  public boolean isCancelled() { return cancelled.get(); }

  // --- presentation --------------------------------------------------------------------------

  /** Overall progress in {@code [0, 1]}. */
  public double fraction() {
    // With no declared bytes, an empty transfer shows full only once it is COMPLETE.
    if (totalBytes <= 0) return status == Status.COMPLETE ? 1 : 0;
    return Math.min(1.0, transferred.get() / (double) totalBytes);
  }

  /** Average bytes per second this session (excludes any resumed prefix). */
  public double bytesPerSecond() {
    long moved = transferred.get() - resumedBytes;
    long ms = Duration.between(startedAt, Instant.now()).toMillis();
    // Under 50 ms it reports 0 rather than dividing by a tiny interval.
    return ms <= 50 ? 0 : moved / (ms / 1000.0);
  }

  /** A short human size, e.g. {@code "1.2 GB"}. */
  public static String humanBytes(long bytes) {
    if (bytes < 1024) return bytes + " B";
    String[] units = {"KB", "MB", "GB", "TB"};
    double v = bytes / 1024.0;
    int u = 0;
    // Example: 1,500,000 bytes gives 1464.8 KB, then 1.43 MB, so "1.4 MB"; values of 100 or more
    // drop the decimal, and TB is the largest unit.
    while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
    return String.format(v >= 100 ? "%.0f %s" : "%.1f %s", v, units[u]);
  }

  @Override
  public String toString() {
    return direction + " " + items.size() + " item(s), "
        + humanBytes(transferred.get()) + " of " + humanBytes(totalBytes) + " (" + status + ")";
  }
}
