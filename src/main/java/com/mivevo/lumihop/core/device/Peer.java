/*
 * Holds one discovered device's presence data, keyed by an immutable id that alone defines
 * equality and hash code. Every other field is volatile so values written by a refreshing thread
 * are visible to readers. Fields are written one by one, though, so several reads are not one
 * atomic snapshot. lastSeen is stamped at construction and on each refresh, and isOnline measures
 * it against a caller-chosen timeout.
 */
package com.mivevo.lumihop.core.device;

import com.mivevo.lumihop.protocol.Platform;

import java.net.InetAddress;
import java.util.Objects;

/**
 * A discovered peer device on the LAN.
 */
public final class Peer {

    private final String id;
    private volatile String name;
    private volatile Platform platform;
    private volatile InetAddress address;
    private volatile int controlPort;
    private volatile int webPort;
    /**
     * Cloned on the way in and out, so no caller's array aliases the stored key.
     */
    private volatile byte[] publicKey;
    private volatile long lastSeen;
    /**
     * Starts false and changes only through setTrusted; refresh leaves it alone.
     */
    private volatile boolean trusted;

    public Peer(String id, String name, Platform platform, InetAddress address,
                int controlPort, int webPort, byte[] publicKey) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = name;
        this.platform = platform;
        this.address = address;
        this.controlPort = controlPort;
        this.webPort = webPort;
        this.publicKey = publicKey == null ? null : publicKey.clone();
        this.lastSeen = System.currentTimeMillis();
    }

    /** Update mutable presence fields from a freshly received beacon. */
    public void refresh(String name, Platform platform, InetAddress address,
                        int controlPort, int webPort, byte[] publicKey) {
        this.name = name;
        this.platform = platform;
        this.address = address;
        this.controlPort = controlPort;
        this.webPort = webPort;
        // A beacon without a key keeps the previously known key rather than clearing it.
        if (publicKey != null) this.publicKey = publicKey.clone();
        this.lastSeen = System.currentTimeMillis();
    }

    public boolean isOnline(long timeoutMillis) {
        // Example: with lastSeen 10000 and timeout 12000, the peer is online at 22000 (gap 12000)
        // and offline at 22001.
        return System.currentTimeMillis() - lastSeen <= timeoutMillis;
    }

    public String id()        { return id; }
    public String name()      { return name; }
    public Platform platform(){ return platform; }
    public InetAddress address() { return address; }
    public int controlPort()  { return controlPort; }
    public int webPort()      { return webPort; }
    public byte[] publicKey() { return publicKey == null ? null : publicKey.clone(); }
    public long lastSeen()    { return lastSeen; }
    public boolean trusted()  { return trusted; }
    public void setTrusted(boolean trusted) { this.trusted = trusted; }

    @Override
    public String toString() {
        // A null address prints as "?".
        return name + " · " + platform.label() + " · " + (address == null ? "?" : address.getHostAddress());
    }

    @Override public boolean equals(Object o) {
        // Only the id is compared, so two instances with different names or addresses but the same
        // id are equal.
        return o instanceof Peer p && p.id.equals(id);
    }
    @Override public int hashCode() { return id.hashCode(); }
}
