package com.mivevo.lumihop.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivevo.lumihop.TestNet;
import com.mivevo.lumihop.core.LumiHopNode;
import com.mivevo.lumihop.core.util.QrCode;
import com.mivevo.lumihop.core.util.QrDecoder;
import com.mivevo.lumihop.core.util.QrDecoderTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that neither block nor exit, through Main itself; the exits in a child JVM. */
class MainTest {

    @TempDir
    Path tmp;

    private String run(String... args) throws Exception {
        List<String> line = new ArrayList<>(List.of("--home", tmp.resolve("home").toString()));
        line.addAll(List.of(args));
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Main.main(line.toArray(String[]::new));
        } finally {
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private int exitCode(String... args) throws Exception {
        List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "--home", tmp.resolve("home").toString()));
        line.addAll(List.of(args));
        return new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }

    @Test
    void statusNameVisibleTrustedAndForget() throws Exception {
        assertTrue(run("--name", "Desk Top", "status").contains("device      Desk Top"));
        assertTrue(run("name", "Laptop", "One").contains("Device renamed to \"Laptop One\""));
        assertTrue(run("status").contains("device      Laptop One"));
        assertTrue(run("visible", "off").contains("Hidden from now on."));
        assertTrue(run("visible").startsWith("Hidden"));
        assertTrue(run("visible", "on").contains("Visible from now on."));

        try (LumiHopNode node = new LumiHopNode(tmp.resolve("home"), null)) {
            node.trustStore().trust(new byte[32], "aaaa-1", "Phone", false);
            node.trustStore().trust(new byte[] {1, 2}, "bbbb-2", "Phone Two", true);
        }
        String trusted = run("trusted");
        assertTrue(trusted.contains("Phone ") && trusted.contains("ask each time"), trusted);
        assertTrue(trusted.contains("Phone Two") && trusted.contains("auto-accept"), trusted);
        assertEquals(1, exitCode("forget", "phone"), "two devices match");
        assertEquals(1, exitCode("forget", "nobody"));
        assertTrue(run("forget", "bbbb").contains("Unpaired Phone Two."));
        assertTrue(run("forget").contains("Forgot 1 device(s)."));
        assertTrue(run("trusted").contains("No trusted devices."));
        assertEquals(2, exitCode("visible", "sideways"));
    }

    @Test
    void qrMatrixAndTerminalRenderingsDecodeBackToTheText() throws Exception {
        String[] matrix = run("qr", "--matrix", "hello", "phone").split("\n");
        int size = Integer.parseInt(matrix[0].trim());
        boolean[][] dark = new boolean[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) dark[y][x] = matrix[y + 1].charAt(x) == '1';
        }
        int side = (size + 8) * 4;
        assertEquals("hello phone", QrDecoder.decode(QrDecoderTest.draw(dark, 4), side, side));

        // The terminal form draws light modules, two rows a line: read the blocks back as pixels.
        List<String> lines = run("qr", "a", "link").lines().filter(l -> !l.isEmpty()).toList();
        int width = lines.get(0).length();
        boolean[][] ink = new boolean[lines.size() * 2][width];
        for (int row = 0; row < lines.size(); row++) {
            for (int x = 0; x < width; x++) {
                char c = lines.get(row).charAt(x);
                ink[2 * row][x] = c == '█' || c == '▀';
                ink[2 * row + 1][x] = c == '█' || c == '▄';
            }
        }
        boolean[][] code = new boolean[QrCode.encode("a link").size()][];
        for (int y = 0; y < code.length; y++) {
            code[y] = new boolean[code.length];
            for (int x = 0; x < code.length; x++) code[y][x] = !ink[y + 4][x + 4];
            assertTrue(ink[y + 4][0] && ink[y + 4][width - 1], "quiet zone");
        }
        assertEquals("a link", QrDecoder.decode(QrDecoderTest.draw(code, 4), (code.length + 8) * 4,
                (code.length + 8) * 4));
        assertEquals(2, exitCode("qr"));
    }

    @Test
    void peersListsTrustedDevicesAndPingReachesHostAndPort() throws Exception {
        TestNet.assumeIsolated();
        try (LumiHopNode alpha = new LumiHopNode(tmp.resolve("alpha"), "Alpha", null)) {
            alpha.setApprover((peer, id, code) -> true);
            alpha.start();
            assertTrue(run("--trust-all", "ping", "127.0.0.1:" + alpha.controlPort())
                    .matches("(?s).*Connected to Alpha.*(pong in .*){3}"));
            String peers = run("peers", "4");
            assertTrue(peers.matches("(?s).*Found 1 device\\(s\\):\\s+Alpha .*127\\.0\\.0\\.1:\\d+  \\[trusted].*"), peers);
        }
        assertTrue(run("peers", "1").contains("No devices found."));
    }
}
