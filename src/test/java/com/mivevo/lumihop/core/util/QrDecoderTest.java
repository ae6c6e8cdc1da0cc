/*
 * Checks QrDecoder against codes made by QrCode and drawn into synthetic grayscale frames. modules
 * reads a QrCode into a grid, which a test may rotate, mirror or damage, then draw renders it at a
 * given scale for QrDecoder.decode; frames holding no code must decode to null.
 */
package com.mivevo.lumihop.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class QrDecoderTest {

    /** A frame with the modules drawn {@code scale} pixels each, inside a four-module quiet zone. */
    public static byte[] draw(boolean[][] dark, int scale) {
        // For example, a 21-module grid at scale 3 gives a side of (21 + 8) × 3 = 87 pixels.
        int side = (dark.length + 8) * scale;
        byte[] gray = new byte[side * side];
        // Light background of 230, with dark modules drawn as 20.
        Arrays.fill(gray, (byte) 230);
        for (int y = 0; y < dark.length; y++) {
            for (int x = 0; x < dark.length; x++) {
                if (!dark[y][x]) continue;
                for (int py = 0; py < scale; py++) {
                    for (int px = 0; px < scale; px++) {
                        // Row-major index: pixel row (y + 4) × scale + py, times side, plus the
                        // column; the + 4 skips the quiet zone.
                        gray[((y + 4) * scale + py) * side + (x + 4) * scale + px] = 20;
                    }
                }
            }
        }
        return gray;
    }

    static boolean[][] modules(QrCode qr) {
        boolean[][] m = new boolean[qr.size()][qr.size()];
        for (int y = 0; y < qr.size(); y++) {
            // isDark takes x then y, while the grid is stored as m[y][x].
            for (int x = 0; x < qr.size(); x++) m[y][x] = qr.isDark(x, y);
        }
        return m;
    }

    private static String decode(boolean[][] m, int scale) {
        int side = (m.length + 8) * scale;
        return QrDecoder.decode(draw(m, scale), side, side);
    }

    @Test
    void readsBackShortAndLongTextsAtAnyScale() {
        // 17 bytes fit version 1; 230 need version 9, and versions 7 to 9 carry version words.
        for (int length : new int[] {4, 17, 60, 100, 140, 160, 190, 230}) {
            // The first case is a short text with a non-ASCII letter; the rest are the repeated
            // ASCII phrase cut to the given length.
            String text = length == 4 ? "héllo" : "hello world 0123456789 ".repeat(12).substring(0, length);
            QrCode qr = QrCode.encode(text);
            for (int scale : new int[] {2, 3, 5}) {
                assertEquals(text, decode(modules(qr), scale), "length " + length + " scale " + scale);
            }
        }
    }

    @Test
    void readsACodeTurnedAQuarterTurnOrMirrored() {
        for (String text : new String[] {"turn me", "http://10.77.0.1:54547/j/" + "A".repeat(120)}) {
            boolean[][] m = modules(QrCode.encode(text));
            int n = m.length;
            boolean[][] turned = new boolean[n][n];
            boolean[][] mirrored = new boolean[n][n];
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // turned puts module (x, y) at row x, column n − 1 − y, a quarter turn;
                    // mirrored flips each row left to right.
                    turned[x][n - 1 - y] = m[y][x];
                    mirrored[y][n - 1 - x] = m[y][x];
                }
            }
            assertEquals(text, decode(turned, 4), "turned");
            assertEquals(text, decode(mirrored, 4), "mirrored");
        }
    }

    @Test
    void correctsDamagedModules() {
        boolean[][] m = modules(QrCode.encode("a few damaged modules"));
        // Flips three modules, at rows 12 to 14 and columns 9, 11 and 13, which error correction
        // must undo.
        for (int i = 0; i < 3; i++) m[12 + i][9 + 2 * i] ^= true;
        assertEquals("a few damaged modules", decode(m, 4));
    }

    @Test
    void framesWithoutACodeGiveNull() {
        // A uniform light frame, noise from a fixed seed and an all-dark 31 by 31 frame each give
        // null.
        byte[] blank = new byte[100 * 100];
        Arrays.fill(blank, (byte) 200);
        assertNull(QrDecoder.decode(blank, 100, 100));
        byte[] noise = new byte[100 * 100];
        new java.util.Random(7).nextBytes(noise);
        assertNull(QrDecoder.decode(noise, 100, 100));
        assertNull(QrDecoder.decode(new byte[31 * 31], 31, 31));
    }
}
