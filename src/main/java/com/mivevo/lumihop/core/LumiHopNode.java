package com.mivevo.lumihop.core;

import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.core.device.Peer;
import com.mivevo.lumihop.core.discovery.Discovery;
import com.mivevo.lumihop.core.net.Session;
import com.mivevo.lumihop.core.store.Settings;
import com.mivevo.lumihop.core.store.TrustStore;
import com.mivevo.lumihop.protocol.Frame;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One node per running instance.
 *
 * <p>A {@code LumiHopNode} owns the on-disk state (identity, settings, trust store), the discovery
 * presence, and the TCP control listener. Additional behaviour is attached through
 * {@link ControlHandler}s and a {@link DataHandler}.
 *
 * <pre>{@code
 *   LumiHopNode node = new LumiHopNode(stateDir, System.out::println);
 *   node.addControlHandler(handler);        // type-routed messages
 *   node.setDataHandler(dataHandler);       // bulk streams
 *   node.setApprover(approver);
 *   node.start();
 * }</pre>
 *
 * <p>Pairing is enforced here for control sessions: an unknown peer is accepted only if the
 * {@link Approver} confirms it. Approvals persist as trusted devices, so a later connection from a
 * known peer is automatic.
 */
public final class LumiHopNode implements AutoCloseable {

    /**
     * Decides whether to trust a brand-new peer.
     * Implementations get the peer's name and id plus the pairing code to display.
     */
    public interface Approver {
        boolean confirmPairing(String peerName, String peerDeviceId, String pairingCode);
    }

    /** Receives control-channel messages other than ping/pong. */
    public interface ControlHandler {
        /** Return {@code true} if the message was handled, {@code false} to pass it to the next handler. */
        boolean handle(Session session, JsonObj message) throws IOException;
    }

    /** Receives bulk data streams. */
    public interface DataHandler {
        void handleData(InputStream in, OutputStream out, JsonObj header) throws IOException;

        /**
         * Variant that also receives the raw {@code socket} of an inbound connection. Defaults to
         * the stream-only method.
         */
        default void handleData(Socket socket, InputStream in, OutputStream out, JsonObj header)
                throws IOException {
            handleData(in, out, header);
        }
    }

    private final Path home;
    private final Identity identity;
    private final Settings settings;
    private final TrustStore trust;
    private final Discovery discovery;
    private final Consumer<String> log;

    private final List<ControlHandler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private final ExecutorService workers =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "lumihop-worker");
                t.setDaemon(true);
                return t;
            });
    private final Set<Socket> live = ConcurrentHashMap.newKeySet();

    private Approver approver = (n, d, c) -> false;
    private volatile DataHandler dataHandler;
    private ServerSocket listener;
    private Thread acceptThread;
    private int boundPort;

    /**
     * Construct a node rooted at {@code home} with the default device name, loading or creating
     * its identity.
     *
     * @param log sink for human-readable status lines
     */
    public LumiHopNode(Path home, Consumer<String> log) {
        this(home, null, log);
    }

    /**
     * As {@link #LumiHopNode(Path, Consumer)} but with an explicit device name passed on to
     * identity loading/creation.
     */
    public LumiHopNode(Path home, String deviceName, Consumer<String> log) {
        this.home = home;
        this.log = log == null ? s -> {} : log;
        this.identity = Identity.loadOrCreate(home, deviceName);
        this.settings = new Settings(home.resolve("settings.json"));
        this.trust = new TrustStore(home.resolve("trusted.json"));
        this.discovery = new Discovery(identity, this::controlPort, settings::webPort, this.log);
    }

    public void setApprover(Approver approver) { this.approver = approver == null ? (a, b, c) -> false : approver; }
    public void addControlHandler(ControlHandler h) { handlers.add(h); }
    public void setDataHandler(DataHandler h) { this.dataHandler = h; }

    /** Bind the control listener and start discovery. Non-blocking. */
    public void start() throws IOException {
        if (!running.compareAndSet(false, true)) return;

        listener = new ServerSocket();
        listener.setReuseAddress(true);
        try {
            listener.bind(new InetSocketAddress(settings.controlPort()), 32);
        } catch (IOException e) {
            listener.bind(new InetSocketAddress(0), 32); // persisted port busy — take any
            log.accept("control: port " + settings.controlPort() + " unavailable, using " + listener.getLocalPort());
        }
        boundPort = listener.getLocalPort();
        settings.setControlPort(boundPort); // persist the bound port

        acceptThread = new Thread(this::acceptLoop, "lumihop-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log.accept("control: listening on " + boundPort);

        discovery.setVisible(settings.visible());
        discovery.start();
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket s = listener.accept();
                workers.submit(() -> serve(s));
            } catch (IOException e) {
                if (running.get()) log.accept("control: accept failed (" + e.getMessage() + ")");
            }
        }
    }

    /** Handle one inbound connection from header to close. */
    private void serve(Socket socket) {
        final String remote = String.valueOf(socket.getRemoteSocketAddress());
        live.add(socket);
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(15_000); // bound the opening-frame read

            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

            JsonObj hello;
            try {
                hello = JsonObj.parse(new String(Frame.read(in), StandardCharsets.UTF_8));
            } catch (RuntimeException malformed) {
                log.accept("rejected malformed opening frame from " + remote);
                socket.close();
                return;
            }

            // Bulk data connections are routed straight to the data handler, bypassing the
            // pairing gate below.
            if ("data".equals(hello.strOr("t", ""))) {
                DataHandler dh = dataHandler;
                if (dh == null) { socket.close(); return; }
                socket.setSoTimeout(0); // drop the handshake read-timeout for bulk throughput
                dh.handleData(socket, in, out, hello);   // the handler also gets the raw socket
                return;
            }

            try (Session session = Session.accept(socket, identity, in, out, hello)) {
                if (!authorise(session)) {
                    session.sendError("NOT_TRUSTED", "pairing was declined");
                    log.accept("declined pairing with " + session.peerName() + " (" + remote + ")");
                    return;
                }
                log.accept("connected: " + session.peerName() + " (" + remote + ")");
                pump(session);
            }
        } catch (EOFException clean) {
            // peer disconnected between messages — not an error
        } catch (IOException e) {
            log.accept("session with " + remote + " ended: " + e.getMessage());
        } finally {
            live.remove(socket);
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** Read messages and route them by type until the session ends or the node stops. */
    private void pump(Session session) throws IOException {
        while (running.get()) {
            JsonObj m;
            try {
                m = session.receive();
            } catch (EOFException done) {
                return;
            }
            String type = m.strOr("t", "");
            if ("ping".equals(type)) {
                session.send(JsonObj.create().put("t", "pong").put("at", System.currentTimeMillis()));
                continue;
            }
            if ("pong".equals(type)) continue; // nothing to do

            boolean handled = false;
            for (ControlHandler h : handlers) {
                if (h.handle(session, m)) { handled = true; break; }
            }
            if (!handled) session.sendError("PROTOCOL", "unsupported message type '" + type + "'");
        }
    }

    // -------- pairing / trust -------------------------------------------------------------

    /**
     * The pairing gate. Trusted keys pass immediately; unknown keys are shown to the
     * {@link Approver}, and an approval is persisted so the next connection is automatic.
     */
    public boolean authorise(Session session) {
        byte[] key = session.peerPublicRaw();
        if (trust.isTrusted(key)) return true;
        boolean approved = approver.confirmPairing(session.peerName(), session.peerId(), session.pairingCode());
        if (approved) {
            trust.trust(key, session.peerId(), session.peerName(), false);
            log.accept("trusted " + session.peerName());
        }
        return approved;
    }

    /** Dial a discovered peer and open an authenticated session. */
    public Session connect(Peer peer) throws IOException {
        return connect(peer.address(), peer.controlPort());
    }

    public Session connect(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), 8_000);
        socket.setTcpNoDelay(true);
        Session session;
        try {
            session = Session.initiate(socket, identity);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        if (!authorise(session)) {
            session.close();
            throw new IOException("pairing with " + session.peerName() + " was declined");
        }
        return session;
    }

    /** Our IPv4 addresses on interfaces that are up and not loopback. */
    public List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) out.add(a.getHostAddress());
                }
            }
        } catch (IOException e) {
            log.accept("could not enumerate local addresses: " + e.getMessage());
        }
        return out;
    }

    // -------- accessors / lifecycle -------------------------------------------------------

    public Identity identity() { return identity; }
    public Settings settings() { return settings; }
    public void setVisible(boolean v) {
        settings.setVisible(v);
        discovery.setVisible(v);
        log.accept(v ? "visible to other devices" : "hidden from other devices");
    }
    public boolean isVisible() { return discovery.isVisible(); }
    public TrustStore trustStore() { return trust; }
    public Discovery discovery() { return discovery; }
    public Path home() { return home; }
    public int controlPort() { return boundPort; }
    public ExecutorService workers() { return workers; }
    public Consumer<String> log() { return log; }

    @Override
    public void close() {
        if (!running.compareAndSet(true, false)) return;
        discovery.close();
        try { if (listener != null) listener.close(); } catch (IOException ignored) {}
        for (Socket s : live) { try { s.close(); } catch (IOException ignored) {} }
        live.clear();
        if (acceptThread != null) acceptThread.interrupt();
        workers.shutdownNow();
        try { workers.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
