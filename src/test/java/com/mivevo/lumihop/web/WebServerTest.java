package com.mivevo.lumihop.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivevo.lumihop.TestNet;
import com.mivevo.lumihop.core.LumiHopNode;
import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.util.QrCode;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The browser bridge as Main starts it: a real node, requests over loopback. */
@Timeout(60)
class WebServerTest {

    /**
     * JUnit supplies a new directory for each test, holding the node's home, its download
     * directory and the shared tree.
     */
    @TempDir
    Path tmp;

    private LumiHopNode node;
    private WebServer web;
    /**
     * The loopback origin, including the port that `web.start` returned; `get`, `post` and
     * `stream` prefix every path with it.
     */
    private String base;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        TestNet.assumeIsolated();
        node = new LumiHopNode(tmp.resolve("home"), "Desk", null);
        // The download directory is set before the node starts, so uploads land under
        // tmp/downloads, where the tests read them back.
        node.settings().setDownloadDir(tmp.resolve("downloads"));
        node.start();
        web = new WebServer(node);
        // A nested tree under Photos shows how an offered folder is flattened: the state lists its
        // file as Photos/trip/a.jpg, right after notes.txt.
        Files.createDirectories(tmp.resolve("share/Photos/trip"));
        Files.writeString(tmp.resolve("share/notes.txt"), "some notes");
        Files.writeString(tmp.resolve("share/Photos/trip/a.jpg"), "not really a jpeg");
        web.offer(List.of(tmp.resolve("share/notes.txt"), tmp.resolve("share/Photos")));
        // `web.start` is handed the configured web port and returns the port actually bound, which
        // is what `base` uses.
        base = "http://127.0.0.1:" + web.start(node.settings().webPort());
    }

    @AfterEach
    void stop() {
        // Both checks let teardown run even when setup failed before assigning these fields.
        if (web != null) web.close();
        if (node != null) node.close();
    }

    private HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Extra arguments are header name/value pairs, as `HttpRequest.Builder.headers` expects.
     */
    private HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // The guard skips `headers` entirely when the call passes no pairs.
        if (headers.length > 0) b.headers(headers);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the query string that admits a request to the token-protected endpoints.
     */
    private String t() { return "?t=" + web.token(); }

    /**
     * The name header is URL-encoded, so "hello phone.txt" is sent as "hello+phone.txt"; the saved
     * file keeps the space, which shows the server decodes it.
     */
    private static String name(String n) { return URLEncoder.encode(n, StandardCharsets.UTF_8); }

    // ---- the jobs -----------------------------------------------------------------------

    @Test
    void invitedBrowserSeesDownloadsAndUploads() throws Exception {
        HttpResponse<String> page = get("/" + t());
        assertEquals(200, page.statusCode());
        // The page served with a valid token must link to both the upload and the download
        // endpoints.
        assertTrue(page.body().contains("/api/upload") && page.body().contains("/api/download/"));

        JsonObj state = JsonObj.parse(get("/api/state" + t()).body());
        assertEquals("Desk", state.str("device"));
        List<String> names = new ArrayList<>();
        // Ids are assigned in offer order, giving f1 to the loose file and f2 to the file inside
        // the folder.
        for (JsonObj f : state.objs("files")) names.add(f.str("id") + "=" + f.str("name"));
        assertEquals(List.of("f1=notes.txt", "f2=Photos/trip/a.jpg"), names);

        HttpResponse<String> download = get("/api/download/f2" + t());
        assertEquals("not really a jpeg", download.body());
        // Downloads carry the hex SHA-256 of the body in a header, so the receiver can check it.
        assertEquals(Crypto.hex(Crypto.sha256("not really a jpeg".getBytes())),
                download.headers().firstValue("X-LumiHop-SHA256").orElse(""));

        List<String> told = new CopyOnWriteArrayList<>();
        // The listener records file name and size; 14 is the UTF-8 byte length of "from the
        // phone".
        web.addListener((from, file, size, saved) -> told.add(file + " " + size));
        String body = "from the phone";
        // The client sends the body's hash along with it; a mismatching hash is refused in
        // `uploadsAreCheckedNamedSafelyAndNeverClobber`.
        HttpResponse<String> up = post("/api/upload" + t(), body, "X-LumiHop-Name", name("hello phone.txt"),
                "X-LumiHop-SHA256", Crypto.hex(Crypto.sha256(body.getBytes())));
        assertEquals(200, up.statusCode(), up.body());
        assertEquals(body, Files.readString(tmp.resolve("downloads/hello phone.txt")));
        assertEquals(List.of("hello phone.txt 14"), told);
        assertEquals("hello phone.txt", JsonObj.parse(get("/api/state" + t()).body())
                .objs("received").get(0).str("name"));
        assertEquals(1, web.uploads().size());
    }

    @Test
    void helloAnswersStrangersOnlyWhileVisible() throws Exception {
        // /api/hello needs no token, but it answers only while the node is visible and returns 404
        // once it is hidden.
        HttpResponse<String> hello = get("/api/hello");
        assertEquals(200, hello.statusCode());
        assertEquals("Desk", JsonObj.parse(hello.body()).str("name"));
        node.setVisible(false);
        assertEquals(404, get("/api/hello").statusCode());
    }

    @Test
    void invitationsAdmitForTheirLifeAndSingleUseOnesOnce() throws Exception {
        // The same path is followed twice and redirects both times, so this invitation is not used
        // up on first use.
        Invitation lasting = web.newInvitation(false);
        String path = URI.create(lasting.httpUrl("127.0.0.1")).getPath();
        for (int i = 0; i < 2; i++) {
            HttpResponse<String> join = get(path);
            assertEquals(302, join.statusCode());
            // Without the bundled app, the browser goes where joinUrl points: the plain page.
            assertEquals("/?t=" + web.token() + "&via=invite", join.headers().firstValue("Location").orElse(""));
            assertEquals(URI.create(web.joinUrl("127.0.0.1")).getPath(), "/");
        }

        // An invitation issued through /api/invite works once and returns 410 on the second use.
        String once = JsonObj.parse(get("/api/invite" + t()).body()).str("url");
        assertTrue(once.startsWith("http://127.0.0.1:"), once);
        assertEquals(302, get(URI.create(once).getPath()).statusCode());
        assertEquals(410, get(URI.create(once).getPath()).statusCode());

        // An invitation built locally was never issued by this server, so its token is unknown and
        // is refused with 410 like a spent one; an undecodable code gets 400 instead.
        Invitation unknown = new Invitation(List.of("127.0.0.1"), 1, 2, "not-issued", "Desk", "id", Long.MAX_VALUE);
        assertEquals(410, get(URI.create(unknown.httpUrl("127.0.0.1")).getPath()).statusCode());
        assertEquals(400, get("/j/garbage").statusCode());
        assertEquals(401, get("/api/invite").statusCode());
    }

    @Test
    void knocksAreLetInOnceDeniedWithNobodyToAskAndCooledDown() throws Exception {
        String knock = "{\"id\":\"browser-0001\",\"name\":\"Phone\"}";
        // With auto-accept off and no knock listener set, a knock is denied at once.
        JsonObj denied = JsonObj.parse(post("/api/knock", knock).body());
        assertEquals("denied", denied.str("status"));

        web.setAutoAcceptKnocks(true);
        JsonObj allowed = JsonObj.parse(post("/api/knock", "{\"id\":\"browser-0002\"}").body());
        assertEquals("allowed", allowed.str("status"));
        // An allowed knock is polled by its knock id; the first poll hands over the token and the
        // next reports "spent".
        String poll = "/api/knock/" + allowed.str("knock");
        assertEquals(web.token(), JsonObj.parse(get(poll).body()).str("t"));
        assertEquals("spent", JsonObj.parse(get(poll).body()).str("status"));
        // A repeat knock from the same browser id straight after is rate-limited with 429.
        assertEquals(429, post("/api/knock", "{\"id\":\"browser-0002\"}").statusCode());

        web.setAutoAcceptKnocks(false);
        List<String> asked = new CopyOnWriteArrayList<>();
        // With a listener set and auto-accept off, the knock stays pending and the listener gets
        // the knock id and the browser's name.
        web.setKnockListener((id, who, address) -> asked.add(id + " " + who));
        JsonObj pending = JsonObj.parse(post("/api/knock", "{\"id\":\"browser-0003\",\"name\":\"Tab\"}").body());
        assertEquals("pending", pending.str("status"));
        assertEquals(List.of(pending.str("knock") + " Tab"), asked);
        // After this resolution, polling reports denied and a new knock from the same id is
        // answered with the knock id "k-blocked".
        web.resolveKnock(pending.str("knock"), false, true);
        assertEquals("denied", JsonObj.parse(get("/api/knock/" + pending.str("knock")).body()).str("status"));
        assertEquals("k-blocked", JsonObj.parse(post("/api/knock", "{\"id\":\"browser-0003\"}").body()).str("knock"));
        // An id as short as "short" is rejected with 400, while the twelve-character ids above are
        // accepted.
        assertEquals(400, post("/api/knock", "{\"id\":\"short\"}").statusCode());
    }

    @Test
    void joinedBrowsersAreIntroducedRelayedAndToldWhoLeft() throws Exception {
        // The first event is a welcome that names the newcomer as self and lists the app as a
        // peer.
        BufferedReader ann = stream("annAAAA1", "Ann");
        assertTrue(next(ann).matches("welcome \\{\"self\":\\{\"id\":\"annAAAA1\".*\"peers\":\\[\\{\"id\":\"app\".*"));
        // Files are on offer, so the newcomer is handed them.
        assertTrue(next(ann).matches("signal \\{\"from\":\"app\",\"payload\":\\{\"kind\":\"app-offer\".*notes\\.txt.*"));

        BufferedReader bob = stream("bobBBBB2", "Bob");
        assertTrue(next(bob).contains("\"id\":\"annAAAA1\""));
        // Skips Bob's app-offer event, so that the next read on Bob's stream is a later event.
        next(bob);
        assertTrue(next(ann).startsWith("peer-joined {\"id\":\"bobBBBB2\""));
        assertEquals(List.of("annAAAA1=Ann", "bobBBBB2=Bob"), web.browserPeers().stream()
                .map(p -> p.id() + "=" + p.name()).sorted().toList());

        // Another address can neither speak as Bob, restyle him, nor make him leave.
        assertEquals(404, fromElsewhere("POST /api/signal/send" + t(),
                "{\"from\":\"bobBBBB2\",\"to\":\"annAAAA1\",\"payload\":{\"sdp\":\"forged\"}}"));
        assertEquals(404, fromElsewhere("POST /api/signal/profile" + t(), "{\"id\":\"bobBBBB2\",\"name\":\"Eve\"}"));
        fromElsewhere("POST /api/signal/leave" + t(), "{\"id\":\"bobBBBB2\"}");
        assertEquals(200, post("/api/signal/send" + t(),
                "{\"from\":\"bobBBBB2\",\"to\":\"annAAAA1\",\"payload\":{\"sdp\":\"x\"}}").statusCode());
        assertEquals("signal {\"from\":\"bobBBBB2\",\"payload\":{\"sdp\":\"x\"}}", next(ann));

        post("/api/signal/profile" + t(), "{\"id\":\"bobBBBB2\",\"name\":\"Robert\"}");
        assertTrue(next(ann).startsWith("peer-updated {\"id\":\"bobBBBB2\",\"profile\":{\"name\":\"Robert\""));
        assertTrue(next(bob).startsWith("peer-updated"));

        // `announceChanged` pushes a peer-updated event about the app to every open stream; Bob's
        // copy is skipped.
        web.announceChanged();
        assertTrue(next(ann).startsWith("peer-updated {\"id\":\"app\""));
        next(bob);
        // `sendTo` returns true for a connected browser and delivers an app-offer; after Bob
        // leaves it returns false.
        assertTrue(web.sendTo("bobBBBB2", List.of()));
        assertTrue(next(bob).contains("app-offer"));

        post("/api/signal/leave" + t(), "{\"id\":\"bobBBBB2\"}");
        assertEquals("peer-left {\"id\":\"bobBBBB2\"}", next(ann));
        assertFalse(web.sendTo("bobBBBB2", List.of()));

        BufferedReader cat = stream("catCCCC3", "Cat");
        next(cat);
        next(ann);
        // Closing the reader ends the client side without any leave request.
        cat.close(); // the stream drops without a word: the next writes to it fail
        // The server notices the dead stream only when a write fails, so announcements repeat
        // until Ann sees peer-left.
        for (String event = ""; !event.startsWith("peer-left"); event = next(ann)) web.announceChanged();
        assertEquals(List.of("annAAAA1"), web.browserPeers().stream().map(WebServer.BrowserPeer::id).toList());
        try (Socket eve = elsewhere("GET /api/signal/stream" + t() + "&id=annAAAA1&name=Eve", "")) {
            String welcome = next(new BufferedReader(new InputStreamReader(eve.getInputStream(), StandardCharsets.UTF_8)));
            assertFalse(welcome.contains("\"self\":{\"id\":\"annAAAA1\""), welcome);
        }
        assertEquals(401, get("/api/signal/stream").statusCode());
    }

    // ---- the rules they rest on ---------------------------------------------------------

    @Test
    void uploadsAreCheckedNamedSafelyAndNeverClobber() throws Exception {
        // A body whose hash does not match is refused with 422, and the download directory stays
        // empty.
        HttpResponse<String> corrupt = post("/api/upload" + t(), "bytes", "X-LumiHop-Name", "a.txt",
                "X-LumiHop-SHA256", "00");
        assertEquals(422, corrupt.statusCode());
        try (var left = Files.list(node.settings().ensureDownloadDir())) {
            assertEquals(0, left.count(), "a refused upload leaves nothing behind");
        }
        // Names that climb out, are absolute, or carry a drive prefix are refused with 400; a
        // missing name header is refused with 400 too.
        for (String unsafe : List.of("../evil.txt", "/etc/evil", "C:\\evil", "a/../../evil")) {
            assertEquals(400, post("/api/upload" + t(), "x", "X-LumiHop-Name", name(unsafe)).statusCode(), unsafe);
        }
        assertEquals(400, post("/api/upload" + t(), "x").statusCode());
        assertEquals(401, post("/api/upload", "x", "X-LumiHop-Name", "a.txt").statusCode());

        assertEquals("a.txt", JsonObj.parse(post("/api/upload" + t(), "1", "X-LumiHop-Name", "a.txt").body()).str("name"));
        // A second upload under the same name is saved with " (2)" before the extension, and the
        // first file keeps its content.
        assertEquals("a (2).txt", JsonObj.parse(post("/api/upload" + t(), "2", "X-LumiHop-Name", "a.txt").body()).str("name"));
        assertEquals("1", Files.readString(tmp.resolve("downloads/a.txt")));
        assertEquals(401, get("/api/state").statusCode());
        // An unknown file id and paths that are not served all answer 404.
        assertEquals(404, get("/api/download/f9" + t()).statusCode());
        assertEquals(404, get("/app/share/").statusCode());
        assertEquals(404, get("/icon.png").statusCode());
    }

    @Test
    void invitationCodesDecodeBackFitTheQrAndRefuseGarbage() {
        // The longest name Identity allows, in three-byte characters, on a host with a dozen addresses.
        String name = "台所の窓のそばにある家族みんなで使う古いノートパソコンです居間の棚の上にあります";
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < 12; i++) addresses.add("192.168.100." + (200 + i));
        Invitation inv = new Invitation(addresses, 54546, 54547,
                Crypto.b64(Crypto.randomBytes(9)), name, "8d35bbfe-f489-4d17-9c3c-f29bf639e899", 1797505467974L);
        String url = inv.webUrl();
        // The link must still fit in a QR code, so its size is checked here.
        QrCode.encode(url); // throws if the link outgrows version 9
        // The code is the last path segment of the web URL, and decoding it must rebuild the same
        // invitation.
        Invitation back = Invitation.decode(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(url, back.webUrl());
        assertEquals(inv.joinToken, back.joinToken);
        assertEquals(1797505467974L, back.expiresAt);
        assertTrue(back.httpUrl("10.77.0.1").startsWith("http://10.77.0.1:54547/j/"));
        // Empty, malformed or truncated codes must each throw IllegalArgumentException rather than
        // decode to something.
        for (String garbage : List.of("", "garbage", "!!", Crypto.b64(new byte[40]), url.substring(url.length() - 20))) {
            assertThrows(IllegalArgumentException.class, () -> Invitation.decode(garbage), garbage);
        }
    }

    // ---- event streams ------------------------------------------------------------------

    private BufferedReader stream(String id, String name) throws Exception {
        // The body is taken as an InputStream, so events can be read one at a time while the
        // stream stays open.
        HttpResponse<java.io.InputStream> r = http.send(HttpRequest.newBuilder(
                URI.create(base + "/api/signal/stream" + t() + "&id=" + id + "&name=" + name)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, r.statusCode());
        return new BufferedReader(new InputStreamReader(r.body(), StandardCharsets.UTF_8));
    }

    /** A raw request from 127.0.0.2: to the server, another device. */
    private Socket elsewhere(String requestLine, String body) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), URI.create(base).getPort(), InetAddress.getByName("127.0.0.2"), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A minimal HTTP/1.1 request: the Host header that the protocol requires, and a
        // Content-Length that frames the body.
        s.getOutputStream().write((requestLine + " HTTP/1.1\r\nHost: x\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().write(bytes);
        return s;
    }

    /** The status code of a raw request from 127.0.0.2. */
    private int fromElsewhere(String requestLine, String body) throws Exception {
        try (Socket s = elsewhere(requestLine, body)) {
            // The status code is the second token of the status line, so "HTTP/1.1 404 Not Found"
            // gives 404.
            return Integer.parseInt(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split(" ")[1]);
        }
    }

    /** The next event as "name data". */
    private static String next(BufferedReader in) throws Exception {
        // Keeps the last event and data lines seen; a blank line ends the event only once an event
        // name has been seen, so stray blank lines are skipped.
        String event = null;
        String data = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("event: ")) event = line.substring(7);
            else if (line.startsWith("data: ")) data = line.substring(6);
            else if (line.isEmpty() && event != null) return event + " " + data;
        }
        // The stream closing before a complete event is reported as an EOFException.
        throw new java.io.EOFException("the stream ended");
    }
}
