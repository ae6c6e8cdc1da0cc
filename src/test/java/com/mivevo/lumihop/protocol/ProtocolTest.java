package com.mivevo.lumihop.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void jsonRoundTripsEscapesNestingAndTypes() {
        String tricky = "quote \" backslash \\ newline \n tab \t bell \u0007 é ☃";
        JsonObj o = JsonObj.create()
                .put("s", tricky)
                .put("n", 42)
                .put("big", 1L << 40)
                .put("d", 1.5)
                .put("b", true)
                .put("nil", null)
                .put("list", List.of(1, "two", Map.of("three", List.of())));
        JsonObj back = JsonObj.parse(o.toJson());
        assertEquals(tricky, back.str("s"));
        assertEquals(42L, back.map().get("n"));
        assertEquals(1L << 40, back.numOr("big", 0));
        assertEquals(1.5, back.map().get("d"));
        assertEquals(true, back.boolOr("b", false));
        assertEquals(null, back.strOr("nil", null));
        assertEquals(List.of(1L, "two", Map.of("three", List.of())), back.map().get("list"));
        assertEquals(o.toJson(), back.toJson());
        assertEquals("A/é", JsonObj.parse("{\"u\":\"\\u0041\\/\\u00e9\"}").str("u"));
    }

    @Test
    void malformedJsonIsAJsonException() {
        for (String bad : List.of("", "{", "{\"a\":}", "{\"a\" 1}", "[1,]", "[1 2]", "\"open",
                "{\"a\":1}x", "tru", "{\"a\":\"\\q\"}", "-", "01.2.3", "{\"a\":\"\\u12\"}")) {
            assertThrows(Json.JsonException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(Json.JsonException.class, () -> JsonObj.parse("[1]"));
        assertThrows(Json.JsonException.class, () -> JsonObj.create().str("missing"));
    }

    @Test
    void framesEndCleanlyAtABoundaryAndFailInsideOne() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Frame.write(out, "one".getBytes());
        Frame.write(out, new byte[0]);
        byte[] wire = out.toByteArray();

        ByteArrayInputStream whole = new ByteArrayInputStream(wire);
        assertArrayEquals("one".getBytes(), Frame.read(whole));
        assertEquals(0, Frame.read(whole).length);
        assertThrows(EOFException.class, () -> Frame.read(whole));

        for (int cut = 1; cut < 7; cut++) {
            ByteArrayInputStream partial = new ByteArrayInputStream(Arrays.copyOf(wire, cut));
            assertThrows(EOFException.class, () -> Frame.read(partial), "cut at " + cut);
        }
        byte[] huge = new byte[4];
        Frame.putInt(huge, 0, -1);
        assertThrows(IOException.class, () -> Frame.read(new ByteArrayInputStream(huge)));
    }

    @Test
    void safeRelativePathRefusesEveryUnsafeForm() {
        for (String bad : List.of("/etc/passwd", "\\windows\\x", "C:\\x", "c:/x", "../x", "a/../../x",
                "a\\..\\x", "..")) {
            ShareItem item = ShareItem.file("x", bad, 1, null, null);
            assertThrows(SecurityException.class, item::safeRelativePath, bad);
        }
        assertEquals("Photos/trip/a.jpg",
                ShareItem.file("a.jpg", "Photos\\trip\\a.jpg", 1, null, null).safeRelativePath());
        assertEquals("a..b/c", ShareItem.file("c", "a..b/c", 1, null, null).safeRelativePath());
    }
}
