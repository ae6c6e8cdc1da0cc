/*
 * Runs a two-sided handshake over a socket, then exchanges encrypted JSON messages with the peer.
 * initiate and accept each create a fresh ephemeral key pair and swap hello frames. Each side
 * checks the peer's signature over both ephemeral keys, using the long-term key the peer sent,
 * then derives a shared secret and one key per direction before building the Session. After that,
 * send and receive seal and open frames with their direction key and a running counter that also
 * sets the nonce, so frames must arrive in exactly the order they were sent.
 */
package com.mivevo.lumihop.core.net;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.protocol.Frame;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.Platform;
import com.mivevo.lumihop.protocol.Proto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

/**
 * An authenticated, encrypted connection to one peer.
 *
 * <pre>
 * Handshake (plaintext JSON frames):
 *   INITIATOR                           RESPONDER
 *   -- hello {id,name,pk,eph}  ------->
 *   <-- hello_ack {…,eph,sig} --------
 *     sig = sign(sender, "lumihop-v1|"+initEph+"|"+respEph)
 *   -- hello_sig {sig}  ------------->
 *   (initiator verifies sig, responder verifies sig)
 *
 * Then every message is encrypted:
 *   frame payload = nonce(12) ‖ seal(direction key, counter, json)
 * Direction keys come from HKDF over the ephemeral shared secret.
 * </pre>
 */
public final class Session implements AutoCloseable {

    /** Thrown when the handshake fails. */
    public static class HandshakeException extends IOException {
        private static final long serialVersionUID = 1L;

        public HandshakeException(String m) { super(m); }
    }

    /**
     * Applies only during the handshake; both handshake paths reset the socket timeout to zero
     * before returning.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 10_000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final boolean initiator;

    private final String peerId;
    private final String peerName;
    private final Platform peerPlatform;
    /**
     * Long-term public key from the peer's "pk" field; the verified signature ties it to this
     * session's ephemeral keys.
     */
    private final byte[] peerPublicRaw;
    private final String pairingCode;
    private final byte[] sharedSecret;
    /**
     * The initiator sends with the "c2r" key and receives with "r2c", and the responder does the
     * reverse, so one side's send key equals the other side's receive key.
     */
    private final byte[] sendKey, recvKey;
    /**
     * Both counters start at zero and advance by one for each frame sealed or opened; each frame's
     * nonce is derived from them.
     */
    private long sendCounter, recvCounter;

    private Session(Socket socket, InputStream in, OutputStream out, boolean initiator,
                    String peerId, String peerName, Platform peerPlatform, byte[] peerPublicRaw,
                    String pairingCode, byte[] sharedSecret, byte[] sendKey, byte[] recvKey) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.initiator = initiator;
        this.peerId = peerId;
        this.peerName = peerName;
        this.peerPlatform = peerPlatform;
        this.peerPublicRaw = peerPublicRaw;
        this.pairingCode = pairingCode;
        this.sharedSecret = sharedSecret;
        this.sendKey = sendKey;
        this.recvKey = recvKey;
    }

    // ---------------------------------------------------------------- handshake

    /** Handshake acting as the connecting side. */
    public static Session initiate(Socket socket, Identity me) throws IOException {
        // With this timeout, a silent peer makes a read fail instead of blocking the handshake
        // forever.
        socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());

        KeyPair eph = Crypto.generateEphemeral();
        byte[] myEph = Crypto.xPublicRaw(eph.getPublic());

        // The initiator's hello carries no signature, because the initiator can sign only after it
        // has seen the responder's ephemeral key.
        Frame.write(out, hello("hello", me, myEph, null));
        JsonObj ack = readPlain(in);
        expect(ack, "hello_ack");

        byte[] peerEph = Crypto.unb64(ack.str("eph"));
        byte[] peerPub = Crypto.unb64(ack.str("pk"));
        // Initiator key first, responder key second; accept uses the same order, so both sides
        // sign and verify identical bytes.
        String transcript = transcript(myEph, peerEph);
        // The signature is checked against the "pk" from the same ack, which proves only that the
        // peer holds that key's private half; whether that key is known is a separate check.
        if (!Crypto.verify(Crypto.edPublicFromRaw(peerPub),
                transcript.getBytes(StandardCharsets.UTF_8), Crypto.unb64(ack.str("sig")))) {
            throw new HandshakeException("peer signature did not verify — possible interception");
        }

        byte[] mySig = Crypto.sign(me.privateKey(), transcript.getBytes(StandardCharsets.UTF_8));
        Frame.write(out, JsonObj.create().put("t", "hello_sig").put("sig", Crypto.b64(mySig)).toJson()
                .getBytes(StandardCharsets.UTF_8));

        // The secret comes from the ephemeral keys alone; the long-term keys are used only for
        // signing.
        byte[] secret = Crypto.agree(eph.getPrivate(), Crypto.xPublicFromRaw(peerEph));
        // Ephemeral keys are passed in initiator-then-responder order and long-term keys in
        // own-then-peer order.
        String code = Crypto.pairingCode(myEph, peerEph, me.publicRaw(), peerPub);
        // Zero turns the read timeout off, so later receive calls wait indefinitely for the next
        // frame.
        socket.setSoTimeout(0);
        return new Session(socket, in, out, true,
                ack.str("id"), ack.strOr("name", "Unknown device"), Platform.parse(ack.strOr("platform", null)),
                peerPub, code, secret,
                Crypto.hkdf(secret, Proto.HKDF_SALT, "c2r", 32),
                Crypto.hkdf(secret, Proto.HKDF_SALT, "r2c", 32));
    }

    /** Handshake acting as the accepting side. */
    public static Session accept(Socket socket, Identity me) throws IOException {
        socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        // The overload below lets a caller that has already read and inspected the first frame
        // continue the handshake.
        return accept(socket, me, in, out, readPlain(in));
    }

    /** Handshake acting as the accepting side, starting from an already-read hello frame. */
    public static Session accept(Socket socket, Identity me, InputStream in, OutputStream out, JsonObj hello)
            throws IOException {
        // Set again because the caller of this overload may not have set the timeout.
        socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        expect(hello, "hello");
        byte[] peerEph = Crypto.unb64(hello.str("eph"));
        byte[] peerPub = Crypto.unb64(hello.str("pk"));

        KeyPair eph = Crypto.generateEphemeral();
        byte[] myEph = Crypto.xPublicRaw(eph.getPublic());
        // Arguments are swapped relative to the local names so that the initiator's key still
        // comes first.
        String transcript = transcript(peerEph, myEph);
        byte[] mySig = Crypto.sign(me.privateKey(), transcript.getBytes(StandardCharsets.UTF_8));
        // The ack can carry our signature at once, because both ephemeral keys are already known
        // here.
        Frame.write(out, hello("hello_ack", me, myEph, mySig));

        JsonObj sigFrame = readPlain(in);
        expect(sigFrame, "hello_sig");
        // Any failure throws, so a Session is built only after both signatures have been checked.
        if (!Crypto.verify(Crypto.edPublicFromRaw(peerPub),
                transcript.getBytes(StandardCharsets.UTF_8), Crypto.unb64(sigFrame.str("sig")))) {
            throw new HandshakeException("peer signature did not verify — possible interception");
        }

        byte[] secret = Crypto.agree(eph.getPrivate(), Crypto.xPublicFromRaw(peerEph));
        String code = Crypto.pairingCode(peerEph, myEph, me.publicRaw(), peerPub);
        socket.setSoTimeout(0);
        return new Session(socket, in, out, false,
                hello.str("id"), hello.strOr("name", "Unknown device"), Platform.parse(hello.strOr("platform", null)),
                peerPub, code, secret,
                Crypto.hkdf(secret, Proto.HKDF_SALT, "r2c", 32),
                Crypto.hkdf(secret, Proto.HKDF_SALT, "c2r", 32));
    }

    private static byte[] hello(String type, Identity me, byte[] eph, byte[] sig) {
        JsonObj o = JsonObj.create()
                .put("t", type).put("v", 1)
                .put("id", me.idString()).put("name", me.name())
                .put("platform", me.platform().name())
                .put("pk", me.publicB64())
                .put("eph", Crypto.b64(eph));
        // A null sig yields a plain hello; only the ack passes a signature.
        if (sig != null) o.put("sig", Crypto.b64(sig));
        return o.toJson().getBytes(StandardCharsets.UTF_8);
    }

    private static String transcript(byte[] a, byte[] b) {
        return "lumihop-v1|" + Crypto.b64(a) + "|" + Crypto.b64(b);
    }

    /**
     * Parse errors become HandshakeException, while an IOException from Frame.read passes through
     * unchanged.
     */
    private static JsonObj readPlain(InputStream in) throws IOException {
        try {
            return JsonObj.parse(new String(Frame.read(in), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new HandshakeException("malformed handshake frame: " + e.getMessage());
        }
    }

    private static void expect(JsonObj o, String type) throws IOException {
        // A missing "t" field is read as an empty string, so the error message shows ''.
        String t = o.strOr("t", "");
        if (!type.equals(t)) {
            throw new HandshakeException("expected '" + type + "' but received '" + t + "'");
        }
    }

    // ---------------------------------------------------------- encrypted frames

    public synchronized void send(JsonObj obj) throws IOException {
        byte[] pt = obj.toJson().getBytes(StandardCharsets.UTF_8);
        // The nonce and the seal both use the counter before it is incremented, so frame n uses
        // nonce n; receive relies on this to detect skipped or repeated frames.
        byte[] nonce = Crypto.nonce(sendCounter);
        byte[] ct = Crypto.seal(sendKey, sendCounter, pt);
        sendCounter++;
        byte[] frame = new byte[nonce.length + ct.length];
        System.arraycopy(nonce, 0, frame, 0, nonce.length);
        System.arraycopy(ct, 0, frame, nonce.length, ct.length);
        // On the wire, the 12-byte nonce is followed by the ciphertext; receive splits the frame
        // at offset 12.
        Frame.write(out, frame);
    }

    public JsonObj receive() throws IOException {
        byte[] frame = Frame.read(in);
        // 12-byte nonce plus a 16-byte authentication tag at minimum
        if (frame.length < 28) throw new IOException("encrypted frame too short");
        byte[] nonce = Arrays.copyOfRange(frame, 0, 12);
        // The received nonce must equal the one derived from recvCounter. For example, after
        // frames 0 and 1 are accepted, recvCounter is 2, so a replayed frame 1 or a skipped-ahead
        // frame 3 is rejected.
        if (!Arrays.equals(nonce, Crypto.nonce(recvCounter))) {
            throw new IOException("unexpected frame counter — replay or reordering detected");
        }
        byte[] ct = Arrays.copyOfRange(frame, 12, frame.length);
        try {
            byte[] pt = Crypto.open(recvKey, recvCounter, ct);
            // The counter advances only after authentication succeeds, so a frame that fails
            // leaves it unchanged.
            recvCounter++;
            return JsonObj.parse(new String(pt, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("frame failed authentication: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new IOException("malformed message: " + e.getMessage());
        }
    }

    public void sendError(String code, String message) {
        // Any send failure is swallowed, so callers can report an error even on a connection that
        // may already be broken.
        try { send(JsonObj.create().put("t", "error").put("code", code).put("message", message)); }
        catch (IOException ignored) { /* connection is going away */ }
    }

    /** Key for a data channel; both sides derive the same one from the shared secret. */
    public byte[] dataKey(String fileId) {
        // Both sides hold the same secret and salt, so the same fileId gives the same key on each
        // side, and different ids give different keys.
        return Crypto.hkdf(sharedSecret, Proto.HKDF_SALT, "data|" + fileId, 32);
    }

    // --------------------------------------------------------------- accessors

    public String peerId() { return peerId; }
    public String peerName() { return peerName; }
    public Platform peerPlatform() { return peerPlatform; }
    /**
     * Returns a copy, so callers cannot change the stored key.
     */
    public byte[] peerPublicRaw() { return peerPublicRaw.clone(); }
    public String pairingCode() { return pairingCode; }
    public boolean isInitiator() { return initiator; }
    public Socket socket() { return socket; }

    @Override public void close() {
        // Closing the socket also closes its streams, which makes a blocked receive fail with an
        // exception.
        try { socket.close(); } catch (IOException ignored) {}
    }
}
