/*
 * Runs the LumiHop command-line client. It parses flags and a command word, opens a LumiHopNode on
 * a home directory and applies one-off settings, then installs a pairing approver and a
 * transfer-offer policy. Each of these either prompts on stdin or accepts everything. After that
 * it dispatches to a single command method. The long-running commands, listen and web, block on a
 * latch that only a JVM shutdown hook releases; the other commands return, and try-with-resources
 * then closes the node. The static verbose and cliAcceptKnocks fields carry parsed flags into code
 * that main hands off as callbacks or calls later.
 */
package com.mivevo.lumihop.cli;

import com.mivevo.lumihop.core.LumiHopNode;
import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.core.device.Peer;
import com.mivevo.lumihop.core.discovery.Discovery;
import com.mivevo.lumihop.core.net.Session;
import com.mivevo.lumihop.core.store.TrustStore;
import com.mivevo.lumihop.core.transfer.Transfer;
import com.mivevo.lumihop.core.transfer.TransferEngine;
import com.mivevo.lumihop.core.util.QrCode;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.ShareItem;
import com.mivevo.lumihop.web.Invitation;
import com.mivevo.lumihop.web.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The headless command line client.
 *
 * <p>Two devices running different commands on the same network:
 * <pre>
 *   laptop$ lumihop listen
 *   phone$  lumihop peers --hidden
 *   phone$  lumihop send "Example-Laptop" ~/Notes.txt
 * </pre>
 */
public final class Main {

    /**
     * Static because Main::log is passed to the node as a callback. It is set while flags are
     * parsed, before the node is built, so log lines from construction onward already respect it.
     */
    private static boolean verbose;
    /**
     * Copied from the --accept-knocks flag so web() can read it, since web() receives only the
     * node and the leftover arguments.
     */
    private static boolean cliAcceptKnocks;

    private Main() {
    }

    /**
     * Flags may appear anywhere, and every other word is kept in order, with the first one
     * becoming the command. For example, "--hidden send Laptop a.txt" gives the command send with
     * rest [Laptop, a.txt]. A value-taking flag reads the next argument through ++i, so a trailing
     * "--port" with no value throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
     * NumberFormatException.
     */
    public static void main(String[] rawArguments) throws Exception {
        List<String> arguments = new ArrayList<>();
        Path home = Identity.defaultDir();
        String setName = null;
        // -1 means the port was not given. Only positive values are applied further down, so 0 or
        // a negative port is silently ignored.
        int setPort = -1;
        boolean autoTrust = false;
        boolean autoAccept = false;
        boolean hidden = false;
        boolean acceptKnocks = false;
        Path downloadDir = null;

        for (int i = 0; i < rawArguments.length; i++) {
            switch (rawArguments[i]) {
                case "--home" -> home = Path.of(rawArguments[++i]);
                case "--name" -> setName = rawArguments[++i];
                case "--port" -> setPort = Integer.parseInt(rawArguments[++i]);
                case "--to" -> downloadDir = Path.of(rawArguments[++i]);
                case "--hidden" -> hidden = true;
                case "--trust-all" -> autoTrust = true;
                case "--accept-all" -> autoAccept = true;
                case "--accept-knocks" -> acceptKnocks = true;
                case "-v", "--verbose" -> verbose = true;
                // Help returns before the node is constructed.
                case "-h", "--help" -> { usage(); return; }
                default -> arguments.add(rawArguments[i]);
            }
        }
        if (arguments.isEmpty()) {
            usage();
            return;
        }
        String command = arguments.get(0);
        List<String> rest = arguments.subList(1, arguments.size());

        // The node is closed when the chosen command returns. System.exit calls inside the
        // commands end the JVM without running this close.
        try (LumiHopNode node = new LumiHopNode(home, Main::log)) {
            // These settings are applied before any command calls node.start().
            if (setName != null) {
                node.identity().rename(setName);
            }
            if (setPort > 0) {
                node.settings().setControlPort(setPort);
            }
            if (downloadDir != null) {
                node.settings().setDownloadDir(downloadDir);
            }
            if (hidden) {
                node.settings().setVisible(false);
            }

            cliAcceptKnocks = acceptKnocks;
            // The approver decides pairing requests. With --trust-all every request is accepted,
            // with the code only printed.
            node.setApprover(autoTrust ? Main::autoTrust : Main::askUser);

            // The engine, its offer policy and the progress listener are set up for every command,
            // before dispatch, even for commands that never transfer anything.
            TransferEngine engine = new TransferEngine(node);
            engine.setPolicy(autoAccept ? Main::autoAcceptOffer : Main::askAboutOffer);
            engine.addListener(new ProgressPrinter());

            switch (command) {
                case "status" -> status(node);
                case "peers" -> peers(node, rest);
                case "listen" -> listen(node);
                case "ping" -> ping(node, rest);
                case "send" -> send(node, engine, rest);
                case "web" -> web(node, rest);
                case "qr" -> qr(rest);
                case "name" -> rename(node, rest);
                case "trusted" -> trusted(node);
                case "visible" -> visible(node, rest);
                case "forget" -> forget(node, rest);
                // Unknown commands exit with code 2, the same code the usage errors below use.
                // Code 1 is kept for failures such as an incomplete transfer or no matching
                // device.
                default -> {
                    err("unknown command: " + command);
                    usage();
                    System.exit(2);
                }
            }
        }
    }

    // ---- commands ---------------------------------------------------------

    private static void status(LumiHopNode node) {
        // Reads stored identity, settings and trust data only; it never calls node.start().
        out("LumiHop 1");
        out("  device      " + node.identity().name());
        out("  id          " + node.identity().idString());
        out("  platform    " + node.identity().platform().label());
        out("  fingerprint " + node.identity().fingerprint());
        out("  home        " + node.home());
        out("  downloads   " + node.settings().downloadDir());
        out("  addresses   " + String.join(", ", node.localAddresses()));
        out("  trusted     " + node.trustStore().all().size() + " device(s)");
    }

    /**
     * Starts the node, prints peers as discovery reports them, and then parks the main thread.
     */
    private static void listen(LumiHopNode node) throws Exception {
        node.start();
        out("Listening as \"" + node.identity().name() + "\" on port " + node.controlPort());
        out("Addresses: " + String.join(", ", node.localAddresses()));
        out("Press Ctrl-C to stop.\n");
        node.discovery().addListener(new Discovery.Listener() {
            @Override
            public void onPeerAdded(Peer peer) {
                out("  + " + peer);
            }

            @Override
            public void onPeerLost(Peer peer) {
                out("  - " + peer.name() + " went away");
            }
        });
        // Nothing counts this latch down except the shutdown hook, so await() blocks until Ctrl-C
        // or another JVM shutdown begins.
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(stop::countDown));
        stop.await();
    }

    private static void peers(LumiHopNode node, List<String> rest) throws Exception {
        // Defaults to a 5-second scan; a non-numeric argument throws NumberFormatException.
        int seconds = rest.isEmpty() ? 5 : Integer.parseInt(rest.get(0));
        node.start();
        out("Looking for devices for " + seconds + "s as \"" + node.identity().name() + "\"...");
        // The multiplication is done in long, so large second counts cannot overflow int.
        Thread.sleep(seconds * 1000L);
        // Takes one snapshot after the wait; devices that appear later are not listed.
        List<Peer> found = node.discovery().peers();
        if (found.isEmpty()) {
            out("\nNo devices found.");
            out("  - Is LumiHop running on the other device?");
            out("  - Are both on the same Wi-Fi network?");
            out("  - Some guest networks block device-to-device traffic entirely.");
            return;
        }
        out("\nFound " + found.size() + " device(s):");
        for (Peer p : found) {
            // The name is padded to 24 columns and the platform to 9, then address:port follows.
            // The trusted marker comes from looking up the peer's public key in the trust store.
            out(String.format("  %-24s %-9s %s:%d%s",
                    p.name(), p.platform().label(), p.address().getHostAddress(),
                    p.controlPort(), node.trustStore().isTrusted(p.publicKey()) ? "  [trusted]" : ""));
        }
    }

    private static void ping(LumiHopNode node, List<String> rest) throws Exception {
        // System.exit never returns normally, so rest.get(0) is not reached when rest is empty.
        if (rest.isEmpty()) {
            err("usage: ping <name | id | host[:port]>");
            System.exit(2);
        }
        String target = rest.get(0);
        node.start();

        Session session;
        if (target.contains(".") || target.contains(":")) {
            session = connectDirect(node, target);
        } else {
            session = connectDiscovered(node, target);
        }

        // Java 9 style resource: the existing session variable is closed after the three round
        // trips, or when one of them throws.
        try (session) {
            out("Connected to " + session.peerName() + " (" + session.peerPlatform().label() + ")");
            // Three strictly sequential round trips. Each sends a ping carrying its sequence
            // number and waits for exactly one reply, so the timing covers both send and receive.
            for (int i = 0; i < 3; i++) {
                long started = System.nanoTime();
                session.send(JsonObj.create().put("t", "ping").put("n", i));
                JsonObj pong = session.receive();
                // Nanoseconds to milliseconds, for example 2,500,000 ns becomes 2.5 ms. The
                // reply's "t" field is printed, or "?" if it is missing.
                double ms = (System.nanoTime() - started) / 1_000_000.0;
                out(String.format("  %s in %.1f ms", pong.strOr("t", "?"), ms));
            }
        }
    }

    private static Session connectDirect(LumiHopNode node, String target) throws IOException {
        String host = target;
        int port = 54546;
        int colon = target.lastIndexOf(':');
        if (colon > 0) {
            host = target.substring(0, colon);
            port = Integer.parseInt(target.substring(colon + 1));
        }
        out("Connecting to " + host + ":" + port + "...");
        return node.connect(InetAddress.getByName(host), port);
    }

    private static Session connectDiscovered(LumiHopNode node, String target) throws IOException {
        out("Looking for \"" + target + "\"...");
        Peer peer = null;
        // Polls discovery up to 20 times with 500 ms sleeps, waiting about 10 seconds in total
        // before giving up.
        for (int i = 0; i < 20 && peer == null; i++) {
            peer = node.discovery().find(target);
            if (peer == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting the interruption into the
                    // IOException that this method declares.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while looking for " + target);
                }
            }
        }
        // The IOException propagates out of the command and out of main.
        if (peer == null) {
            throw new IOException("no device matching \"" + target + "\" was found");
        }
        out("Connecting to " + peer + "...");
        return node.connect(peer);
    }

    /**
     * Needs no network, but the node has already been created by main. --matrix is only recognized
     * as the first word.
     */
    private static void qr(List<String> rest) {
        if (rest.isEmpty()) {
            err("usage: qr [--matrix] <text>");
            System.exit(2);
        }
        boolean matrix = rest.get(0).equals("--matrix");
        // The remaining words are joined with single spaces, so shell-split text is rebuilt as one
        // string.
        QrCode qr = QrCode.encode(String.join(" ", matrix ? rest.subList(1, rest.size()) : rest));
        // Matrix mode prints the side length, then one row per y, with '1' for dark and '0' for
        // light modules along x. A size of 21 prints "21" followed by 21 lines of 21 characters.
        if (matrix) {
            out(String.valueOf(qr.size()));
            for (int y = 0; y < qr.size(); y++) {
                StringBuilder row = new StringBuilder(qr.size());
                for (int x = 0; x < qr.size(); x++) {
                    row.append(qr.isDark(x, y) ? '1' : '0');
                }
                out(row.toString());
            }
        } else {
            out(qr.toTerminal());
        }
    }

    /**
     * Run the control port and the browser bridge together, and put a code on
     * the wall long enough for a phone to read it.
     */
    private static void web(LumiHopNode node, List<String> rest) throws Exception {
        // The node starts first, then any offered paths are registered with the web server before
        // it begins listening on the configured web port.
        node.start();
        WebServer web = new WebServer(node);
        web.setAutoAcceptKnocks(cliAcceptKnocks);
        if (!rest.isEmpty()) {
            List<Path> paths = new ArrayList<>();
            for (String a : rest) {
                paths.add(Path.of(a));
            }
            web.offer(paths);
        }
        web.start(node.settings().webPort());

        List<String> addresses = node.localAddresses();
        out("");
        out("  LumiHop is ready for browsers.");
        out("");
        // With no address, the server still runs and this method still blocks below; only the
        // invitation output is skipped.
        if (addresses.isEmpty()) {
            err("no network address found — is Wi-Fi connected?");
        } else {
            // The first address is used for the join link, the bridge link and the periodic
            // refresh, while every address is listed for typing.
            String address = addresses.get(0);
            Invitation invite = web.newInvitation(false);
            out("  Scan this with your phone's camera:");
            out("");
            for (String line : QrCode.encode(invite.webUrl()).toTerminal().split("\n")) {
                out("    " + line);
            }
            out("  Or type it in (works with no internet at all):");
            out("");
            for (String a : addresses) {
                out("      " + invite.httpUrl(a));
            }
            out("");
            // The ten minutes stated here matches the sleep interval of the refresh thread started
            // below.
            out("  This code admits anyone for 10 minutes, then a fresh one prints here.");
            out("  Direct link (never expires, for scripts): " + web.joinUrl(address));
            scheduleInviteRefresh(web, address);
            if (WebServer.hasBundledApp()) {
                out("");
                out("  Everything above is served from this device — the page and the");
                out("  pairing both. Nothing in that path reaches the internet.");
                out("");
                out("  Simpler upload-only page, if a browser struggles:");
                out("      " + web.bridgeUrl(address));
            }
        }
        out("");
        out("  Saving anything received to: " + node.settings().downloadDir());
        if (!rest.isEmpty()) {
            out("  Offering " + rest.size() + " path(s) for download.");
        }
        out("");
        out("  The link contains a one-time token. Anyone on this network who has the");
        out("  link can use it, so only share it with the device you intend to.");
        out("");
        out("  Press Ctrl-C to stop.");
        out("");

        // The hook closes the web server before releasing the latch that keeps the main thread
        // waiting.
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            web.close();
            stop.countDown();
        }));
        stop.await();
    }

    /**
     * Needs a target and at least one more word; with --text, every word after it is joined with
     * single spaces into the message.
     */
    private static void send(LumiHopNode node, TransferEngine engine, List<String> rest)
            throws Exception {
        if (rest.size() < 2) {
            err("usage: send <target> <file|folder>...   or   send <target> --text \"...\"");
            System.exit(2);
        }
        String target = rest.get(0);
        node.start();

        // Uses the same dot-or-colon test as ping. The lambdas defer discovery or the direct
        // lookup until connect() is actually called.
        TransferEngine.Connector connector = target.contains(".") || target.contains(":")
                ? () -> connectDirect(node, target)
                : () -> connectDiscovered(node, target);

        if (rest.get(1).equals("--text")) {
            // Text goes over a single session opened here and closed after sendText returns.
            try (Session session = connector.connect()) {
                out("Connected to " + session.peerName());
                Transfer t = engine.sendText(session, String.join(" ", rest.subList(2, rest.size())));
                report(t);
            }
            return;
        }

        List<Path> paths = new ArrayList<>();
        for (String a : rest.subList(1, rest.size())) {
            paths.add(Path.of(a));
        }
        out("Preparing " + paths.size() + " path(s)...");
        long started = System.nanoTime();
        // File transfers receive the connector itself rather than an open session, so the engine
        // opens connections on its own; the reconnect count printed below comes from the returned
        // transfer.
        Transfer transfer = engine.send(connector, target, paths, null);
        // Elapsed time covers the whole send call, including finding the device and waiting for
        // the offer decision, so the rate printed is over all of that.
        double seconds = (System.nanoTime() - started) / 1e9;
        report(transfer);
        if (transfer.status() == Transfer.Status.COMPLETE && transfer.totalBytes() > 0) {
            // The rate is totalBytes divided by seconds, with a 0.001 s floor that avoids division
            // by zero. For example, 10,000,000 bytes over 4.0 s gives 2,500,000 bytes/s before
            // humanBytes formats it.
            out(String.format("  %s in %.1fs (%s/s)%s",
                    Transfer.humanBytes(transfer.totalBytes()), seconds,
                    Transfer.humanBytes((long) (transfer.totalBytes() / Math.max(seconds, 0.001))),
                    transfer.reconnects() > 0 ? "  after " + transfer.reconnects() + " reconnect(s)" : ""));
        }
        // Any status other than COMPLETE exits with code 1, so scripts can detect a failed send.
        if (transfer.status() != Transfer.Status.COMPLETE) {
            System.exit(1);
        }
    }

    /**
     * REJECTED gets its own wording, and every other non-complete status prints its name together
     * with the failure text.
     */
    private static void report(Transfer t) {
        switch (t.status()) {
            case COMPLETE -> out("Delivered " + t.items().size() + " item(s).");
            case REJECTED -> out("The other device declined: " + t.failure());
            default -> out("Transfer " + t.status() + ": " + t.failure());
        }
    }

    /**
     * Words are rejoined, so "name Living Room TV" stores "Living Room TV". The confirmation reads
     * the name back from the identity after the rename.
     */
    private static void rename(LumiHopNode node, List<String> rest) {
        if (rest.isEmpty()) {
            err("usage: name <new name>");
            System.exit(2);
        }
        node.identity().rename(String.join(" ", rest));
        out("Device renamed to \"" + node.identity().name() + "\"");
    }

    private static void trusted(LumiHopNode node) {
        List<TrustStore.Entry> entries = node.trustStore().all();
        if (entries.isEmpty()) {
            out("No trusted devices.");
            return;
        }
        out("Trusted devices:");
        for (TrustStore.Entry e : entries) {
            // Each entry's autoAccept flag is shown as "auto-accept" or "ask each time".
            out(String.format("  %-24s %s", e.name(), e.autoAccept() ? "auto-accept" : "ask each time"));
        }
    }

    // ---- approval prompts -------------------------------------------------

    private static boolean askUser(String name, String id, String code) {
        // The prompt lines are printed under the System.out lock so other output cannot interleave
        // with them; the stdin read happens outside the lock. An answer is accepted only if, after
        // trimming and lowercasing, it starts with 'y': "Yes" accepts, while an empty line, EOF
        // (null) or an IOException declines.
        synchronized (System.out) {
            out("");
            out("  " + name + " wants to connect.");
            out("  Pairing code: " + code);
            out("  Confirm the same code is shown on that device.");
            System.out.print("  Accept? [y/N] ");
            System.out.flush();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String answer = in.readLine();
            boolean yes = answer != null && answer.trim().toLowerCase(Locale.ROOT).startsWith("y");
            out(yes ? "  Paired.\n" : "  Declined.\n");
            return yes;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts every pairing request, printing the code so a log still records it.
     */
    private static boolean autoTrust(String name, String id, String code) {
        out("  auto-trusting " + name + " (code " + code + ")");
        return true;
    }

    /**
     * Lists at most five items. Eight items print five names followed by "...and 3 more". The y/N
     * rule is the same as for pairing.
     */
    private static boolean askAboutOffer(String sender, List<ShareItem> items, long totalBytes) {
        synchronized (System.out) {
            out("");
            out("  " + sender + " wants to send " + items.size() + " item(s), "
                    + Transfer.humanBytes(totalBytes) + ":");
            int shown = Math.min(items.size(), 5);
            for (int i = 0; i < shown; i++) {
                ShareItem it = items.get(i);
                out("    " + it.name() + "  (" + Transfer.humanBytes(it.size()) + ")");
            }
            if (items.size() > shown) {
                out("    ...and " + (items.size() - shown) + " more");
            }
            System.out.print("  Accept? [y/N] ");
            System.out.flush();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String answer = in.readLine();
            return answer != null && answer.trim().toLowerCase(Locale.ROOT).startsWith("y");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts every offer, printing only the summary.
     */
    private static boolean autoAcceptOffer(String sender, List<ShareItem> items, long totalBytes) {
        out("  accepting " + items.size() + " item(s), " + Transfer.humanBytes(totalBytes) + " from " + sender);
        return true;
    }

    // ---- progress ---------------------------------------------------------

    private static final class ProgressPrinter implements TransferEngine.Listener {
        /**
         * Timestamp of the last bar drawn. It starts at 0, so the first progress event always
         * prints. There is one printer per engine, so it is shared across transfers.
         */
        private long lastPrint;

        @Override
        public void onStarted(Transfer t) {
            out((t.direction() == Transfer.Direction.SENDING ? "Sending " : "Receiving ")
                    + t.items().size() + " item(s), " + Transfer.humanBytes(t.totalBytes())
                    + (t.resumedBytes() > 0 ? " (resuming from " + Transfer.humanBytes(t.resumedBytes()) + ")" : ""));
        }

        @Override
        public void onProgress(Transfer t) {
            long now = System.currentTimeMillis();
            // Throttles redraws to at most one every 200 ms.
            if (now - lastPrint < 200) {
                return;
            }
            lastPrint = now;
            int width = 28;
            // The filled width is fraction times 28, rounded, so 0.5 gives 14 '=' and 14 spaces.
            // Math.max keeps both repeat counts non-negative, because String.repeat throws on a
            // negative count if fraction strays outside 0..1.
            int filled = (int) Math.round(t.fraction() * width);
            String bar = "=".repeat(Math.max(0, filled)) + " ".repeat(Math.max(0, width - filled));
            // The leading \r moves the cursor back so the bar redraws in place, and the trailing
            // spaces cover leftovers from a longer previous line.
            System.out.printf("\r  [%s] %5.1f%%  %s/s   ",
                    bar, t.fraction() * 100, Transfer.humanBytes((long) t.bytesPerSecond()));
            System.out.flush();
        }

        @Override
        public void onItemComplete(Transfer t, ShareItem item, Path finalPath) {
            // Blanks the bar line with 60 spaces and returns to the line start, so the next
            // regular line does not land on top of the bar.
            System.out.print("\r" + " ".repeat(60) + "\r");
            if (t.direction() == Transfer.Direction.RECEIVING) {
                out("  saved " + finalPath);
            }
        }

        @Override
        public void onFinished(Transfer t) {
            System.out.print("\r" + " ".repeat(60) + "\r");
        }

        @Override
        public void onFailed(Transfer t, String reason) {
            System.out.print("\r" + " ".repeat(60) + "\r");
            err("transfer failed: " + reason);
        }

        @Override
        public void onReconnecting(Transfer t, int attempt, long delay) {
            System.out.print("\r" + " ".repeat(60) + "\r");
            out(String.format("  connection lost at %s — reconnecting in %.1fs (attempt %d)",
                    Transfer.humanBytes(t.transferredBytes()), delay / 1000.0, attempt));
        }
    }

    private static void out(String s) {
        System.out.println(s);
    }

    /**
     * Errors go to stderr with a "lumihop: " prefix, kept apart from normal output on stdout.
     */
    private static void err(String s) {
        System.err.println("lumihop: " + s);
    }

    // ---- unpairing --------------------------------------------------------

    private static void forget(LumiHopNode node, List<String> rest) {
        if (rest.isEmpty()) {
            int n = node.trustStore().all().size();
            node.trustStore().forgetAll();
            out(n == 0 ? "No paired devices to forget." : "Forgot " + n + " device(s).");
            return;
        }

        // Find who the words refer to. A name and an id prefix are both accepted.
        String needle = String.join(" ", rest).toLowerCase(Locale.ROOT);
        List<TrustStore.Entry> matches = new ArrayList<>();
        for (TrustStore.Entry e : node.trustStore().all()) {
            if (e.name().toLowerCase(Locale.ROOT).contains(needle)
                    || e.deviceId().toLowerCase(Locale.ROOT).startsWith(needle)) {
                matches.add(e);
            }
        }
        if (matches.isEmpty()) {
            err("no paired device matches \"" + String.join(" ", rest) + "\"");
            out("Run 'lumihop trusted' to see the list.");
            System.exit(1);
        }
        // An ambiguous match forgets nothing and exits with 1 after listing the candidates.
        if (matches.size() > 1) {
            err("that matches " + matches.size() + " devices — be more specific:");
            for (TrustStore.Entry e : matches) {
                out("    " + e.name() + "  (" + e.deviceId() + ")");
            }
            System.exit(1);
        }
        TrustStore.Entry hit = matches.get(0);
        // The entry is removed by its decoded public key, not by its name or id.
        node.trustStore().forget(Crypto.unb64(hit.publicKeyB64()));
        out("Unpaired " + hit.name() + ".");
        out("You will both compare a six-digit code the next time either of you connects.");
    }

    // ---- visibility -------------------------------------------------------

    private static void visible(LumiHopNode node, List<String> rest) {
        // With no argument, only the current visibility is reported.
        if (rest.isEmpty()) {
            out(node.settings().visible()
                    ? "Visible — other devices can see this one."
                    : "Hidden — this device sees others and appears to nobody.");
            return;
        }
        boolean want;
        switch (rest.get(0).toLowerCase(Locale.ROOT)) {
            case "on", "yes", "true", "show" -> want = true;
            case "off", "no", "false", "hide" -> want = false;
            default -> {
                err("say 'visible on' or 'visible off'");
                System.exit(2);
                // The return after System.exit lets the compiler see that want is assigned on
                // every path that reaches setVisible.
                return;
            }
        }
        node.settings().setVisible(want);
        out(want ? "Visible from now on." : "Hidden from now on.");
    }

    /** Print a fresh invitation every ten minutes. */
    private static void scheduleInviteRefresh(WebServer web, String address) {
        // Every ten minutes it requests a new invitation and prints its QR code and typed link.
        // Only the first address's link is printed here, unlike the full list at startup.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(10 * 60_000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop, and with it the thread.
                    return;
                }
                Invitation fresh = web.newInvitation(false);
                out("");
                out("  The previous code expired. Fresh one:");
                out("");
                for (String line : QrCode.encode(fresh.webUrl()).toTerminal().split("\n")) {
                    out("    " + line);
                }
                out("      " + fresh.httpUrl(address));
            }
        }, "lumihop-invite-refresh");
        // A daemon thread, so it never keeps the JVM alive after the main thread ends.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Receives the node's internal log lines and prints them in brackets only when -v or --verbose
     * was given.
     */
    private static void log(String s) {
        if (verbose) {
            System.out.println("  [" + s + "]");
        }
    }

    private static void usage() {
        out("""
                LumiHop CLI — move anything, anywhere nearby

                usage: lumihop [options] <command> [args]

                commands:
                  status                 show this device's identity and settings
                  listen                 run as a device: announce, accept connections
                  peers [seconds]        scan the network and list devices (default 5s)
                  ping <target>          connect to a device and time a round trip
                                           target: a name, an id prefix, or host[:port]
                  send <target> <path>.. send files or folders
                  send <target> --text   send a text snippet or URL
                  web [path]...          serve the browser bridge; open the link on a phone
                  qr [--matrix] <text>   render a QR in the terminal (--matrix: 0/1 grid)
                  name <new name>        rename this device
                  visible [on|off]       show or set whether other devices can see this one
                  trusted                list paired devices
                  forget [device]        unpair one device, or every one if none is named

                options:
                  --home <dir>           identity and settings directory (default ~/.lumihop)
                  --name <name>          rename before running
                  --port <n>             control port (default 54546)
                  --to <dir>             where received files are saved
                  --hidden               start invisible: see others, appear to nobody
                  --accept-knocks        let any probing browser in without asking; testing only
                  --trust-all            auto-accept pairing; for scripted testing only
                  --accept-all           auto-accept incoming transfers; testing only
                  -v, --verbose          show internal log lines
                """);
    }
}
