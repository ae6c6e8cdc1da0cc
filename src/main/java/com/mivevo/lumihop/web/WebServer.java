package com.mivevo.lumihop.web;

import com.mivevo.lumihop.core.LumiHopNode;
import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.transfer.FileScan;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * The web door of this device — for invited browsers and for browsers that
 * join like LAN neighbours.
 *
 * <p>Two layers share the port:</p>
 * <ul>
 *   <li><b>Invited web users</b> get a small page and a token
 *       ({@code ?t=}); they download what was offered and upload files that
 *       arrive on <em>this</em> device.</li>
 *   <li><b>Joined browsers</b> get the full sharing app under
 *       {@code /app/} (when the bundle was built) and the {@link Signaling}
 *       channel over plain SSE+POST.</li>
 * </ul>
 */
public final class WebServer implements AutoCloseable {

    private final LumiHopNode node;
    /** Required by the API, as a header or as the {@code t} query parameter. */
    private final String token;

    /**
     * Not thread-safe on its own; every access holds the WebServer monitor.
     */
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    /**
     * Guarded by the WebServer monitor; uploads() hands out a copy.
     */
    private final List<Upload> uploads = new ArrayList<>();

    /** Remote address → last time it authorised with the query token. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Source of offer ids ("f1", "f2", …). */
    private final AtomicInteger offerIds = new AtomicInteger(1);
    private MicroHttp server;

    /** Join token → expiry and uses left (−1 = unlimited). */
    private final Map<String, long[]> joinTokens = new ConcurrentHashMap<>();

    // ── the knock book for web clients ─────────────────────────────────────
    /** Knock id → "pending" | "allowed" | "denied" | "spent". */
    private final Map<String, String> knocks = new ConcurrentHashMap<>();
    /** Browser id → its current knock, so spammers coalesce. */
    private final Map<String, String> knockByBrowser = new ConcurrentHashMap<>();
    /** Browser id → earliest moment it may knock again. */
    private final Map<String, Long> knockCooldown = new ConcurrentHashMap<>();
    /** Browser ids blocked for the rest of the session. */
    private final Set<String> blockedBrowsers = ConcurrentHashMap.newKeySet();
    private volatile KnockListener knockListener;
    private volatile boolean autoAcceptKnocks;

    /** A web client's knock — somebody asks to be let in. */
    public interface KnockListener {
        /** @param knockId the short id the asker polls; @param name and
         *  @param address what they show, and where from. */
        void onKnock(String knockId, String name, String address);
    }

    public void setKnockListener(KnockListener l) { knockListener = l; }
    public void setAutoAcceptKnocks(boolean auto) { autoAcceptKnocks = auto; }

    /** Resolve a knock: allow or deny it, optionally blocking the browser
     *  for the rest of the session. Either way the browser cools down before
     *  it may knock again. */
    public void resolveKnock(String knockId, boolean allow, boolean block) {
        // Linear scan for the browser that owns this knock. If the knock was already detached
        // (auto-accepted or denied for want of a listener), browserId stays null and no cooldown
        // or block is recorded.
        String browserId = null;
        for (var entry : knockByBrowser.entrySet()) {
            if (entry.getValue().equals(knockId)) { browserId = entry.getKey(); break; }
        }
        // Only a knock still in the book changes status; an unknown id is ignored.
        knocks.computeIfPresent(knockId, (k, v) -> allow ? "allowed" : "denied");
        if (browserId != null) {
            knockByBrowser.remove(browserId);
            knockCooldown.put(browserId, System.currentTimeMillis() + 30_000L);
            if (block) blockedBrowsers.add(browserId);
        }
        node.log().accept("web: knock " + (allow ? "allowed" : block ? "blocked" : "denied"));
    }

    /** A new invitation, valid for ten minutes. */
    public Invitation newInvitation(boolean singleUse) {
        long now = System.currentTimeMillis();
        // Expired invitations are pruned only here, when a new one is made. Until then a stale
        // entry stays in the map but fails the expiry check in handleJoin.
        joinTokens.entrySet().removeIf(e -> e.getValue()[0] < now);
        String tok = Crypto.b64(Crypto.randomBytes(9));
        // The entry holds {expiry = now + 600,000 ms, uses left}: 1 for single-use, −1 for
        // unlimited.
        joinTokens.put(tok, new long[]{now + 10 * 60_000, singleUse ? 1 : -1});
        return new Invitation(node.localAddresses(), node.settings().controlPort(), port, tok,
            node.identity().name(), node.identity().idString(), now + 10 * 60_000);
    }

    /** A file this device has offered to browsers. */
    public record Offer(String id, String name, long size, String mime, Path file) {}

    /** A file an invited browser sent here. */
    public record Upload(String name, long size, Path saved, long at) {}

    public WebServer(LumiHopNode node) {
        this.node = node;
        this.token = Crypto.b64(Crypto.randomBytes(12));
        signaling = new Signaling(this::signalLog,
            () -> node.identity().name(),
            () -> node.discovery().isVisible());
        signaling.setOnJoin(peer -> {
            // A newly joined browser is told what is already on offer, if anything.
            try { if (!offers.isEmpty()) sendTo(peer, List.of()); } catch (IOException e) {
                node.log().accept("web: could not offer to a new browser (" + e.getMessage() + ")");
            }
        });
    }

    /**
     * Offer files or folders to browsers. A folder is walked and its contents
     * offered under their relative paths, so the names mean something when they
     * land on the phone. Offering more files later simply adds them.
     */
    public synchronized void offer(List<Path> sources) throws IOException {
        for (Path src : sources) {
            Path root = src.toAbsolutePath().normalize();
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    List<Path> files = walk.filter(Files::isRegularFile).toList();
                    for (Path f : files) {
                        // Relative to the folder's parent, so names keep the folder itself:
                        // offering /x/Photos yields "Photos/a.jpg", "Photos/sub/b.jpg".
                        String rel = root.getParent().relativize(f).toString();
                        addOffer(f, rel);
                    }
                }
            } else if (Files.isRegularFile(root)) {
                addOffer(root, root.getFileName().toString());
            } else {
                throw new IOException("no such file: " + src);
            }
        }
    }

    /** Checksums are computed once, as an offer is made — not once a phone asks. */
    private final Map<String, String> offerDigests = new ConcurrentHashMap<>();

    private void addOffer(Path file, String name) throws IOException {
        // Ids only grow (f1, f2, …) and are never reused, even across offer() and sendTo().
        String id = "f" + offerIds.getAndIncrement();
        // The offer is registered before hashing. If reading the file fails, the offer stays
        // listed without a digest, and download simply omits the checksum header.
        offers.put(id, new Offer(id, name, Files.size(file), FileScan.guessMime(name), file));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[256 * 1024];
            try (InputStream in = Files.newInputStream(file)) {
                int n; while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            offerDigests.put(id, Crypto.hex(md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 missing from this JVM", e);
        }
    }

    /** Start listening; returns the bound port. */
    public int start(int preferredPort) throws IOException {
        server = new MicroHttp(node.log());
        server.createContext("/", this::routeRoot);
        server.createContext("/api/", this::routeApi);
        server.createContext("/api/signal/", this::routeSignal);
        port = server.start(preferredPort);
        return port;
    }

    public int port() { return port; }
    public String token() { return token; }
    /** The address a device on the same Wi-Fi should open: the sharing app
     *  when it is bundled, otherwise the plain page. */
    public String joinUrl(String address) {
        return hasBundledApp()
            ? "http://" + address + ":" + port + "/app/share/?t=" + token
            : "http://" + address + ":" + port + "/?t=" + token;
    }

    /** The plain page itself, regardless of whether the app is bundled. */
    public String bridgeUrl(String address) {
        return "http://" + address + ":" + port + "/?t=" + token;
    }

    public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }

    // ── routing ────────────────────────────────────────────────────────────

    private void routeRoot(MicroHttp.Exchange ex) throws IOException {
        try {
            String path = decodePath(ex.getPath());
            if ("/icon.png".equals(path)) {
                byte[] icon = resource("/icon.png");
                if (icon == null) {
                    send(ex, 404, "text/plain", "no icon".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // The icon may be cached for a day.
                ex.getResponseHeaders().add("Cache-Control", "max-age=86400");
                send(ex, 200, "image/png", icon);
                return;
            }

            // Invitation links.
            if (path.startsWith("/j/")) {
                handleJoin(ex, path.substring(3));
                return;
            }

            // The bundled sharing app.
            if (path.startsWith("/app")) {
                serveApp(ex, path);
                return;
            }

            if (!"/".equals(path) && !"/index.html".equals(path)) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] html = clientPage();
            // The page carries the token in its URL, so it must never be cached:
            // a reopened old link would otherwise reach a different device.
            ex.getResponseHeaders().add("Cache-Control", "no-store");
            send(ex, 200, "text/html; charset=utf-8", html);
        } finally { ex.close(); }
    }

    /** The JSON API an invited browser drives. */
    private void routeApi(MicroHttp.Exchange ex) throws IOException {
        try {
            String path = decodePath(ex.getPath());
            ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
            // Opts in to being called from a public page on a private/LAN address.
            ex.getResponseHeaders().add("Access-Control-Allow-Private-Network", "true");
            if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
                // Preflight requests are answered before any token check, because browsers send
                // them without custom headers.
                ex.sendResponseHeaders(204, -1);
                return;
            }

            // ── public handshake (no token) ───────────────────────────────
            // What a web app probes to find a LumiHop on this Wi-Fi
            // and ask to join. It must answer to a stranger, so it reveals only
            // a name — and only when this device is being discovered.
            if (path.equals("/api/hello")) {
                // Answers 404 while hidden, so a probe cannot tell this device from any other
                // host.
                if (!node.discovery().isVisible()) {
                    sendJson(ex, 404, JsonObj.create().put("error", "not here"));
                    return;
                }
                sendJson(ex, 200, JsonObj.create()
                    .put("app", "lumihop").put("v", 1)
                    .put("name", node.identity().name())
                    .put("platform", node.identity().platform().label())
                    .put("fp", node.identity().idString().length() > 12
                        ? node.identity().idString().substring(0, 12) : node.identity().idString())
                    .put("caps", List.of("join", "knock", "invite")));
                return;
            }
            if (path.equals("/api/knock") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
                handleKnock(ex);
                return;
            }
            if (path.startsWith("/api/knock/")) {
                String kid = path.substring("/api/knock/".length());
                String status = knocks.get(kid);
                if (status == null) { sendJson(ex, 404, JsonObj.create().put("error", "unknown knock")); return; }
                if (status.equals("allowed")) {
                    // Marked spent before replying, so later polls of the same knock see "spent"
                    // and never the token again.
                    knocks.put(kid, "spent"); // the token is handed over once
                    sendJson(ex, 200, JsonObj.create().put("status", "allowed").put("t", token));
                    return;
                }
                sendJson(ex, 200, JsonObj.create().put("status", status));
                return;
            }

            // Everything above this line answers without a token; everything below needs one.
            if (!authorised(ex)) { sendJson(ex, 401, JsonObj.create().put("error", "unauthorised")); return; }

            // ── token-gated ───────────────────────────────────────────────
            if (path.equals("/api/invite")) {
                Invitation inv = newInvitation(true);
                // The invite URL carries the address the caller reached us on.
                String addr = firstHostFor(ex);
                sendJson(ex, 200, JsonObj.create().put("url", inv.httpUrl(addr)).put("expires", inv.expiresAt));
                return;
            }

            if (path.equals("/api/state")) { state(ex); return; }
            if (path.equals("/api/upload")) { upload(ex); return; }
            if (path.startsWith("/api/download/")) {
                download(ex, path.substring("/api/download/".length()));
                return;
            }
            sendJson(ex, 404, JsonObj.create().put("error", "no such endpoint"));
        } catch (IOException e) {
            node.log().accept("web: " + e.getMessage());
            // The exception message, or "null", goes back to the client.
            try { sendJson(ex, 500, JsonObj.create().put("error", String.valueOf(e.getMessage()))); } catch (IOException ignored) {}
        } finally { ex.close(); }
    }

    private void routeSignal(MicroHttp.Exchange ex) throws IOException {
        String path = decodePath(ex.getPath());
        // Decided before anything else, so the tail of this method knows whether the exchange now
        // belongs to the signalling registry.
        boolean streaming = path.equals("/api/signal/stream");
        // A web app served from another origin calls this LAN address, so the
        // EventSource / fetch requests need CORS.
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type, X-LumiHop-Token");
        ex.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(204, -1); ex.close(); return;
        }
        try {
            if (!authorised(ex)) { sendJson(ex, 401, JsonObj.create().put("error", "unauthorised")); ex.close(); return; }
            switch (path) {
                // A stream hands its exchange to the signalling registry, which
                // pushes frames down it for as long as the listener is there —
                // so the exchange is deliberately left open here.
                case "/api/signal/stream" -> signaling.stream(ex, query(ex));
                case "/api/signal/send" -> signaling.relay(ex, body(ex));
                case "/api/signal/profile" -> signaling.profile(ex, body(ex));
                case "/api/signal/leave" -> signaling.leave(ex, body(ex));
                default -> sendJson(ex, 404, JsonObj.create().put("error", "no such endpoint"));
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught too, so they land in the log instead
            // of escaping into the server's dispatcher.
            node.log().accept("signal: " + e);
            try { sendJson(ex, 500, JsonObj.create().put("error", String.valueOf(e.getMessage()))); }
            catch (IOException ignored) {}
            // On failure the exchange is closed even for a stream, since the registry may never
            // have taken it.
            ex.close();
            return;
        }
        // Only non-streaming exchanges are closed here; a stream stays open for the registry to
        // push frames down.
        if (!streaming) ex.close();
    }

    private static String body(MicroHttp.Exchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean authorised(MicroHttp.Exchange ex) {
        String header = ex.getRequestHeaders().getFirst("X-LumiHop-Token");
        if (token.equals(header)) return true;
        String q = query(ex).get("t");
        // A query-string match also records this remote address and the time in sessions. A header
        // match does not.
        if (token.equals(q)) { sessions.put(ex.getRemoteAddress(), System.currentTimeMillis()); return true; }
        return false;
    }

    /** What an invited browser can see: offers and anything it has sent here. */
    private void state(MicroHttp.Exchange ex) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        List<Map<String, Object>> got = new ArrayList<>();
        synchronized (this) {
            for (Offer o : offers.values()) {
                files.add(JsonObj.create().put("id", o.id()).put("name", o.name())
                    .put("size", o.size()).put("mime", o.mime()).map());
            }
            for (Upload u : uploads) {
                got.add(JsonObj.create().put("name", u.name()).put("size", u.size()).map());
            }
        }
        sendJson(ex, 200, JsonObj.create()
            .put("device", node.identity().name())
            .put("platform", node.identity().platform().label())
            .put("downloadDir", node.settings().downloadDir().toString())
            .put("files", files)
            .put("received", got));
    }

    private void upload(MicroHttp.Exchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendJson(ex, 405, JsonObj.create().put("error", "POST only")); return;
        }
        String name = ex.getRequestHeaders().getFirst("X-LumiHop-Name");
        if (name == null || name.isBlank()) {
            sendJson(ex, 400, JsonObj.create().put("error", "missing file name")); return;
        }
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        Path target = safeTarget(name);
        if (target == null) {
            sendJson(ex, 400, JsonObj.create().put("error", "unsafe file name")); return;
        }
        Files.createDirectories(target.getParent());
        // Land under a scratch name of this upload's own and rename only once
        // the bytes and the digest agree.
        Path partial = target.resolveSibling(target.getFileName() + "." + Crypto.hex(Crypto.randomBytes(4)) + ".lhweb");
        long total = 0;
        byte[] buf = new byte[256 * 1024];
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException("SHA-256 missing from this JVM", e); }
        try (InputStream in = ex.getRequestBody();
             OutputStream out = Files.newOutputStream(partial)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                total += n;
            }
        } catch (IOException e) {
            // A broken transfer leaves no partial file; the rethrown error becomes a 500 in
            // routeApi.
            Files.deleteIfExists(partial);
            throw e;
        }
        // The digest the page computed, if it sent one, checked against what arrived.
        String claimed = ex.getRequestHeaders().getFirst("X-LumiHop-SHA256");
        String actual = Crypto.hex(md.digest());
        // A missing digest header skips the check; hex case is ignored when comparing.
        if (claimed != null && !claimed.equalsIgnoreCase(actual)) {
            Files.deleteIfExists(partial);
            node.log().accept("web: refused a corrupt upload of " + name);
            sendJson(ex, 422, JsonObj.create().put("error", "digest mismatch — try again"));
            return;
        }
        // Never clobber: pick a free name.
        Path saved = unique(target);
        // No replace option is passed, so the move fails if the chosen name was taken in the
        // meantime.
        Files.move(partial, saved);
        synchronized (this) { uploads.add(new Upload(saved.getFileName().toString(), total, saved, System.currentTimeMillis())); }
        node.log().accept("web: received " + saved.getFileName() + " (" + total + " bytes)");
        // Tell whoever is listening, naming the joined browser if the sender is one.
        String from = ex.getRequestHeaders().getFirst("X-LumiHop-From");
        String fromName = "A browser at " + ex.getRemoteAddress();
        // The X-LumiHop-From header is matched against joined browser ids; with no match the
        // remote address names the sender.
        for (BrowserPeer p : browserPeers()) if (p.id().equals(from)) { fromName = p.name(); break; }
        for (Listener l : listeners) {
            // A failing listener is logged and skipped, so the others and the response still go
            // out.
            try { l.onBrowserUpload(fromName, saved.getFileName().toString(), total, saved); }
            catch (RuntimeException e) { node.log().accept("web: a listener failed (" + e + ")"); }
        }
        sendJson(ex, 200, JsonObj.create().put("ok", true).put("name", saved.getFileName().toString()).put("size", total));
    }

    private void download(MicroHttp.Exchange ex, String id) throws IOException {
        Offer off;
        synchronized (this) { off = offers.get(id); }
        if (off == null || !Files.isReadable(off.file())) {
            sendJson(ex, 404, JsonObj.create().put("error", "no such file")); return;
        }
        // Quotes are stripped because the name goes inside a quoted filename parameter.
        String name = off.name().replace("\"", "");
        // The offer's checksum, so the receiver can verify what arrived.
        String digest = offerDigests.get(id);
        if (digest != null) ex.getResponseHeaders().add("X-LumiHop-SHA256", digest);
        ex.getResponseHeaders().add("Content-Type", off.mime());
        ex.getResponseHeaders().add("Content-Disposition",
            "attachment; filename=\"" + name.substring(name.lastIndexOf('/') + 1) + "\"");
        // An empty file is announced with −1, as send() does for an empty body.
        ex.sendResponseHeaders(200, off.size() == 0 ? -1 : off.size());
        byte[] buf = new byte[256 * 1024];
        try (InputStream in = Files.newInputStream(off.file());
             OutputStream out = ex.getResponseBody()) {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        node.log().accept("web: sent " + off.name());
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static String decodePath(String raw) {
        // Fast path when nothing is escaped. A malformed escape also falls back to the raw path.
        if (raw.indexOf('%') < 0) return raw;
        try { return URLDecoder.decode(raw, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return raw; }
    }

    /** Resolve an untrusted file name under the download directory, or null. */
    private Path safeTarget(String name) {
        String clean = name.replace('\\', '/');
        // Backslashes are folded first, so "\x" and "C:\x" are caught as absolute or drive-rooted.
        if (clean.startsWith("/") || clean.matches("^[A-Za-z]:.*")) return null;
        // Any ".." segment is refused outright, before resolution.
        for (String part : clean.split("/")) if (part.equals("..")) return null;
        Path base = node.settings().ensureDownloadDir();
        Path p = base.resolve(clean).normalize();
        // Final containment check after normalising, against the download directory.
        return p.startsWith(base) ? p : null;
    }

    private static Path unique(Path p) {
        if (!Files.exists(p)) return p;
        String fn = p.getFileName().toString();
        int dot = fn.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".bashrc" becomes ".bashrc (2)".
        String stem = dot > 0 ? fn.substring(0, dot) : fn;
        String ext = dot > 0 ? fn.substring(dot) : "";
        for (int i = 2; i < 10_000; i++) {
            Path c = p.resolveSibling(stem + " (" + i + ")" + ext);
            if (!Files.exists(c)) return c;
        }
        return p;
    }

    private static Map<String, String> query(MicroHttp.Exchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty key are dropped. A repeated key keeps its last
            // value.
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(MicroHttp.Exchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // A zero-length body is announced with −1 instead of a zero length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void sendJson(MicroHttp.Exchange ex, int status, JsonObj body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toJson().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] clientPage() throws IOException {
        // Loaded from the classpath so the page can be edited as plain HTML + CSS + JS.
        byte[] page = resource("/client.html");
        if (page == null) throw new IOException("client.html is missing from the classpath");
        return page;
    }

    // ── the sharing app + signalling channel ───────────────────────────────

    /** Serve the bundled browser app from {@code /webapp} on the classpath.
     *  Nothing here knows what is inside it; the folder could be any static site. */
    private void serveApp(MicroHttp.Exchange ex, String rawPath) throws IOException {
        String rel = rawPath.substring("/app".length());
        // "/app" maps to "/index.html" and "/app/share/" to "/share/index.html".
        if (rel.isEmpty()) rel = "/";
        if (rel.endsWith("/")) rel += "index.html";
        String stripped = rel.replace('\\', '/');
        // Rejects any ".." substring, so even a name like "a..b" is refused, and empty segments
        // too.
        if (stripped.contains("..") || stripped.contains("//")) {
            send(ex, 400, "text/plain", "bad path".getBytes(StandardCharsets.UTF_8)); return;
        }
        // The literal file wins; a path without an extension falls back to
        // its directory's index.html.
        byte[] body = resource("/webapp" + stripped);
        // An extensionless last segment falls back to its index: "/share" tries
        // "/webapp/share/index.html".
        if (body == null && !stripped.substring(stripped.lastIndexOf('/') + 1).contains("."))
            body = resource("/webapp" + stripped + "/index.html");
        if (body == null) {
            send(ex, 404, "text/plain", ("The browser app is not bundled in this build.\n"
                + "Build it with ./build-webapp.sh").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // "_next/" filenames embed a content hash — safe to cache
        // forever; everything else (notably index.html, which references the
        // hashed JS) must revalidate or a reloaded join gets a stale page.
        ex.getResponseHeaders().add("Cache-Control",
            stripped.startsWith("/_next/") ? "max-age=31536000, immutable" : "no-store");
        send(ex, 200, contentType(stripped), body);
    }

    /** A connecting device scanned or followed a join link: redirect the browser
     *  where joinUrl points, with its token. Used tokens retire. */
    private void handleJoin(MicroHttp.Exchange ex, String code) throws IOException {
        Invitation inv;
        try { inv = Invitation.decode(code); }
        catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain; charset=utf-8",
                "That does not look like a LumiHop invitation.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long[] state = joinTokens.get(inv.joinToken);
        // Uses-left of −1 means unlimited and passes, 1 passes once, and 0 means spent. Either
        // expiry or a zero count yields the 410 page.
        boolean ok = state != null && state[0] >= System.currentTimeMillis() && (state[1] != 0);
        if (!ok) {
            // A spent or expired invitation gets a page that tells the person
            // to ask for a fresh one.
            send(ex, 410, "text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8>"
                + "<meta name=viewport content=\"width=device-width,initial-scale=1\">\n"
                + "<title>Invitation used</title>\n"
                + "<body style=\"margin:0;display:grid;place-items:center;min-height:100vh;"
                + "background:#0d1017;color:#eceef5;font:16px/1.6 system-ui\">\n"
                + "<div style=\"max-width:26rem;padding:2rem;text-align:center\">\n"
                + "<p style=\"font-size:2.2rem;margin:0\">&#x1F517;</p>\n"
                + "<h1 style=\"font-size:1.3rem;margin:.6rem 0\">This invitation has been used</h1>\n"
                + "<p style=\"color:#9aa1b4;margin:0\">Codes open the door once, then retire — a photo of one\n"
                + "is not a key. Ask the device to show a fresh code and scan that instead.</p>\n"
                + "</div>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only a positive count is decremented, so unlimited stays at −1, and a single-use token
        // goes from 1 to 0 and is refused on its next use.
        if (state[1] > 0) state[1]--;
        // Redirect where joinUrl points: the app when it is bundled, else the plain page.
        ex.getResponseHeaders().add("Location",
            (hasBundledApp() ? "/app/share/" : "/") + "?t=" + token + "&via=invite");
        ex.sendResponseHeaders(302, -1);
        node.log().accept("web: an invitation was accepted");
    }

    private static String contentType(String path) {
        int dot = path.lastIndexOf('.');
        return switch (dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html" -> "text/html; charset=utf-8";
            case "js", "mjs" -> "text/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "ico" -> "image/x-icon";
            case "woff2" -> "font/woff2";
            case "woff" -> "font/woff";
            case "txt" -> "text/plain; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    // ── knocking: asking to join ───────────────────────────────────────────

    /** A browser asks to join, and waits to hear whether anyone lets it in. */
    private void handleKnock(MicroHttp.Exchange ex) throws IOException {
        JsonObj req;
        try { req = JsonObj.parse(body(ex)); } catch (RuntimeException e) {
            sendJson(ex, 400, JsonObj.create().put("error", "bad request")); return;
        }
        String id = req.strOr("id", "");
        String name = clampText(req.strOr("name", "A browser"), 40);
        // Browser ids must be 8 to 64 characters of letters, digits, '_' or '-'.
        if (!id.matches("[A-Za-z0-9_-]{8,64}")) {
            sendJson(ex, 400, JsonObj.create().put("error", "no id")); return;
        }
        if (blockedBrowsers.contains(id)) {
            // Blocked browsers get a fixed "k-blocked" id that is not in the book, so polling it
            // answers 404.
            sendJson(ex, 200, JsonObj.create().put("knock", "k-blocked").put("status", "denied")); return;
        }
        Long cool = knockCooldown.get(id);
        // Within the 30-second cooldown after a resolution, a knock is refused with 429.
        if (cool != null && cool > System.currentTimeMillis()) {
            sendJson(ex, 429, JsonObj.create().put("error", "asked too recently")); return;
        }
        // Coalesce: a second knock from the same browser is the same question.
        String existing = knockByBrowser.get(id);
        // Coalescing applies only while the earlier knock is pending; once resolved, a new knock
        // gets a new id.
        if (existing != null && "pending".equals(knocks.get(existing))) {
            sendJson(ex, 200, JsonObj.create().put("knock", existing).put("status", "pending")); return;
        }
        // "k" plus 8 base64 characters with non-alphanumerics removed, so the id fits in a URL
        // path.
        String kid = "k" + Crypto.b64(Crypto.randomBytes(6)).replaceAll("[^A-Za-z0-9]", "");
        knocks.put(kid, "pending");
        knockByBrowser.put(id, kid);
        // Auto-accept resolves at once, detaches the knock from the browser and starts its
        // cooldown.
        if (autoAcceptKnocks) {
            knocks.put(kid, "allowed");
            knockByBrowser.remove(id);
            knockCooldown.put(id, System.currentTimeMillis() + 30_000L);
        } else {
            KnockListener l = knockListener;
            // With nobody to ask, the knock is denied immediately.
            if (l == null) { knocks.put(kid, "denied"); knockByBrowser.remove(id); }
            else l.onKnock(kid, name, ex.getRemoteAddress());
        }
        // Reports whatever the book says now: allowed, denied or pending.
        sendJson(ex, 200, JsonObj.create().put("knock", kid).put("status", knocks.get(kid)));
    }

    private static String clampText(String s, int max) { return s.length() <= max ? s : s.substring(0, max); }

    /** The address this request arrived on — what the QR code should carry. */
    private String firstHostFor(MicroHttp.Exchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && !host.isBlank()) {
            // "host:port" becomes "host"; a Host without a colon is used whole.
            int c = host.lastIndexOf(':');
            return c > 0 ? host.substring(0, c) : host;
        }
        List<String> addrs = node.localAddresses();
        // Without a Host header, the first local address, or loopback if there is none.
        return addrs.isEmpty() ? "127.0.0.1" : addrs.get(0);
    }

    // ── signalling: joined browsers ────────────────────────────────────────

    private final Signaling signaling;
    private int port;

    /** Whether the browser app is bundled in this build. */
    public static boolean hasBundledApp() {
        // The app counts as bundled exactly when share/index.html is on the classpath.
        try { return resource("/webapp/share/index.html") != null; }
        catch (IOException e) { return false; }
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = WebServer.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /**
     * Signalling is closed first, then the listener, if start() ever ran.
     */
    @Override public void close() { signaling.close(); if (server != null) server.close(); }

    private void signalLog(String line) { node.log().accept(line); }

    // ── offers to joined browsers ──────────────────────────────────────────

    /**
     * Offer files or folders to a browser that has joined, sending it the
     * full list of current offers.
     */
    public boolean sendTo(String browserId, List<Path> sources) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        synchronized (this) {
            for (Path src : sources) {
                Path root = src.toAbsolutePath().normalize();
                if (Files.isDirectory(root)) {
                    try (var walk = Files.walk(root)) {
                        for (Path f : walk.filter(Files::isRegularFile).toList())
                            addOffer(f, root.getFileName() + "/" + root.relativize(f));
                    }
                } else if (Files.isRegularFile(root)) addOffer(root, root.getFileName().toString());
            }
            for (Offer o : offers.values()) {
                files.add(JsonObj.create().put("id", o.id()).put("name", o.name())
                    .put("size", o.size()).put("mime", o.mime()).map());
            }
        }
        JsonObj offer = JsonObj.create()
            .put("kind", "app-offer")
            .put("from", node.identity().name())
            .put("token", token)
            .put("files", files);
        // The result comes straight from the signalling registry's delivery to that peer.
        return signaling.sendToPeer(browserId, "app", offer.map());
    }

    /** A joined browser, by its id and name. */
    public record BrowserPeer(String id, String name) {}

    /** Notified each time a browser sends a file here. */
    public interface Listener { void onBrowserUpload(String fromName, String fileName, long size, Path saved); }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public void addListener(Listener l) { listeners.add(l); }

    public List<BrowserPeer> browserPeers() {
        List<BrowserPeer> out = new ArrayList<>();
        for (String[] p : signaling.browsers()) out.add(new BrowserPeer(p[0], p[1]));
        return out;
    }

    /** Tell joined browsers that something on this device's side changed. */
    public void announceChanged() { signaling.announceAppChanged(); }

    public int signalingPeers() { return signaling.size(); }

    /** Human-readable size for activity lines. */
    public static String humanBytes(long b) {
        // Below 1 KB the exact byte count is shown.
        if (b < 1024) return b + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double v = b / 1024.0; int i = 0;
        // Divides by 1024 until below 1024 or at TB: 1,536 gives "1.5 KB", 153,600 gives "150 KB".
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s" : "%.1f %s", v, u[i]);
    }
}
