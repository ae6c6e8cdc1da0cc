/*
 * Runs end-to-end scenarios between real nodes over loopback, each node with its own temporary
 * home, its own download folder and an approver that accepts every pairing unless a test replaces
 * it. A test builds nodes with node(), gives each a TransferEngine with a fixed accept-or-decline
 * policy through engine(), and starts the receiving node. It then sends either to a peer found by
 * discovery (await, then connect) or through a direct loopback Connector. Every node created is
 * recorded in one shared list so the after-each hook closes them all, including nodes made on
 * other threads. Each test first calls TestNet.assumeIsolated.
 */
package com.mivevo.lumihop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivevo.lumihop.TestNet;
import com.mivevo.lumihop.core.device.Peer;
import com.mivevo.lumihop.core.net.Session;
import com.mivevo.lumihop.core.transfer.FileScan;
import com.mivevo.lumihop.core.transfer.Transfer;
import com.mivevo.lumihop.core.transfer.TransferEngine;
import com.mivevo.lumihop.protocol.Frame;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.ShareItem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two nodes, each with its own home, joined as Main joins them, over loopback. */
class NodeTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and every node home, download
     * folder and source file lives under it, so tests do not share state.
     */
    @TempDir
    Path tmp;

    /**
     * Copy-on-write because the restart test calls node() from a helper thread; the restarted node
     * is added here too and so gets closed afterwards.
     */
    private final List<LumiHopNode> nodes = new CopyOnWriteArrayList<>();

    @BeforeEach
    void isolated() {
        TestNet.assumeIsolated();
    }

    @AfterEach
    void closeNodes() {
        // Also reaches nodes a test already closed, such as the first Alpha in the restart test,
        // so close is called twice on that node.
        nodes.forEach(LumiHopNode::close);
    }

    private LumiHopNode node(String name) throws IOException {
        LumiHopNode node = new LumiHopNode(tmp.resolve(name), null);
        // The renamed name is the one discovery announces, which the tests look up with await.
        node.identity().rename(name);
        // Given as typed, not normalised ("--to ./downloads"): saving must still stay inside it.
        node.settings().setDownloadDir(tmp.resolve(".").resolve(name + "-downloads"));
        // Approves every pairing request; the declined-pairing test swaps in other approvers
        // later.
        node.setApprover((peer, id, code) -> true);
        nodes.add(node);
        return node;
    }

    /**
     * Tests that drop the returned engine still receive transfers, so the engine takes effect on
     * the node just by being constructed. The policy answers every offer with the fixed value,
     * whatever the peer, items or byte count.
     */
    private static TransferEngine engine(LumiHopNode node, boolean accept) {
        TransferEngine engine = new TransferEngine(node);
        engine.setPolicy((peer, items, bytes) -> accept);
        return engine;
    }

    /**
     * Skips discovery: each connect() opens a fresh session straight to the receiver's control
     * port on loopback, so sending works even when the sending node was never started.
     */
    private static TransferEngine.Connector direct(LumiHopNode from, LumiHopNode to) {
        return () -> from.connect(InetAddress.getLoopbackAddress(), to.controlPort());
    }

    /**
     * Polls up to 40 times at 250 ms intervals, about ten seconds, and returns null on timeout so
     * the caller's assertion supplies the failure message.
     */
    private static Peer await(LumiHopNode node, String nameOrId) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Peer p = node.discovery().find(nameOrId);
            if (p != null) return p;
            Thread.sleep(250);
        }
        return null;
    }

    private Path randomFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeat for a given size; a size of 0 gives the
        // empty file the folder test needs.
        new Random(size).nextBytes(bytes);
        Path file = tmp.resolve("out").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    private static void assertSameFile(Path expected, Path actual) throws IOException {
        assertTrue(Files.exists(actual), actual + " is missing");
        // Files.mismatch returns -1 only when both files hold identical bytes.
        assertEquals(-1L, Files.mismatch(expected, actual), actual + " differs");
    }

    // ---- the jobs -----------------------------------------------------------------------

    @Test
    void peersFindEachOtherAndPingByIdPrefix() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        alpha.start();
        beta.start();

        // Looks Alpha up by the first eight characters of its id string, so find must match an id
        // prefix.
        Peer found = await(beta, alpha.identity().idString().substring(0, 8));
        assertNotNull(found, "Beta never saw Alpha");
        assertEquals("Alpha", found.name());
        // The lower-case "beta" still finds the peer named Beta.
        assertNotNull(await(alpha, "beta"), "Alpha never saw Beta");

        // Connecting to the discovered peer pairs the nodes through the approver, and the three
        // ping rounds show one session carries several exchanges.
        try (Session session = beta.connect(found)) {
            for (int i = 0; i < 3; i++) {
                session.send(JsonObj.create().put("t", "ping").put("n", i));
                assertEquals("pong", session.receive().strOr("t", ""));
            }
        }
        // After that session Beta's trust store holds Alpha's public key.
        assertTrue(beta.trustStore().isTrusted(found.publicKey()));
    }

    @Test
    void aNodeThatHidesSaysGoodbyeStillSeesOthersAndAppearsToNobody() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode ghost = node("Ghost");
        alpha.start();
        ghost.start();
        assertNotNull(await(alpha, "Ghost"));

        // Hiding must make Alpha drop Ghost within about two seconds, faster than expiry would.
        ghost.setVisible(false);
        for (int i = 0; i < 20 && alpha.discovery().find("Ghost") != null; i++) Thread.sleep(100);
        assertNull(alpha.discovery().find("Ghost"), "the goodbye removes it at once");
        // After four more seconds Ghost is still absent, so no later beacon brings it back, yet
        // Ghost keeps listening and still sees Alpha.
        Thread.sleep(4000);
        assertNull(alpha.discovery().find("Ghost"));
        assertNotNull(ghost.discovery().find("Alpha"));
        assertFalse(ghost.settings().visible());
    }

    @Test
    void sendsFilesAndFoldersFoundThroughDiscovery() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        engine(alpha, true);
        TransferEngine sender = engine(beta, true);
        alpha.start();
        beta.start();
        Path big = randomFile("big.bin", 1_500_000);
        Path a = randomFile("Folder/a.txt", 10);
        Path b = randomFile("Folder/sub/b.txt", 0);

        Peer peer = await(beta, "Alpha");
        // Passing the folder rather than its files makes the sender walk it, giving three items in
        // all, including the empty file in a subfolder, with relative paths kept under the
        // download folder.
        Transfer t = sender.send(() -> beta.connect(peer), "Alpha", List.of(big, a.getParent()), null);

        // send returns only once the transfer has ended, so the status is checked at once.
        assertEquals(Transfer.Status.COMPLETE, t.status());
        assertEquals(3, t.items().size());
        Path got = alpha.settings().downloadDir();
        assertSameFile(big, got.resolve("big.bin"));
        assertSameFile(a, got.resolve("Folder/a.txt"));
        assertSameFile(b, got.resolve("Folder/sub/b.txt"));
    }

    @Test
    void sendsTextAndLinks() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        engine(alpha, true);
        TransferEngine sender = engine(beta, true);
        alpha.start();

        // Both texts go over one session.
        try (Session s = direct(beta, alpha).connect()) {
            assertEquals(Transfer.Status.COMPLETE, sender.sendText(s, "hello there").status());
            assertEquals(Transfer.Status.COMPLETE, sender.sendText(s, "https://example.org/").status());
        }
        List<String> saved = new ArrayList<>();
        try (var files = Files.list(alpha.settings().downloadDir())) {
            for (Path p : files.sorted().toList()) {
                // Runs of digits in names become N so the check does not depend on the generated
                // number; sorting puts link- before text-.
                saved.add(p.getFileName().toString().replaceAll("\\d+", "N") + "=" + Files.readString(p));
            }
        }
        // A text that is a URL is saved as a link-N.txt file, any other text as text-N.txt.
        assertEquals(List.of("link-N.txt=https://example.org/", "text-N.txt=hello there"), saved);
    }

    @Test
    void reconnectsAndResumesWhenTheReceiverRestarts() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        // The connector reads this port on every connect, so after the restart the sender reaches
        // the new node's control port.
        AtomicInteger port = new AtomicInteger();
        AtomicReference<Transfer> resumed = new AtomicReference<>();
        AtomicBoolean restarted = new AtomicBoolean();
        TransferEngine first = engine(alpha, true);
        first.addListener(new TransferEngine.Listener() {
            @Override
            public void onProgress(Transfer t) {
                // getAndSet lets only the first progress event trigger the restart.
                if (restarted.getAndSet(true)) return;
                // Stop this receiver mid-file and start it again on the same home.
                new Thread(() -> {
                    // Closing runs on another thread while this listener thread stays blocked
                    // below, so the receiver goes down with the stream still open mid-file.
                    alpha.close();
                    try {
                        // The same name resolves to the same home under tmp, so the new node finds
                        // the partial download the first one left.
                        LumiHopNode again = node("Alpha");
                        engine(again, true).addListener(new TransferEngine.Listener() {
                            // Records the transfer the restarted receiver starts, so its resumed
                            // byte count can be compared with the sender's.
                            @Override
                            public void onStarted(Transfer r) { resumed.set(r); }
                        });
                        again.start();
                        port.set(again.controlPort());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                try {
                    Thread.sleep(5000); // hold the stream until the node goes down
                } catch (InterruptedException stopped) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
        });
        alpha.start();
        port.set(alpha.controlPort());
        Path big = randomFile("big.bin", 8_000_000);

        Transfer t = engine(beta, true).send(
                () -> beta.connect(InetAddress.getLoopbackAddress(), port.get()), "Alpha", List.of(big), null);

        assertEquals(Transfer.Status.COMPLETE, t.status());
        // A reconnect plus a resumed count strictly between zero and the file size shows the
        // transfer continued the partial rather than starting over or skipping the file.
        assertTrue(t.reconnects() >= 1);
        assertTrue(t.resumedBytes() > 0 && t.resumedBytes() < big.toFile().length(), "resumed " + t.resumedBytes());
        assertEquals(t.resumedBytes(), resumed.get().resumedBytes());
        // This is the normalised form of the download folder set in node().
        assertSameFile(big, tmp.resolve("Alpha-downloads/big.bin"));
    }

    @Test
    void cancellingARunningTransferAtEitherEndTellsTheOtherAndNeitherRetries() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        AtomicReference<Transfer> received = new AtomicReference<>();
        // Released by the first failure report on the receiving side; compareAndSet keeps only
        // that first transfer.
        CountDownLatch told = new CountDownLatch(1);
        engine(alpha, true).addListener(new TransferEngine.Listener() {
            @Override
            public void onFailed(Transfer t, String reason) {
                if (received.compareAndSet(null, t)) told.countDown();
            }
        });
        TransferEngine sender = engine(beta, true);
        sender.addListener(new TransferEngine.Listener() {
            @Override
            public void onProgress(Transfer t) {
                // Cancels from the sender's own progress callback, so the file is only partly sent
                // when the cancel happens.
                sender.activeTransfers().forEach(Transfer::cancel);
            }
        });
        alpha.start();

        Path big = randomFile("big.bin", 3_000_000);
        Transfer t = sender.send(direct(beta, alpha), "Alpha", List.of(big), null);

        // CANCELLED with zero reconnects shows a cancel is not treated as a dropped connection to
        // retry.
        assertEquals(Transfer.Status.CANCELLED, t.status());
        assertEquals(0, t.reconnects());
        // The receiver learns of the cancel through onFailed, and its transfer reports itself
        // cancelled.
        assertTrue(told.await(5, TimeUnit.SECONDS));
        assertTrue(received.get().isCancelled());
        assertFalse(Files.exists(alpha.settings().downloadDir().resolve("big.bin")));

        // Cancelled at the receiving end instead.
        LumiHopNode gamma = node("Gamma");
        LumiHopNode delta = node("Delta");
        // The receiver now cancels on its first progress event; the sender must also end CANCELLED
        // without retrying.
        engine(gamma, true).addListener(new TransferEngine.Listener() {
            @Override
            public void onProgress(Transfer r) { r.cancel(); }
        });
        gamma.start();
        Transfer refused = engine(delta, true).send(direct(delta, gamma), "Gamma", List.of(big), null);
        assertEquals(Transfer.Status.CANCELLED, refused.status());
        assertEquals(0, refused.reconnects());
        assertFalse(Files.exists(gamma.settings().downloadDir().resolve("big.bin")));
    }

    // ---- the rules they rest on ---------------------------------------------------------

    @Test
    void partialsOnDiskArePromotedWhenWholeAndDeletedWhenTheirHashIsWrong() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        engine(alpha, true);
        TransferEngine sender = engine(beta, true);
        alpha.start();
        Path file = randomFile("doc.bin", 700_000);
        Path downloads = alpha.settings().ensureDownloadDir();
        // Partial downloads sit beside their target with the .lhpart suffix.
        Path partial = downloads.resolve("doc.bin.lhpart");

        // A whole, correct partial is the file already: nothing is sent again.
        Files.copy(file, partial);
        Transfer whole;
        try (Session session = direct(beta, alpha).connect()) {
            // Sends over an already-open session, so no connector or peer name is passed.
            whole = sender.send(session, List.of(file), null);
        }
        assertEquals(Transfer.Status.COMPLETE, whole.status());
        // All 700,000 bytes count as resumed: the receiver verified the whole partial and promoted
        // it to doc.bin without new data.
        assertEquals(700_000, whole.resumedBytes());
        assertSameFile(file, downloads.resolve("doc.bin"));

        // A shorter partial with the wrong bytes resumes, fails the hash and is thrown away.
        Files.write(partial, new byte[1000]);
        Transfer bad = sender.send(direct(beta, alpha), "Alpha", List.of(file), null);
        assertEquals(Transfer.Status.FAILED, bad.status());
        assertTrue(bad.failure().contains("failed verification"), bad.failure());
        assertFalse(Files.exists(partial));
        // doc.bin exists from the first send, so a new copy would be named doc (2).bin; its
        // absence shows the failed file was not kept.
        assertFalse(Files.exists(downloads.resolve("doc (2).bin")));

        // With the bad partial gone, a clean send succeeds and takes the next free name.
        assertEquals(Transfer.Status.COMPLETE,
                sender.send(direct(beta, alpha), "Alpha", List.of(file), null).status());
        assertSameFile(file, downloads.resolve("doc (2).bin"));
    }

    @Test
    void offersStayInTheDownloadFolderResumesSkipSavedFilesAndAnEarlyEndFails() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        engine(alpha, true);
        alpha.start();
        Path file = randomFile("a.txt", 10);
        Path downloads = alpha.settings().ensureDownloadDir();
        Files.copy(file, downloads.resolve("a.txt")); // saved by an earlier attempt, or there before
        // A hand-built item whose hash covers all 10 bytes of the file already saved in downloads.
        ShareItem item = ShareItem.file("a.txt", "a.txt", 10, FileScan.sha256(file, 10, null), "text/plain");
        try (Session s = direct(beta, alpha).connect()) {
            // A path climbing out with .. is answered by an error of code BAD_PATH, and the
            // session stays usable for the offers that follow.
            s.send(offer("x1", ShareItem.file("evil.txt", "../evil.txt", 3, null, "text/plain")));
            JsonObj reply = s.receive();
            assertEquals("error", reply.strOr("t", ""));
            assertEquals("BAD_PATH", reply.strOr("code", ""));

            // With resume set, the item already saved whole gets offset 10, its full size, so
            // nothing more would be sent.
            s.send(offer("r1", item).put("resume", 1));
            assertEquals(List.of(10L), s.receive().nums("offsets"));

            // Without resume the same item starts at 0, and the reply names a data port and a
            // token for the data connection.
            s.send(offer("f1", item));
            JsonObj accept = s.receive();
            assertEquals(List.of(0L), accept.nums("offsets"));
            // Opens the data connection, writes only the data header frame naming the transfer and
            // token, then closes; the receiver must report an error on the control session.
            try (Socket data = new Socket(InetAddress.getLoopbackAddress(), (int) accept.numOr("dataPort", 0))) {
                Frame.write(data.getOutputStream(), JsonObj.create().put("t", "data").put("transferId", "f1")
                        .put("token", accept.str("token")).toJson().getBytes(StandardCharsets.UTF_8));
            } // no byte follows
            assertEquals("error", s.receive().strOr("t", ""));
        }
        // Only the original a.txt remains: no incomplete copy of the second offer and nothing from
        // the rejected path.
        try (var files = Files.list(downloads)) {
            assertEquals(List.of("a.txt"), files.map(p -> p.getFileName().toString()).toList());
        }
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    /**
     * Builds a one-item offer by hand, using the item's size as totalBytes.
     */
    private static JsonObj offer(String id, ShareItem item) {
        return JsonObj.create().put("t", "offer").put("transferId", id).put("totalBytes", item.size())
                .put("items", List.of(item.toJson().map()));
    }

    @Test
    void declinedPairingAndDeclinedOffersAreReportedAndSaveNothing() throws Exception {
        LumiHopNode alpha = node("Alpha");
        LumiHopNode beta = node("Beta");
        // Alpha's policy declines every offer, but the approver decides pairing first.
        engine(alpha, false);
        TransferEngine sender = engine(beta, true);
        alpha.start();
        Path file = randomFile("a.txt", 10);

        // With pairing declined, the transfer ends REJECTED before any offer and Alpha trusts no
        // device.
        alpha.setApprover((peer, id, code) -> false);
        Transfer unpaired = sender.send(direct(beta, alpha), "Alpha", List.of(file), null);
        assertEquals(Transfer.Status.REJECTED, unpaired.status());
        assertEquals("pairing was declined", unpaired.failure());
        assertTrue(alpha.trustStore().all().isEmpty());

        AtomicInteger asked = new AtomicInteger();
        // Approves while counting how often it is asked; the offer that follows is then declined
        // by the policy.
        alpha.setApprover((peer, id, code) -> asked.incrementAndGet() > 0);
        Transfer declined = sender.send(direct(beta, alpha), "Alpha", List.of(file), null);
        assertEquals(Transfer.Status.REJECTED, declined.status());
        assertEquals("declined by the user", declined.failure());
        try (Session again = direct(beta, alpha).connect()) {
            // A text offer meets the same declining policy.
            assertEquals(Transfer.Status.REJECTED, sender.sendText(again, "hi").status());
        }
        // Asked only once: after pairing, later sessions from Beta skip the approver.
        assertEquals(1, asked.get(), "a paired device is asked once");
        assertFalse(Files.exists(alpha.settings().downloadDir().resolve("a.txt")));
    }
}
