/*
 * Drives a real Discovery with hand-made UDP messages sent from chosen loopback source addresses
 * to port 54545, recording its added and lost events in a queue. It checks that a peer that stops
 * beaconing expires on its own, and that a bye counts only when it comes from the address that
 * sent that peer's beacons.
 */
package com.mivevo.lumihop.core.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivevo.lumihop.TestNet;
import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.core.device.Identity;
import com.mivevo.lumihop.core.device.Peer;
import com.mivevo.lumihop.protocol.JsonObj;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoveryTest {

    @TempDir
    Path tmp;

    private static void sendFrom(String source, JsonObj message) throws Exception {
        // Binding to the given source address fixes the sender address Discovery sees, which the
        // bye check depends on.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(source, 0))) {
            byte[] b = message.toJson().getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 54545));
        }
    }

    /**
     * Port is read back as the peer's controlPort; the key field is 32 bytes, base64-encoded.
     */
    private static JsonObj beacon(String id) {
        return JsonObj.create().put("t", "beacon").put("v", 1).put("id", id).put("name", "Stranger")
                .put("platform", "LINUX").put("port", 40000).put("web", 40001)
                .put("pk", Crypto.b64(new byte[32]));
    }

    @Test
    void aStaleBeaconExpiresAndOnlyTheBeaconingAddressMaySayBye() throws Exception {
        TestNet.assumeIsolated();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        try (Discovery discovery = new Discovery(Identity.loadOrCreate(tmp), () -> 1, () -> 2, null)) {
            discovery.addListener(new Discovery.Listener() {
                @Override public void onPeerAdded(Peer p) { events.add("added " + p.id()); }
                @Override public void onPeerLost(Peer p) { events.add("lost " + p.id()); }
            });
            discovery.start();

            sendFrom("127.0.0.1", beacon("stale"));
            assertEquals("added stale", events.poll(5, TimeUnit.SECONDS));
            assertEquals(40000, discovery.find("stale").controlPort());
            // Nothing more is heard from it: it goes after twelve seconds of silence.
            assertEquals("lost stale", events.poll(20, TimeUnit.SECONDS));
            assertNull(discovery.find("stale"));

            sendFrom("127.0.0.1", beacon("leaving"));
            assertEquals("added leaving", events.poll(5, TimeUnit.SECONDS));
            // A bye from a different address is ignored: no event within a second and the peer is
            // still known.
            sendFrom("127.0.0.2", JsonObj.create().put("t", "bye").put("v", 1).put("id", "leaving"));
            assertNull(events.poll(1, TimeUnit.SECONDS));
            assertNotNull(discovery.find("leaving"));
            // The same bye from the beaconing address removes the peer at once.
            sendFrom("127.0.0.1", JsonObj.create().put("t", "bye").put("v", 1).put("id", "leaving"));
            assertEquals("lost leaving", events.poll(2, TimeUnit.SECONDS));
        }
    }
}
