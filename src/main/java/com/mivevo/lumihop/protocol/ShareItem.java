package com.mivevo.lumihop.protocol;

import java.nio.charset.StandardCharsets;

/**
 * One item of an offer: a file, or an inline text or link. A file carries its path relative to
 * what the user picked ({@code Photos/trip/a.jpg}), its size and SHA-256; an inline item carries
 * its text, and its size is the text's UTF-8 length.
 */
public record ShareItem(Kind kind, String name, String relPath, long size, String sha256, String mime,
                        String text) {

    public enum Kind { FILE, TEXT, URL }

    public static ShareItem file(String name, String relPath, long size, String sha256, String mime) {
        return new ShareItem(Kind.FILE, name, relPath, size, sha256, mime, null);
    }

    public static ShareItem text(String title, String text) {
        return new ShareItem(Kind.TEXT, title, null, utf8Length(text), null, "text/plain", text);
    }

    public static ShareItem url(String url) {
        return new ShareItem(Kind.URL, url, null, utf8Length(url), null, "text/uri-list", url);
    }

    private static long utf8Length(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Text and links travel inside the offer itself, with no data connection. */
    public boolean isInline() {
        return kind != Kind.FILE;
    }

    /**
     * The relative path to save under, with '/' separators. The sender chose it, so an absolute,
     * drive-rooted or {@code ..} path is refused with {@link SecurityException}.
     */
    public String safeRelativePath() {
        String p = relPath == null || relPath.isEmpty() ? name : relPath;
        if (p == null || p.isEmpty()) throw new SecurityException("the item has no name");
        p = p.replace('\\', '/');
        if (p.startsWith("/") || p.matches("^[A-Za-z]:.*")) {
            throw new SecurityException("absolute path refused: " + p);
        }
        for (String part : p.split("/")) {
            if (part.equals("..")) throw new SecurityException("path leaves the download folder: " + p);
        }
        return p;
    }

    public JsonObj toJson() {
        return JsonObj.create()
                .put("kind", kind.name())
                .put("name", name)
                .put("path", relPath)
                .put("size", size)
                .put("sha256", sha256)
                .put("mime", mime)
                .put("text", text);
    }

    public static ShareItem fromJson(JsonObj o) {
        return new ShareItem(Kind.valueOf(o.strOr("kind", Kind.FILE.name())), o.str("name"),
                o.strOr("path", null), o.numOr("size", 0L), o.strOr("sha256", null),
                o.strOr("mime", null), o.strOr("text", null));
    }
}
