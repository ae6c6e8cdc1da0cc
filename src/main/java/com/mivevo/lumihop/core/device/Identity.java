/*
 * Loads or creates this device's identity (a UUID, a keypair, a display name and a platform)
 * stored as identity.json under a directory, and writes it back whenever it changes. loadOrCreate
 * reads an existing file if there is one. Otherwise it generates keys, picks a name and saves at
 * once, so later runs reuse the same identity. save writes a sibling temp file, narrows its
 * permissions, then atomically replaces the target. The raw public key is computed once in the
 * constructor and backs publicRaw, publicB64 and fingerprint.
 */
package com.mivevo.lumihop.core.device;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.protocol.JsonObj;
import com.mivevo.lumihop.protocol.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * This device's identity: a stable random {@link UUID}, an Ed25519 keypair and a
 * friendly name, persisted as {@code identity.json} in the given directory.
 */
public final class Identity {

    private final UUID id;
    private final KeyPair keys;
    /**
     * Raw public-key bytes are derived once here, so every later accessor reads the same array.
     */
    private final byte[] publicRaw;
    private final Platform platform;
    /**
     * This is the only field assigned after construction, and only rename assigns it.
     */
    private String name;
    private final Path file;

    private Identity(UUID id, KeyPair keys, String name, Platform platform, Path file) {
        this.id = id;
        this.keys = keys;
        this.publicRaw = Crypto.edPublicRaw(keys.getPublic());
        this.name = name;
        this.platform = platform;
        this.file = file;
    }

    public static Identity loadOrCreate(Path dir) {
        return loadOrCreate(dir, null);
    }

    /**
     * A null or blank preferredName falls back to defaultName. When identity.json already exists,
     * preferredName is not used and the stored name is kept.
     */
    public static Identity loadOrCreate(Path dir, String preferredName) {
        Path file = dir.resolve("identity.json");
        try {
            Files.createDirectories(dir);
            // Reading an existing file never regenerates anything. Only IOException is wrapped
            // below, so parse failures propagate unchanged.
            if (Files.exists(file)) {
                JsonObj o = JsonObj.parse(Files.readString(file, StandardCharsets.UTF_8));
                KeyPair kp = new KeyPair(
                        Crypto.edPublicFromRaw(Crypto.unb64(o.str("pub"))),
                        Crypto.edPrivateFromEncoded(Crypto.unb64(o.str("priv"))));
                return new Identity(UUID.fromString(o.str("id")), kp, o.str("name"),
                        Platform.parse(o.strOr("platform", null)), file);
            }
            KeyPair kp = Crypto.generateIdentity();
            String name = preferredName != null && !preferredName.isBlank()
                    ? preferredName.strip() : defaultName();
            Identity fresh = new Identity(UUID.randomUUID(), kp, name, Platform.detect(), file);
            // Saving before returning means the next run finds the file and keeps the same UUID
            // and keys instead of generating new ones.
            fresh.save();
            return fresh;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot load identity from " + file, e);
        }
    }

    /** The default location for identity and config: {@code ~/.lumihop}. */
    public static Path defaultDir() {
        // Falls back to the current working directory when user.home is unset.
        return Path.of(System.getProperty("user.home", "."), ".lumihop");
    }

    public void save() {
        JsonObj o = JsonObj.create()
                .put("id", id.toString())
                .put("name", name)
                .put("platform", platform.name())
                .put("pub", Crypto.b64(publicRaw))
                .put("priv", Crypto.b64(Crypto.privateEncoded(keys.getPrivate())));
        try {
            // The temp file sits beside the target, on the same file store, which ATOMIC_MOVE
            // requires.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, o.toJson(), StandardCharsets.UTF_8);
            // Narrowing the mode on the temp file means the private key never appears under the
            // final name with wider permissions.
            restrictPermissions(tmp); // before the rename
            // Readers see either the old file or the complete new one, never a partial write. If
            // an earlier step fails, the previous identity.json stays in place.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save identity", e);
        }
    }

    /** Keep the private key unreadable by other local users. POSIX only; best-effort. */
    private static void restrictPermissions(Path p) {
        try {
            // On non-POSIX filesystems the permission change is skipped entirely.
            if (p.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(p, Set.of(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE));
            }
        } catch (IOException ignored) {
            // A filesystem that can't express POSIX modes keeps its defaults.
        }
    }

    private static String defaultName() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            // fall through
        }
        // Some hosts report "localhost", which is never a name anyone chose.
        if (host != null && host.equalsIgnoreCase("localhost")) host = null;
        if (host == null || host.isBlank()) {
            String user = System.getProperty("user.name", "");
            host = user.isBlank() ? "LumiHop Device" : user + "'s device";
        }
        // Trim noisy mDNS suffixes.
        if (host.endsWith(".local")) host = host.substring(0, host.length() - ".local".length());
        host = host.replace('-', ' ').trim();
        if (host.isEmpty()) host = "LumiHop Device";
        // Caps the name at 40 characters, the same limit rename applies.
        return host.length() > 40 ? host.substring(0, 40) : host;
    }

    public UUID id() { return id; }
    public String idString() { return id.toString(); }
    public String name() { return name; }
    public Platform platform() { return platform; }
    public PublicKey publicKey() { return keys.getPublic(); }
    public PrivateKey privateKey() { return keys.getPrivate(); }
    /**
     * Returns a copy so callers cannot alter the cached key bytes.
     */
    public byte[] publicRaw() { return publicRaw.clone(); }
    public String publicB64() { return Crypto.b64(publicRaw); }

    /** Rename this device and persist the change. */
    public void rename(String newName) {
        String n = newName == null ? "" : newName.strip();
        // Whitespace-only input is rejected too, because strip reduces it to empty.
        if (n.isEmpty()) throw new IllegalArgumentException("device name cannot be empty");
        this.name = n.length() > 40 ? n.substring(0, 40) : n;
        save();
    }

    /** A short, human-comparable fingerprint of the public key. */
    public String fingerprint() {
        String hex = Crypto.hex(Crypto.sha256(publicRaw));
        // Keeps the first 12 hex characters, which is 48 bits of the SHA-256 digest. Locale.ROOT
        // keeps the upper-casing independent of the default locale.
        return hex.substring(0, 12).toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return name + " (" + platform.label() + ", " + fingerprint() + ")";
    }
}
