package com.mivevo.lumihop;

import java.net.NetworkInterface;
import java.net.SocketException;

import org.junit.jupiter.api.Assumptions;

/** Guards the tests that start discovery, which beacons on every interface it finds. */
public final class TestNet {

    private TestNet() {}

    /** Skips the test unless this network holds nothing but loopback, as inside {@code unshare -n}. */
    public static void assumeIsolated() {
        boolean onlyLoopback;
        try {
            onlyLoopback = NetworkInterface.networkInterfaces().allMatch(ni -> {
                try {
                    return ni.isLoopback() || !ni.isUp();
                } catch (SocketException e) {
                    return false;
                }
            });
        } catch (SocketException e) {
            onlyLoopback = false;
        }
        Assumptions.assumeTrue(onlyLoopback,
                "starts discovery: run it in a network of its own, as .ci/run does with unshare -n");
    }
}
