/*
 * Builds an encrypted Session pair over loopback, accepting Bob's side by hand so his outgoing
 * bytes can be captured once the handshake is done. Captured frames are then replayed or altered
 * before being written to Alice's socket, to show that receive rejects both a repeated frame and
 * one whose tag has a flipped bit.
 */
package com.mivevo.lumihop.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.protocol.Frame;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {

    @TempDir
    Path tmp;

    @Test
    void aTamperedOrReplayedFrameIsRefused() throws Exception {
        Identity alice = Identity.loadOrCreate(tmp.resolve("alice"), "Alice");
        Identity bob = Identity.loadOrCreate(tmp.resolve("bob"), "Bob");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // initiate runs on another thread because it blocks in the handshake until the
            // accepting side below answers.
            CompletableFuture<Session> initiated = CompletableFuture.supplyAsync(() -> {
                try {
                    return Session.initiate(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()), alice);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            Socket accepted = server.accept();
            OutputStream wire = accepted.getOutputStream();
            // Bob's frames pass straight through during the handshake, then are held for the test.
            ByteArrayOutputStream held = new ByteArrayOutputStream();
            // A one-element array lets the anonymous stream read a flag the test flips later.
            boolean[] holding = {false};
            OutputStream out = new OutputStream() {
                // Single bytes go through the array method so the holding check sits in one place.
                @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    if (holding[0]) held.write(b, off, len); else wire.write(b, off, len);
                }
            };
            BufferedInputStream in = new BufferedInputStream(accepted.getInputStream());
            // Alice's first frame is read and parsed here because Session.accept takes the parsed
            // hello together with the buffered input.
            JsonObj hello = JsonObj.parse(new String(Frame.read(in), StandardCharsets.UTF_8));
            try (Session bobSide = Session.accept(accepted, bob, in, out, hello);
                 Session aliceSide = initiated.get()) {
                // Equal pairing codes show both sides reached the same handshake result.
                assertEquals(aliceSide.pairingCode(), bobSide.pairingCode());
                // From here Bob's frames go into held instead of onto the socket.
                holding[0] = true;

                bobSide.send(JsonObj.create().put("t", "first"));
                // The encrypted frame is complete in held as soon as send returns.
                byte[] first = held.toByteArray();
                held.reset();
                wire.write(first);
                assertEquals("first", aliceSide.receive().str("t"));

                wire.write(first); // the same frame again
                // Feeding the identical bytes again must fail with a message mentioning replay.
                IOException replay = assertThrows(IOException.class, aliceSide::receive);
                assertTrue(replay.getMessage().contains("replay"), replay.getMessage());

                bobSide.send(JsonObj.create().put("t", "second"));
                byte[] second = held.toByteArray();
                second[second.length - 1] ^= 1; // flip a bit of the authentication tag
                wire.write(second);
                IOException tampered = assertThrows(IOException.class, aliceSide::receive);
                // The altered frame fails with a message mentioning authentication.
                assertTrue(tampered.getMessage().contains("authentication"), tampered.getMessage());
            }
        }
    }
}
