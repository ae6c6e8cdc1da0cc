/*
 * Holds user settings in memory, filling them from a JSON file when constructed and writing all of
 * them back on save. Defaults apply when the file is absent or unreadable. save replaces the file
 * through a temporary sibling file. Most setters save at once, but the port setters change memory
 * only.
 */
package com.mivevo.lumihop.core.store;

import com.mivevo.lumihop.protocol.JsonObj;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** User-tunable settings stored as one JSON file. */
public final class Settings {

    private final Path file;
    private Path downloadDir;
    private boolean askBeforeReceiving = true;
    private boolean visible = true;
    private int controlPort = 54546;
    private int webPort = 54547;

    public Settings(Path file) {
        this.file = file;
        // Set before load, so a missing or blank "downloadDir" in the file still leaves a usable
        // path.
        this.downloadDir = defaultDownloadDir();
        load();
    }

    public static Path defaultDownloadDir() {
        Path home = Path.of(System.getProperty("user.home", "."));
        Path dl = home.resolve("Downloads");
        // Uses the home directory itself when it has no Downloads folder; if user.home is unset,
        // the path resolves against ".".
        return Files.isDirectory(dl) ? dl.resolve("LumiHop") : home.resolve("LumiHop");
    }

    private void load() {
        if (!Files.exists(file)) return;
        // Any read or parse failure is ignored; fields assigned before the failure keep their
        // loaded values, and the rest keep their defaults.
        try {
            JsonObj o = JsonObj.parse(Files.readString(file, StandardCharsets.UTF_8));
            String d = o.strOr("downloadDir", null);
            if (d != null && !d.isBlank()) downloadDir = Path.of(d);
            askBeforeReceiving = o.boolOr("askBeforeReceiving", true);
            visible = o.boolOr("visible", true);
            // Ports are read as long values and cast to int.
            controlPort = (int) o.numOr("controlPort", 54546L);
            webPort = (int) o.numOr("webPort", 54547L);
        } catch (IOException | RuntimeException ignored) { /* keep defaults */ }
    }

    public void save() {
        JsonObj o = JsonObj.create()
                .put("downloadDir", downloadDir.toString())
                .put("askBeforeReceiving", askBeforeReceiving)
                .put("visible", visible)
                .put("controlPort", controlPort)
                .put("webPort", webPort);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a temporary file and then moving it over the target leaves the previous
            // settings file intact if the write fails.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, o.toJson(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save settings", e);
        }
    }

    /**
     * Creates the download dir if needed and returns it, absolute and normalised, so paths
     * resolved under it can be checked with startsWith.
     */
    public Path ensureDownloadDir() {
        try {
            Files.createDirectories(downloadDir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create download directory " + downloadDir, e);
        }
        // A relative download path is resolved against the current working directory here.
        return downloadDir.toAbsolutePath().normalize();
    }

    public Path downloadDir() { return downloadDir; }
    public void setDownloadDir(Path p) { downloadDir = p; save(); }
    public boolean askBeforeReceiving() { return askBeforeReceiving; }
    public void setAskBeforeReceiving(boolean v) { askBeforeReceiving = v; save(); }
    public boolean visible() { return visible; }
    public void setVisible(boolean v) { visible = v; save(); }
    public int controlPort() { return controlPort; }
    /**
     * Unlike the other setters, the port setters do not call save, so the new value is written
     * only by a later save.
     */
    public void setControlPort(int p) { controlPort = p; }
    public int webPort() { return webPort; }
    public void setWebPort(int p) { webPort = p; }
}
