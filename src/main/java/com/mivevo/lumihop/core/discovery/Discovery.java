package com.mivevo.lumihop.core.discovery;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.core.device.Peer;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.Platform;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * LAN discovery using a small UDP multicast beacon.
 *
 * <p>Every device joins the multicast group and beacons its identity + ports
 * every few seconds on every active IPv4 interface, plus every directed
 * broadcast address; every device that receives a beacon registers that sender
 * as a peer.
 */
public final class Discovery implements AutoCloseable {

    /** Notified when the peer list changes. May be called from network threads. */
    public interface Listener {
        /**
         * Called on the receive thread for beacons and goodbyes, and on the beacon thread for
         * expiry.
         */
        void onPeerAdded(Peer peer);
        default void onPeerUpdated(Peer peer) {}
        default void onPeerLost(Peer peer) {}
    }

    private final Identity identity;
    private final IntSupplier controlPort;
    private final IntSupplier webPort;
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean();

    /** A sink for diagnostic messages. */
    private final Consumer<String> log;
    private MulticastSocket socket;
    private InetAddress group;
    private List<NetworkInterface> interfaces = List.of();
    private Thread receiveThread;
    private Thread beaconThread;
    /** Logging of send failures is rate-limited. */
    private volatile long lastFailureLog;

    // Discoverable by default.
    private volatile boolean visible = true;

    /** Whether we've logged a first beacon yet. */
    private volatile boolean announcedOnce;
    public Discovery(Identity identity, IntSupplier controlPort, IntSupplier webPort,
                     Consumer<String> log) {
        this.identity = identity;
        this.controlPort = controlPort;
        this.webPort = webPort;
        // A null log becomes a no-op sink so callers need no null checks.
        this.log = log == null ? m -> {} : log;
    }

    public void addListener(Listener l) { listeners.add(l); }

    /**
     * Whether other LumiHop devices can discover this one (default: on).
     */
    public void setVisible(boolean visible) {
        boolean was = this.visible;
        this.visible = visible;
        // Acts only on real transitions while running. Hiding sends a goodbye, and showing again
        // beacons right away.
        if (was && !visible && running.get()) sayGoodbye(); // stop showing up now
        if (!was && visible && running.get()) {
            try {
                announce(); // appear immediately rather than wait for the next beat
            } catch (RuntimeException ignored) {
                // best-effort
            }
        }
    }
    public boolean isVisible() { return visible; }

    public void start() throws IOException {
        // start() runs at most once. Later calls return without rebinding.
        if (!running.compareAndSet(false, true)) return;
        group = InetAddress.getByName("239.77.85.77");

        // Created unbound so the reuse options can be set before bind, which is when they take
        // effect.
        socket = new MulticastSocket(null);     // explicit bind, multicast tuned
        socket.setReuseAddress(true);
        try {
            socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
        } catch (UnsupportedOperationException | IOException ignored) {
            // not supported here; address reuse alone is usually enough
        }
        // Every device uses the same fixed port 54545. That is why address reuse is requested, so
        // several processes on one host can bind it.
        try {
            socket.bind(new InetSocketAddress(54545));
        } catch (IOException e) {
            socket.close();             // nothing started, so a later start() may try again
            running.set(false);
            throw e;
        }
        socket.setBroadcast(true);
        socket.setTimeToLive(1);                // never leave the local segment

        // Join on every usable interface, loopback included.
        interfaces = usableInterfaces();
        InetSocketAddress mcast = new InetSocketAddress(group, 54545);
        int joined = 0;
        for (var nif : interfaces) {
            try {
                socket.joinGroup(mcast, nif);
                joined++;
            } catch (IOException e) {
                log.accept("discovery: could not join multicast on " + nif.getName()
                        + " (" + e.getMessage() + ")");
            }
        }
        StringBuilder names = new StringBuilder();
        for (var nif : interfaces) {
            if (names.length() > 0) names.append(", ");
            names.append(nif.getName());
        }
        log.accept("discovery: listening on 54545, multicast joined on "
                + joined + "/" + interfaces.size() + " interfaces [" + names + "]");

        receiveThread = new Thread(this::receiveLoop, "lumihop-discovery-rx");
        receiveThread.setDaemon(true);
        receiveThread.start();

        beaconThread = new Thread(this::beaconLoop, "lumihop-discovery-tx");
        beaconThread.setDaemon(true);
        beaconThread.start();
    }

    /** Interfaces worth announcing on: up, not point-to-point, IPv4, multicast-capable. */
    private static List<NetworkInterface> usableInterfaces() throws IOException {
        List<NetworkInterface> out = new ArrayList<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            try {
                // Interfaces with no IPv4 address are skipped, as are point-to-point links.
                if (nif.isUp() && !nif.isPointToPoint() && nif.supportsMulticast()
                        && nif.getInterfaceAddresses().stream()
                              .anyMatch(a -> a.getAddress() instanceof Inet4Address)) {
                    out.add(nif);
                }
            } catch (IOException ignored) {
                // unreadable interface — skip it
            }
        }
        // Non-loopback interfaces before loopback.
        out.sort(Comparator.comparing(nif -> {
            // List.sort is stable, so interfaces keep their enumeration order within each group.
            // An unreadable loopback flag sorts as non-loopback.
            try { return nif.isLoopback() ? 1 : 0; } catch (IOException e) { return 0; }
        }));
        return out;
    }

    private void beaconLoop() {
        while (running.get()) {
            try {
                // Expiry runs after each sleep even while invisible, roughly every 3 s. With a 12
                // s timeout, a peer is dropped after about four missed beacons.
                if (visible) announce(); // respect the toggle
                Thread.sleep(3000L);
                expire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Never let the loop die: no beacon means the device is invisible
                // for the rest of the session.
                log.accept("discovery: beacon failed (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Beacon once — multicast out each interface plus every directed broadcast.
     */
    public void announce() {
        byte[] json = beaconJson().getBytes(StandardCharsets.UTF_8);
        int multicastOk = 0;
        int broadcastOk = 0;
        for (var nif : interfaces) {
            try {
                // Selects the outgoing interface for the multicast send only. Broadcast sends
                // below follow normal routing.
                socket.setNetworkInterface(nif);
                socket.send(new DatagramPacket(json, json.length, group, 54545));
                multicastOk++;
            } catch (IOException e) {
                noteSendFailure("multicast via " + nif.getName(), e);
            }
            for (InterfaceAddress iaddr : nif.getInterfaceAddresses()) {
                InetAddress bcast = iaddr.getBroadcast();
                // IPv6 addresses have no broadcast address, so they are skipped here.
                if (bcast == null) continue;
                try {
                    socket.send(new DatagramPacket(json, json.length, bcast, 54545));
                    broadcastOk++;
                } catch (IOException e) {
                    noteSendFailure("broadcast to " + bcast.getHostAddress(), e);
                }
            }
        }
        if (!announcedOnce) {
            announcedOnce = true;
            log.accept("discovery: first beacon sent on " + multicastOk
                    + " multicast and " + broadcastOk + " broadcast target(s)");
        }
        // Reported only when nothing at all succeeded, and still subject to the 30 s rate limit.
        if (multicastOk == 0 && broadcastOk == 0) {
            noteSendFailure("every interface", new IOException("nothing accepted the beacon"));
        }
    }

    /**
     * Tell the network we're leaving immediately, so peers remove us without
     * waiting for the discovery timeout to lapse. Best-effort.
     */
    public void sayGoodbye() {
        // Does nothing before start() or after the socket is closed, which is why close() calls
        // this before closing the socket.
        if (socket == null || socket.isClosed()) return;
        JsonObj bye = JsonObj.create()
                .put("t", "bye").put("v", 1).put("id", identity.idString());
        byte[] json = bye.toJson().getBytes(StandardCharsets.UTF_8);
        for (var nif : interfaces) {
            try {
                socket.setNetworkInterface(nif);
                socket.send(new DatagramPacket(json, json.length, group, 54545));
            } catch (IOException | RuntimeException ignored) {
                // best-effort
            }
            for (InterfaceAddress iaddr : nif.getInterfaceAddresses()) {
                InetAddress bcast = iaddr.getBroadcast();
                if (bcast == null) continue;
                try {
                    socket.send(new DatagramPacket(json, json.length, bcast, 54545));
                } catch (IOException | RuntimeException ignored) {
                    // best-effort
                }
            }
        }
    }

    private void noteSendFailure(String what, IOException e) {
        long now = System.currentTimeMillis();
        // lastFailureLog starts at 0, so the first failure is always logged.
        if (now - lastFailureLog < 30_000) return; // at most one line per 30 s
        lastFailureLog = now;
        log.accept("discovery: could not announce on " + what + " — " + e.getMessage());
    }

    private String beaconJson() { return beaconJson(false); }

    private String beaconJson(boolean reply) {
        JsonObj b = JsonObj.create()
                .put("t", "beacon")
                .put("v", 1)
                .put("id", identity.idString())
                .put("name", identity.name())
                .put("platform", identity.platform().name())
                .put("port", controlPort.getAsInt())
                .put("web", webPort.getAsInt())
                .put("pk", identity.publicB64())
                .put("caps", List.of("bye", "vis", "id"));
        if (reply) {
            b.put("r", 1); // answering a beacon — do not answer the answer
        }
        return b.toJson();
    }

    /**
     * Answer a beacon directly to its sender. The {@code r} flag keeps the
     * sender from answering back.
     */
    private void announceTo(InetAddress who) {
        byte[] json = beaconJson(true).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(json, json.length, who, 54545));
        } catch (IOException e) {
            noteSendFailure("direct reply to " + who.getHostAddress(), e);
        }
    }

    private void receiveLoop() {
        // Datagrams longer than 4096 bytes are truncated to this size before parsing.
        byte[] buf = new byte[4096];
        while (running.get()) {
            try {
                // A fresh packet each time, because receive() shrinks the packet's length to the
                // last datagram received.
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                String json = new String(pkt.getData(), pkt.getOffset(), pkt.getLength(),
                        StandardCharsets.UTF_8);
                handleBeacon(json, pkt.getAddress());
            } catch (IOException e) {
                // After close() the blocked receive throws, and because running is already false
                // the loop ends quietly.
                if (running.get()) log.accept("discovery: receive error (" + e.getMessage() + ")");
            } catch (RuntimeException ignored) {
                // malformed packet
            }
        }
    }

    private void handleBeacon(String json, InetAddress from) {
        JsonObj o;
        try {
            o = JsonObj.parse(json);
        } catch (RuntimeException e) {
            return; // ignore stray traffic on this port
        }
        String type = o.strOr("t", "");
        // Only version exactly 1 is accepted. A missing "v" reads as 0 and the packet is dropped.
        if (o.numOr("v", 0L) != 1L) return;

        if ("bye".equals(type)) {
            String id = o.strOr("id", null);
            // Our own multicast and broadcast traffic can come back to this socket, so our own id
            // is ignored.
            if (id == null || id.equals(identity.idString())) return;
            Peer gone = peers.get(id);
            // Only the address the peer last beaconed from may sign it off.
            if (gone == null || !from.equals(gone.address())) return;
            // Removes only if the map still holds this same Peer object, so onPeerLost fires once
            // per removal.
            if (peers.remove(id, gone)) for (Listener l : listeners) l.onPeerLost(gone);
            return;
        }
        if (!"beacon".equals(type)) return;

        String id = o.strOr("id", null);
        if (id == null || id.equals(identity.idString())) return;
        byte[] publicKey;
        try {
            // A beacon without a decodable "pk" is dropped entirely.
            publicKey = Crypto.unb64(o.str("pk"));
        } catch (RuntimeException e) {
            return;
        }
        String name = o.strOr("name", "Unknown device");
        Platform platform = Platform.parse(o.strOr("platform", null));
        // Missing ports fall back to 54546 and 54547. The long values are cast, not range-checked.
        int ctlPort = (int) o.numOr("port", 54546L);
        int web = (int) o.numOr("web", 54547L);
        boolean reply = o.numOr("r", 0L) == 1L;

        Peer existing = peers.get(id);
        if (existing != null) {
            // A known peer keeps the key it was first seen with.
            byte[] knownKey = existing.publicKey();
            // On a key mismatch the whole beacon is dropped. lastSeen is not refreshed, so the
            // peer can still expire.
            if (knownKey != null && !Arrays.equals(knownKey, publicKey)) return;
        }
        if (existing == null) {
            Peer p = new Peer(id, name, platform, from, ctlPort, web, publicKey);
            peers.put(id, p);
            for (Listener l : listeners) l.onPeerAdded(p);
        } else {
            existing.refresh(name, platform, from, ctlPort, web, publicKey);
            for (Listener l : listeners) l.onPeerUpdated(existing);
        }
        // Answer a fresh beacon directly so its sender sees us without waiting
        // for our next announce.
        if (visible && !reply) announceTo(from);
    }

    private void expire() {
        for (Peer p : peers.values()) {
            // Removes only if a goodbye has not already, so onPeerLost fires once per removal.
            if (!p.isOnline(12000L) && peers.remove(p.id(), p)) {
                for (Listener l : listeners) l.onPeerLost(p);
            }
        }
    }

    /** A snapshot of currently known peers, most recently seen first. */
    public List<Peer> peers() {
        List<Peer> list = new ArrayList<>(peers.values());
        // Most recently seen first. The returned list is a copy that callers may change.
        list.sort(Comparator.comparingLong(Peer::lastSeen).reversed());
        return list;
    }

    public Peer find(String nameOrId) {
        // nameOrId must not be null, since ConcurrentHashMap.get rejects null keys. An exact id
        // match wins first. After that, the first case-insensitive name substring or id prefix
        // match wins, in the map's unspecified iteration order.
        Peer direct = peers.get(nameOrId);
        if (direct != null) return direct;
        String q = nameOrId.toLowerCase(Locale.ROOT);
        for (Peer p : peers.values()) {
            if (p.name().toLowerCase(Locale.ROOT).contains(q) || p.id().startsWith(nameOrId)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Only the first close() does anything. Clearing running first makes both loops stop on
        // their next check.
        if (!running.compareAndSet(true, false)) return;
        if (visible) sayGoodbye();
        if (socket != null) socket.close();
        if (receiveThread != null) receiveThread.interrupt();
        // The interrupt wakes the beacon thread's sleep. The receive thread is unblocked by
        // closing the socket instead.
        if (beaconThread != null) beaconThread.interrupt();
    }
}
