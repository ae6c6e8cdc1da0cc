package com.mivevo.lumihop.core.transfer;

import com.mivevo.lumihop.core.LumiHopNode;
import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.net.Session;
import com.mivevo.lumihop.protocol.Frame;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.ShareItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives transfers over established {@link Session}s, both sending and receiving.
 *
 * <ul>
 *   <li><b>Delivery progress.</b> The sender streams chunks down a single TCP data connection, but it
 *       only declares success once the receiver has verified every item and says so over the control
 *       channel ({@code complete}; per-item {@code done} acks arrive along the way).</li>
 *   <li><b>Automatic resume.</b> If the connection drops mid-flight, the resilient sender reconnects
 *       and re-offers the same transfer in <i>resume</i> mode; the receiver returns how far each file
 *       already got on its disk, and the sender continues from there.</li>
 * </ul>
 */
public final class TransferEngine implements LumiHopNode.ControlHandler, LumiHopNode.DataHandler {

    public interface Listener {
        default void onOffered(Transfer t) {}

        default void onStarted(Transfer t) {}

        default void onProgress(Transfer t) {}

        default void onItemComplete(Transfer t, ShareItem item, Path saved) {}

        default void onFinished(Transfer t) {}

        default void onFailed(Transfer t, String reason) {}

        default void onReconnecting(Transfer t, int attempt, long waitMs) {}
    }

    public interface Policy {
        boolean acceptOffer(String peerName, List<ShareItem> items, long totalBytes);
    }

    private static final class Pending {
        final Session session;
        final Transfer transfer;
        final List<ShareItem> items;
        final Path[] targets;
        final Path[] partials;
        /** Per item, whether it is saved whole under its target. */
        final boolean[] saved;

        Pending(Session session, Transfer transfer, List<ShareItem> items, Path downloadDir) {
            this.session = session;
            this.transfer = transfer;
            this.items = items;
            targets = new Path[items.size()];
            partials = new Path[items.size()];
            saved = new boolean[items.size()];
        }
    }

    /** Reconnection cadence for {@link #send(Connector, String, List, FileScan.Progress)}. */
    private static final int MAX_RECONNECTS = 8;
    private static final long PROGRESS_INTERVAL_MS = 120;

    private final LumiHopNode node;
    /**
     * Copy-on-write lets notification loops iterate while listeners are added from other threads.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Pending> pendingByToken = new ConcurrentHashMap<>();
    private final Map<String, Transfer> active = new ConcurrentHashMap<>();
    /** transferId → approval time, so a sender can reconnect and resume without asking again. */
    private final Map<String, Long> approved = new ConcurrentHashMap<>();
    /**
     * Until a policy is set, every offer that is not auto-accepted is declined.
     */
    private volatile Policy policy = (k, i, b) -> false;

    public TransferEngine(LumiHopNode node) {
        this.node = node;
        node.addControlHandler(this);
        node.setDataHandler(this);
    }

    // --- configuration -------------------------------------------------------------

    public void setPolicy(Policy policy) {
        // null restores the decline-all policy.
        this.policy = policy != null ? policy : (k, i, b) -> false;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public List<Transfer> activeTransfers() {
        return new ArrayList<>(active.values());
    }

    // --- sending side --------------------------------------------------------------

    /**
     * Send a set of paths over an open session. Blocks until the receiver has verified everything.
     *
     * <p>Convenience for callers that already hold a single session; it does <em>not</em> reconnect if
     * the path drops. For automatic reconnect-and-resume use {@link #send(Connector, String, List, FileScan.Progress)}.
     */
    public Transfer send(Session session, List<Path> paths, FileScan.Progress scanProgress)
            throws IOException {
        List<FileScan.Source> sources = FileScan.scan(paths, scanProgress);
        if (sources.isEmpty()) throw new IOException("nothing to send");
        return sendSources(session, sources);
    }

    /**
     * Resilient send: scans {@code paths}, then connects through {@code connector}, and if the path
     * drops mid-transfer it reconnects and <b>resumes</b> from the receiver's on-disk bytes —
     * up to {@value #MAX_RECONNECTS} times, waiting longer each time. A handshake failure aborts
     * immediately. The returned transfer shows one row across all attempts, with a "reconnects" count.
     */
    public Transfer send(Connector connector, String peerName, List<Path> paths, FileScan.Progress scanProgress)
            throws IOException {
        List<FileScan.Source> sources = FileScan.scan(paths, scanProgress);
        if (sources.isEmpty()) throw new IOException("nothing to send");
        return sendResilient(connector, peerName, sources);
    }

    /** Send an already-scanned set of sources over an open session. */
    public Transfer send(Session session, List<FileScan.Source> sources) throws IOException {
        if (sources.isEmpty()) throw new IOException("nothing to send");
        return sendSources(session, sources);
    }

    /** Send a piece of text (or a URL) as a single inline item. */
    public Transfer sendText(Session session, String text) throws IOException {
        // The prefix test is case-sensitive.
        boolean isUrl = text.startsWith("http://") || text.startsWith("https://");
        ShareItem item = isUrl ? ShareItem.url(text) : ShareItem.text("Shared text", text);
        String id = UUID.randomUUID().toString();
        Transfer transfer =
                new Transfer(id, Transfer.Direction.SENDING, session.peerName(), List.of(item), item.size());
        active.put(id, transfer);
        try {
            session.send(offerMessage(id, List.of(item), item.size()));
            JsonObj reply = awaitDecision(session, id);
            // A reject and an error both end as REJECTED.
            if (!"accept".equals(reply.strOr("t", ""))) {
                transfer.fail(reply.strOr("reason", "declined"));
                transfer.setStatus(Transfer.Status.REJECTED);
                notifyFailed(transfer, transfer.failure());
                return transfer;
            }
            // For inline text the accept is the whole delivery; no completion message is awaited.
            transfer.addTransferred(item.size());
            transfer.setStatus(Transfer.Status.COMPLETE);
            for (Listener l : listeners) l.onFinished(transfer);
            return transfer;
        } finally {
            active.remove(id);
        }
    }

    private Transfer sendSources(Session session, List<FileScan.Source> sources) throws IOException {
        List<ShareItem> items = sources.stream().map(FileScan.Source::item).toList();
        String id = UUID.randomUUID().toString();
        Transfer transfer =
                new Transfer(id, Transfer.Direction.SENDING, session.peerName(), items, FileScan.totalBytes(sources));
        active.put(id, transfer);
        try {
            runTransfer(session, transfer, sources, id);
            return transfer;
        } catch (IOException e) {
            transfer.fail(e.getMessage());
            notifyFailed(transfer, e.getMessage());
            throw e;
        } finally {
            active.remove(id);
        }
    }

    // --- resilient sending (reconnect + resume) -------------------------------------

    /**
     * Reconnect-and-resume retry loop. Each attempt opens a fresh {@link Session}; the receiver's
     * {@code accept} carries how far it already persisted each file, so a resumed attempt continues
     * instead of restarting. Backoff grows between attempts.
     */
    private Transfer sendResilient(Connector connector, String peerName, List<FileScan.Source> sources)
            throws IOException {
        List<ShareItem> items = sources.stream().map(FileScan.Source::item).toList();
        long totalBytes = FileScan.totalBytes(sources);
        String id = UUID.randomUUID().toString();
        Transfer transfer = new Transfer(id, Transfer.Direction.SENDING, peerName, items, totalBytes);
        active.put(id, transfer);

        IOException lastIo = null;
        try {
            // Runs MAX_RECONNECTS + 1 connects: the first try plus 8 reconnects.
            for (int attempt = 0; attempt <= MAX_RECONNECTS; attempt++) {
                if (transfer.isCancelled()) break;
                try (Session session = connector.connect()) {
                    runTransfer(session, transfer, sources, id);
                    // REJECTED and peer-cancelled attempts return here too, so they are never
                    // retried.
                    return transfer; // COMPLETE (or REJECTED / cancelled-by-peer, all terminal)
                } catch (Session.HandshakeException he) {
                    // A handshake failure is not retried.
                    transfer.fail(he.getMessage());
                    notifyFailed(transfer, he.getMessage());
                    throw he;
                } catch (IOException io) {
                    lastIo = io;
                    // No wait follows the final attempt or a cancellation.
                    if (transfer.isCancelled() || attempt == MAX_RECONNECTS) break;
                    long wait = backoffMillis(attempt);
                    transfer.countReconnect();
                    transfer.setStatus(Transfer.Status.RECONNECTING);
                    node.log().accept("connection lost (" + io.getMessage() + ") — reconnecting in "
                            + wait + "ms, attempt " + (attempt + 1) + " of " + MAX_RECONNECTS);
                    for (Listener l : listeners) l.onReconnecting(transfer, attempt + 1, wait);
                    // An interrupted wait ends the retries, and sleep restores the interrupt flag.
                    if (!sleep(wait)) break;
                }
            }
        } finally {
            active.remove(id);
        }

        String reason = transfer.isCancelled()
                ? "cancelled"
                : "could not reconnect after " + transfer.reconnects() + " attempt(s)"
                        + (lastIo == null ? "" : " — " + lastIo.getMessage());
        // A status already set to CANCELLED is left as is rather than overwritten with a failure.
        if (transfer.isCancelled()) transfer.setStatus(Transfer.Status.CANCELLED);
        else if (transfer.status() != Transfer.Status.CANCELLED) transfer.fail(reason);
        notifyFailed(transfer, reason);
        // When cancellation stops the loop before any attempt, lastIo is null and the transfer is
        // returned rather than thrown.
        if (lastIo != null && !transfer.isCancelled()) throw lastIo;
        return transfer;
    }

    private static long backoffMillis(int attempt) {
        // The shift is capped at 5, so it cannot overflow. Attempts 0..5 wait 700, 1400, 2800,
        // 5600, 11200 and 22400 ms, and the last is clamped to 15000. Every attempt from 5 on
        // waits 15000 ms.
        long ms = 700L * (1L << Math.min(attempt, 5)); // ~0.7s, 1.4s, 2.8s … capped
        return Math.min(15_000L, ms);
    }

    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The single attempt: offer, learn the receiver's resume offsets, stream what remains, then wait
     * for the receiver to confirm every item is verified. A connection drop throws
     * {@link IOException} (caught and retried by {@link #sendResilient}); a peer rejection or reported
     * error sets the transfer terminal and returns normally.
     */
    private void runTransfer(Session session, Transfer transfer, List<FileScan.Source> sources, String id)
            throws IOException {
        List<ShareItem> items = transfer.items();
        // The reconnect count is raised before the next attempt starts, so every attempt after the
        // first offers in resume mode.
        boolean resuming = transfer.reconnects() > 0;

        session.send(offerMessage(id, items, transfer.totalBytes(), resuming));
        // onOffered fires only on the first attempt.
        if (!resuming) { // a resume is the same transfer, not a new offer notice
            for (Listener l : listeners) l.onOffered(transfer);
        }

        JsonObj reply = awaitDecision(session, id);
        if (!"accept".equals(reply.strOr("t", ""))) {
            transfer.fail(reply.strOr("reason", reply.strOr("message", "declined")));
            transfer.setStatus(Transfer.Status.REJECTED);
            notifyFailed(transfer, transfer.failure());
            return;
        }
        List<Long> offsets = reply.nums("offsets");
        String token = reply.str("token");
        // Without a dataPort, the data connection goes to the same port as the control socket.
        int port = (int) reply.numOr("dataPort", session.socket().getPort());
        InetAddress host = session.socket().getInetAddress();

        // What the receiver already holds on disk — start the progress there.
        long resumed = offsets.stream().mapToLong(Long::longValue).sum();
        if (resumed > 0) {
            transfer.setResumedBytes(resumed);
            node.log().accept((resuming ? "continuing from " : "resuming ")
                    + Transfer.humanBytes(resumed) + " already at the receiver");
        }
        transfer.setStatus(Transfer.Status.RUNNING);
        for (Listener l : listeners) l.onStarted(transfer);

        stream(session, transfer, sources, offsets, host, port, token, id);

        // Now wait for the receiver to confirm each item is on their disk.
        JsonObj outcome = awaitCompletion(session, id);
        String t = outcome.strOr("t", "");
        if ("error".equals(t)) {
            transfer.fail(outcome.strOr("message", outcome.strOr("code", "receiver reported an error")));
            notifyFailed(transfer, transfer.failure());
        } else if ("cancel".equals(t)) {
            transfer.cancel();
            transfer.setStatus(Transfer.Status.CANCELLED);
            notifyFailed(transfer, outcome.strOr("reason", "cancelled by the other device"));
        } else { // complete — the receiver has verified every item
            transfer.setStatus(Transfer.Status.COMPLETE);
            for (Listener l : listeners) l.onFinished(transfer);
        }
    }

    /**
     * Stream the not-yet-transferred bytes of every pending item down one data connection, throttled
     * progress along the way. Throws {@link IOException} if the connection drops.
     */
    private void stream(Session session, Transfer transfer, List<FileScan.Source> sources,
                        List<Long> offsets, InetAddress host, int port, String token, String id)
            throws IOException {
        byte[] key = session.dataKey(id);
        byte[] buf = new byte[256 * 1024];
        DataChunk.Writer chunkWriter = new DataChunk.Writer();
        long lastProgressAt = 0;

        try (Socket data = new Socket()) {
            // The connect gives up after 8 seconds.
            data.connect(new InetSocketAddress(host, port), 8000);
            data.setTcpNoDelay(true);
            OutputStream out = new BufferedOutputStream(data.getOutputStream(), 64 * 1024);

            // The attach frame must come first. The receiver uses its token to look up the Pending
            // before reading any chunk.
            Frame.write(out, JsonObj.create()
                    .put("t", "data")
                    .put("transferId", id)
                    .put("token", token)
                    .toJson().getBytes(StandardCharsets.UTF_8));

            long seq = 0;
            for (int i = 0; i < sources.size(); i++) {
                FileScan.Source src = sources.get(i);
                // Items beyond the receiver's offsets list start from byte 0.
                long offset = i < offsets.size() ? offsets.get(i) : 0;
                long total = src.item().size();
                // This also skips zero-size items, because 0 >= 0. The receiver creates those
                // itself and never expects a chunk for them.
                if (offset >= total) continue; // the receiver already holds this file whole
                transfer.setCurrentItem(i);

                try (RandomAccessFile raf = new RandomAccessFile(src.file().toFile(), "r")) {
                    raf.seek(offset);
                    long byteOfItem = offset;
                    int chunk = 0;
                    while (byteOfItem < total) {
                        // Checked once per chunk. The cancel goes out on the control channel, and
                        // the IOException makes sendResilient see isCancelled and stop retrying.
                        if (transfer.isCancelled()) {
                            session.send(JsonObj.create().put("t", "cancel").put("transferId", id)
                                    .put("reason", "cancelled by sender"));
                            throw new IOException("cancelled");
                        }
                        // Reads at most one 256 KiB buffer at a time. For example, a 600 KiB file
                        // from offset 0 goes as chunks of 256, 256 and 88 KiB.
                        int n = (int) Math.min(buf.length, total - byteOfItem);
                        raf.readFully(buf, 0, n);
                        // seq counts chunks across the whole data connection and restarts at 0 on
                        // every attempt, matching the receiver's expectedSeq, which also starts at
                        // 0 per connection. The chunk index restarts at 0 for each item.
                        chunkWriter.write(out, key, seq++, i, chunk++, byteOfItem, buf, n);
                        byteOfItem += n;
                        transfer.addTransferred(n);
                        long now = System.currentTimeMillis();
                        if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
                            lastProgressAt = now;
                            for (Listener l : listeners) l.onProgress(transfer);
                        }
                    }
                }
            }
            // Flushes the last buffered chunks before the socket closes. The receiver reads that
            // close as the end of the stream.
            out.flush();
        }
        // Unthrottled, so listeners always see the final count.
        for (Listener l : listeners) l.onProgress(transfer); // final reading of what left this end
    }

    private JsonObj offerMessage(String id, List<ShareItem> items, long totalBytes) {
        return offerMessage(id, items, totalBytes, false);
    }

    private JsonObj offerMessage(String id, List<ShareItem> items, long totalBytes, boolean resume) {
        List<Object> itemJson = new ArrayList<>();
        for (ShareItem it : items) itemJson.add(it.toJson().map());
        JsonObj offer = JsonObj.create()
                .put("t", "offer")
                .put("transferId", id)
                .put("totalBytes", totalBytes)
                .put("items", itemJson);
        if (resume) offer.put("resume", 1);
        return offer;
    }

    /** Read frames until the accept/reject/error for this transfer arrives, skipping anything else. */
    private JsonObj awaitDecision(Session session, String id) throws IOException {
        while (true) {
            JsonObj msg = session.receive();
            String t = msg.strOr("t", "");
            // A message without a transferId counts as belonging to this transfer.
            if (!id.equals(msg.strOr("transferId", id))) continue; // not ours
            if ("accept".equals(t) || "reject".equals(t) || "error".equals(t)) return msg;
        }
    }

    /**
     * Wait for the receiver's delivery confirmation. Individual {@code done} acks arrive as the receiver
     * verifies items; the transfer only succeeds on {@code complete}.
     */
    private JsonObj awaitCompletion(Session session, String id) throws IOException {
        while (true) {
            JsonObj msg = session.receive();
            String t = msg.strOr("t", "");
            if (!id.equals(msg.strOr("transferId", id))) continue;
            // done acks and other frame types are passed over until one of these three arrives.
            if ("complete".equals(t) || "error".equals(t) || "cancel".equals(t)) return msg;
            // ignore "done" acks / unknown control frames mid-stream
        }
    }

    // --- receiving side (control channel) -------------------------------------------

    @Override
    public boolean handle(Session session, JsonObj msg) throws IOException {
        String t = msg.strOr("t", "");
        if ("offer".equals(t)) {
            handleOffer(session, msg);
            return true;
        }
        if ("cancel".equals(t)) {
            Transfer transfer = active.get(msg.strOr("transferId", ""));
            if (transfer != null) {
                transfer.cancel();
                notifyFailed(transfer, msg.strOr("reason", "cancelled by the other device"));
            }
            return true;
        }
        return false;
    }

    private void handleOffer(Session session, JsonObj offer) throws IOException {
        String id = offer.str("transferId");
        long totalBytes = offer.numOr("totalBytes", 0);
        List<ShareItem> items = new ArrayList<>();
        for (JsonObj o : offer.objs("items")) items.add(ShareItem.fromJson(o));
        // Only a resume field of exactly 1 counts as a resume.
        boolean resume = offer.numOr("resume", 0) == 1;

        // Discard attach-tokens left over from any earlier attempt at this transfer.
        pendingByToken.values().removeIf(p -> p.transfer.id().equals(id));

        // Each offer builds a new Transfer, replacing any active entry with the same id.
        Transfer transfer = new Transfer(id, Transfer.Direction.RECEIVING, session.peerName(), items, totalBytes);
        active.put(id, transfer);

        if (!resume) {
            for (Listener l : listeners) l.onOffered(transfer);
        }

        // Accept without asking if this is a resume of a recently approved transfer, or the peer is
        // set to auto-accept.
        boolean allowed = (resume && wasApproved(id)) || node.trustStore().autoAccepts(session.peerPublicRaw());
        if (!allowed && !policy.acceptOffer(session.peerName(), items, totalBytes)) {
            active.remove(id);
            transfer.setStatus(Transfer.Status.REJECTED);
            session.send(JsonObj.create().put("t", "reject").put("transferId", id)
                    .put("reason", "declined by the user"));
            return;
        }
        // Refreshed on every accepted offer, including resumes, so each attempt restarts the hour.
        rememberApproval(id);

        Path downloadDir = node.settings().ensureDownloadDir();

        // Inline text/url items need no data connection at all.
        if (items.stream().allMatch(ShareItem::isInline)) {
            for (ShareItem it : items) writeInline(transfer, downloadDir, it);
            transfer.setStatus(Transfer.Status.COMPLETE);
            transfer.setTransferred(totalBytes);
            session.send(JsonObj.create()
                    .put("t", "accept")
                    .put("transferId", id)
                    .put("offsets", List.of())
                    .put("token", "inline")
                    .put("dataPort", node.controlPort()));
            active.remove(id);
            for (Listener l : listeners) l.onFinished(transfer);
            return;
        }

        Pending pending = new Pending(session, transfer, items, downloadDir);
        // Per item, how many bytes we already hold in its partial; the sender resumes each file from there.
        List<Long> offsets = new ArrayList<>();
        List<Integer> satisfied = new ArrayList<>(); // already complete: no bytes will come for these
        long alreadyHave = 0;
        for (int i = 0; i < items.size(); i++) {
            ShareItem item = items.get(i);
            Path target;
            try {
                target = downloadDir.resolve(item.safeRelativePath()).normalize();
            } catch (SecurityException e) {
                active.remove(id);
                session.sendError("BAD_PATH", e.getMessage());
                transfer.fail(e.getMessage());
                notifyFailed(transfer, e.getMessage());
                return;
            }
            // Checked after normalize, so a path like "../x" that resolves outside the download
            // directory is refused.
            if (!target.startsWith(downloadDir)) {
                active.remove(id);
                session.sendError("BAD_PATH", "path escapes the download directory");
                transfer.fail("path escapes the download directory");
                notifyFailed(transfer, transfer.failure());
                return;
            }
            // The partial sits beside its target. For example, "a/report.pdf" is written as
            // "a/report.pdf.lhpart" until promoted.
            Path partial = target.resolveSibling(target.getFileName() + ".lhpart");
            pending.targets[i] = target;
            pending.partials[i] = partial;

            long have = 0;
            // On a resume, an item that an earlier attempt promoted has no partial, only its target.
            // A target holding exactly the offered bytes is that item: it is not sent or saved again.
            boolean promoted = resume && !Files.exists(partial) && Files.isRegularFile(target) && isWhole(target, item);
            if (promoted) {
                have = item.size();
                pending.saved[i] = true;
            } else if (item.size() == 0) {
                // An empty item gets a fresh empty partial and is marked satisfied, since the
                // sender sends no chunk for it.
                Files.createDirectories(partial.getParent());
                Files.deleteIfExists(partial);
                Files.createFile(partial); // empty files never see a data chunk
                satisfied.add(i);
            } else if (Files.exists(partial)) {
                long size = Files.size(partial);
                // A partial shorter than the item resumes from its length. A full-size one counts
                // as complete only when the offer carries a hash that matches. A full-size one
                // with no hash, or a longer one, is deleted and resent from 0.
                if (size < item.size()) {
                    have = size;
                } else if (isWhole(partial, item)) {
                    have = item.size(); // a complete partial is already the file — promote it without re-receiving
                    satisfied.add(i);
                } else {
                    Files.deleteIfExists(partial);
                }
            }
            offsets.add(have);
            alreadyHave += have;
        }
        String token = Crypto.b64(Crypto.randomBytes(16));
        // Registered before the accept is sent, so the sender's data connection can find it as
        // soon as it attaches.
        pendingByToken.put(token, pending);

        if (alreadyHave > 0) transfer.setResumedBytes(alreadyHave);
        transfer.setStatus(Transfer.Status.ACCEPTED);
        session.send(JsonObj.create()
                .put("t", "accept")
                .put("transferId", id)
                .put("offsets", offsets)
                .put("token", token)
                .put("dataPort", node.controlPort()));
        // Files already whole on disk need no bytes — count and promote them now.
        for (int idx : satisfied) {
            transfer.addTransferred(items.get(idx).size());
            finishItem(pending, idx, items.get(idx));
        }
    }

    private void writeInline(Transfer transfer, Path downloadDir, ShareItem item) throws IOException {
        String text = item.text() == null ? "" : item.text();
        // Two inline items saved in the same millisecond get distinct names through uniquePath.
        String name = (item.kind() == ShareItem.Kind.URL ? "link" : "text") + "-"
                + System.currentTimeMillis() + ".txt";
        Path target = uniquePath(downloadDir.resolve(name));
        Files.createDirectories(target.getParent());
        Files.writeString(target, text, StandardCharsets.UTF_8);
        transfer.setLastSaved(target);
        for (Listener l : listeners) l.onItemComplete(transfer, item, target);
    }

    // --- receiving side (data connection) -------------------------------------------

    @Override
    public void handleData(InputStream in, OutputStream out, JsonObj attach) throws IOException {
        String token = attach.strOr("token", "");
        // remove makes each token single-use. A second data connection with the same token gets no
        // Pending and is dropped.
        Pending pending = pendingByToken.remove(token);
        if (pending == null) {
            node.log().accept("data connection presented an unknown token; dropping");
            return;
        }
        receive(pending, in);
    }

    private void receive(Pending pending, InputStream raw) {
        Transfer transfer = pending.transfer;
        Session session = pending.session;
        byte[] key = session.dataKey(transfer.id());
        InputStream in = new BufferedInputStream(raw, 64 * 1024);
        DataChunk.Reader chunks = new DataChunk.Reader();

        transfer.setStatus(Transfer.Status.RUNNING);
        for (Listener l : listeners) l.onStarted(transfer);

        long expectedSeq = 0;
        int openItem = -1;
        RandomAccessFile openFile = null;
        // Holds one entry per item, indexed like pending.items.
        long[] writtenEnd = new long[pending.items.size()]; // highest byte-end persisted per item
        long lastProgressAt = 0;
        boolean cancelSent = false;

        try {
            // Seed from existing partials so a resumed attempt detects completion correctly.
            for (int i = 0; i < pending.items.size(); i++) {
                long have = Files.exists(pending.partials[i]) ? Files.size(pending.partials[i]) : 0;
                writtenEnd[i] = have;
            }

            while (true) {
                DataChunk.View chunk;
                try {
                    chunk = chunks.read(in, key, expectedSeq);
                } catch (EOFException eof) {
                    break; // sender closed the data connection
                }
                expectedSeq++;
                // Cancelled at this end: the sender is told once, and the rest of the stream is read
                // but not written, so the sender gets to that cancel instead of reconnecting.
                if (transfer.isCancelled()) {
                    if (!cancelSent) {
                        cancelSent = true;
                        session.send(JsonObj.create().put("t", "cancel").put("transferId", transfer.id())
                                .put("reason", "cancelled by receiver"));
                    }
                    continue;
                }

                // An item index outside the offer fails the whole receive.
                if (chunk.itemIndex() < 0 || chunk.itemIndex() >= pending.items.size()) {
                    throw new IOException("chunk names item " + chunk.itemIndex() + " which is out of range");
                }
                // Only one partial is open at a time. Switching items closes the previous one.
                if (chunk.itemIndex() != openItem) {
                    if (openFile != null) openFile.close();
                    Files.createDirectories(pending.partials[chunk.itemIndex()].getParent());
                    openFile = new RandomAccessFile(pending.partials[chunk.itemIndex()].toFile(), "rw");
                    openItem = chunk.itemIndex();
                    transfer.setCurrentItem(openItem);
                }

                // The position comes from the chunk's own offset rather than a running count, so
                // resumed chunks land after the bytes already in the partial.
                openFile.seek(chunk.offset());
                openFile.write(chunk.buffer(), chunk.payloadOffset(), chunk.length());
                // max keeps the end from shrinking if a chunk rewrites an earlier range.
                writtenEnd[chunk.itemIndex()] =
                        Math.max(writtenEnd[chunk.itemIndex()], chunk.offset() + chunk.length());
                transfer.addTransferred(chunk.length());

                long now = System.currentTimeMillis();
                if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
                    lastProgressAt = now;
                    for (Listener l : listeners) l.onProgress(transfer);
                }

                ShareItem item = pending.items.get(chunk.itemIndex());
                // Completion is judged by the highest byte end reached, not by bytes received on
                // this connection. For example, a 300-byte partial seeded at 590, followed by
                // chunks covering 300..1000 of a 1000-byte item, reaches end 1000.
                if (writtenEnd[chunk.itemIndex()] >= item.size()) {
                    openFile.close();
                    openFile = null;
                    openItem = -1;
                    finishItem(pending, chunk.itemIndex(), item);
                }
            }

            // The sender closed the data connection. Every item must have been promoted by now; one that
            // wasn't is a dropped stream — fail so the sender reconnects and resumes from what we have.
            if (openFile != null) {
                openFile.close();
                openFile = null;
            }
            if (cancelSent) {
                notifyFailed(transfer, "cancelled");
                return;
            }
            // saved is set by finishItem once an item is promoted, so an item that never reached
            // its size fails this check, even when a file of its name was already there.
            for (int i = 0; i < pending.items.size(); i++) {
                if (!pending.saved[i]) {
                    throw new IOException("sender closed the connection before "
                            + pending.items.get(i).name() + " was complete");
                }
            }
            transfer.setStatus(Transfer.Status.COMPLETE);
            session.send(JsonObj.create().put("t", "complete").put("transferId", transfer.id()));
            for (Listener l : listeners) l.onFinished(transfer);
        } catch (Exception e) {
            // Exceptions without a message report their toString instead.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            transfer.fail(msg);
            // Integrity failures pass their own code to the sender; anything else is reported as
            // INTERNAL.
            session.sendError(e instanceof DataChunk.IntegrityException ie ? ie.code() : "INTERNAL", msg);
            notifyFailed(transfer, msg);
        } finally {
            if (openFile != null) {
                try {
                    openFile.close();
                } catch (IOException ignored) {
                }
            }
            // The transfer leaves the active map whatever the outcome.
            active.remove(transfer.id());
        }
    }

    /** Verify, promote, and acknowledge one fully-received item. */
    private void finishItem(Pending pending, int index, ShareItem item) throws IOException {
        Path partial = pending.partials[index];
        // Hashes exactly item.size() bytes of the partial.
        String actual = FileScan.sha256(partial, item.size(), null);
        Transfer transfer = pending.transfer;

        // An item with no offered hash is promoted without comparison. A mismatch deletes the
        // partial, so a resume restarts that file from 0.
        if (item.sha256() != null && !item.sha256().equalsIgnoreCase(actual)) {
            Files.deleteIfExists(partial);
            throw new DataChunk.IntegrityException("HASH_MISMATCH",
                    item.name() + " failed verification — the copy was deleted");
        }

        Path target = uniquePath(pending.targets[index]);
        Files.createDirectories(target.getParent());
        // uniquePath has already picked a name, so REPLACE_EXISTING only matters if that name
        // appears in between.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        pending.targets[index] = target;
        pending.saved[index] = true;
        transfer.setLastSaved(target);

        // Per-item delivery ack.
        pending.session.send(JsonObj.create()
                .put("t", "done")
                .put("transferId", transfer.id())
                .put("index", index)
                .put("sha256", actual));
        for (Listener l : listeners) l.onItemComplete(transfer, item, target);
    }

    /** Whether {@code file} is exactly the item: its size, and the offered hash, which it must carry. */
    private static boolean isWhole(Path file, ShareItem item) throws IOException {
        return Files.size(file) == item.size() && item.sha256() != null
                && item.sha256().equalsIgnoreCase(FileScan.sha256(file, item.size(), null));
    }

    /** Avoid clobbering an existing file with a new one: {@code name (2).ext}, {@code name (3).ext}, … */
    private static Path uniquePath(Path target) {
        if (!Files.exists(target)) return target;
        String fileName = target.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name like ".bashrc" whole as the base. "a.tar.gz" becomes
        // "a.tar (2).gz".
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        // Tries suffixes 2 through 9999.
        for (int n = 2; n < 10_000; n++) {
            Path candidate = target.resolveSibling(base + " (" + n + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
        }
        return target;
    }

    // --- resume approval ------------------------------------------------------------

    private static final long APPROVAL_TTL_MS = 60 * 60 * 1000;

    private void rememberApproval(String transferId) {
        long now = System.currentTimeMillis();
        approved.put(transferId, now);
        // Each approval also prunes every entry older than the TTL.
        approved.values().removeIf(at -> now - at > APPROVAL_TTL_MS);
    }

    private boolean wasApproved(String transferId) {
        Long at = approved.get(transferId);
        // The TTL bound is inclusive.
        return at != null && System.currentTimeMillis() - at <= APPROVAL_TTL_MS;
    }

    // --- helpers ---------------------------------------------------------------------

    private void notifyFailed(Transfer transfer, String reason) {
        for (Listener l : listeners) l.onFailed(transfer, reason);
    }

    /** A function that opens a fresh {@link Session} to the peer (used for reconnect). */
    @FunctionalInterface
    public interface Connector {
        Session connect() throws IOException;
    }
}
