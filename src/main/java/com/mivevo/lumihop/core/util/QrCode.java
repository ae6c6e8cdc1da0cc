package com.mivevo.lumihop.core.util;

import io.nayuki.qrcodegen.QrSegment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A QR code in byte mode at error-correction level L, versions 1 to 9 (all that {@link QrDecoder}
 * reads). The symbol itself is built by qrcodegen; the tables below are the level-L block layout
 * the decoder needs, indexed by version (index 0 unused).
 */
public final class QrCode {

    public static final int[] TOTAL_CODEWORDS = {0, 26, 44, 70, 100, 134, 172, 196, 242, 292};
    public static final int[] DATA_CODEWORDS = {0, 19, 34, 55, 80, 108, 136, 156, 194, 232};
    public static final int[] EC_PER_BLOCK = {0, 7, 10, 15, 20, 26, 18, 20, 24, 30};
    public static final int[] BLOCKS = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2};
    public static final int[][] ALIGNMENT = {
        {}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}
    };

    /** Blank modules around the symbol that a reader needs to find it. */
    private static final int QUIET_ZONE = 4;

    private final io.nayuki.qrcodegen.QrCode symbol;

    private QrCode(io.nayuki.qrcodegen.QrCode symbol) { this.symbol = symbol; }

    /** Encode {@code text} as UTF-8 bytes; text longer than version 9 holds (230 bytes) throws. */
    public static QrCode encode(String text) {
        List<QrSegment> segs = List.of(QrSegment.makeBytes(text.getBytes(StandardCharsets.UTF_8)));
        return new QrCode(io.nayuki.qrcodegen.QrCode.encodeSegments(
                segs, io.nayuki.qrcodegen.QrCode.Ecc.LOW, 1, 9, -1, false));
    }

    /** Modules on a side. */
    public int size() { return symbol.size; }

    /** Whether the module at column {@code x}, row {@code y} is dark. */
    public boolean isDark(int x, int y) { return symbol.getModule(x, y); }

    /**
     * The symbol and its quiet zone as lines of text, two module rows a line in half-block
     * characters. Light modules are drawn in the terminal's (light) text colour and dark ones are
     * left as the (dark) background, so a phone camera reads it off a dark terminal.
     */
    public String toTerminal() {
        int size = size();
        StringBuilder sb = new StringBuilder();
        for (int y = -QUIET_ZONE; y < size + QUIET_ZONE; y += 2) {
            if (sb.length() > 0) sb.append('\n');
            for (int x = -QUIET_ZONE; x < size + QUIET_ZONE; x++) {
                boolean top = isLight(x, y);
                boolean bottom = y + 1 < size + QUIET_ZONE && isLight(x, y + 1);
                sb.append(top ? (bottom ? '█' : '▀') : (bottom ? '▄' : ' '));
            }
        }
        return sb.toString();
    }

    private boolean isLight(int x, int y) {
        // getModule answers false (light) outside the symbol, which is the quiet zone.
        return !symbol.getModule(x, y);
    }
}
