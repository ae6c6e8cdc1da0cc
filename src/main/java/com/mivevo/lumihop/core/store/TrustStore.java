/*
 * Keeps the trusted peer devices, indexed by the Base64 form of each public key, so a device name
 * never selects an entry. The whole map is loaded from a JSON array when the store is constructed.
 * Every trust, forget or forgetAll call rewrites the full file through a temporary file. Each
 * entry carries an auto-accept flag, which autoAccepts reads.
 */
package com.mivevo.lumihop.core.store;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.protocol.Json;
import com.mivevo.lumihop.protocol.JsonObj;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Known devices, keyed by public key, never by name. */
public final class TrustStore {

    /**
     * trustedAt holds milliseconds since the epoch, taken when trust was granted.
     */
    public record Entry(String publicKeyB64, String deviceId, String name,
                        long trustedAt, boolean autoAccept) {}

    private final Path file;
    /**
     * A concurrent map, so lookups and changes from different threads need no extra locking.
     */
    private final Map<String, Entry> byKey = new ConcurrentHashMap<>();

    public TrustStore(Path file) {
        this.file = file;
        load();
    }

    public boolean isTrusted(byte[] publicKey) {
        // A null key returns false instead of throwing.
        return publicKey != null && byKey.containsKey(Crypto.b64(publicKey));
    }

    public Entry get(byte[] publicKey) {
        return publicKey == null ? null : byKey.get(Crypto.b64(publicKey));
    }

    public boolean autoAccepts(byte[] publicKey) {
        Entry e = get(publicKey);
        return e != null && e.autoAccept();
    }

    public void trust(byte[] publicKey, String deviceId, String name, boolean autoAccept) {
        String k = Crypto.b64(publicKey);
        // Trusting a key that is already stored replaces its entry, including the timestamp and
        // the auto-accept flag.
        byKey.put(k, new Entry(k, deviceId, name, System.currentTimeMillis(), autoAccept));
        save();
    }

    public void forget(byte[] publicKey) {
        byKey.remove(Crypto.b64(publicKey));
        save();
    }

    public void forgetAll() {
        byKey.clear();
        save();
    }

    public List<Entry> all() {
        // Returns a copy, so callers can iterate it while the store changes.
        return new ArrayList<>(byKey.values());
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try {
            if (!Files.exists(file)) return;
            Object parsed = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            // A file whose top level is not an array leaves the store empty; elements that are not
            // objects are skipped one at a time.
            if (!(parsed instanceof List<?> list)) return;
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                JsonObj e = JsonObj.wrap((Map<String, Object>) m);
                String k = e.str("pub");
                byKey.put(k, new Entry(k, e.strOr("id", ""), e.strOr("name", "device"),
                        e.numOr("at", 0L), e.boolOr("auto", false)));
            }
        } catch (IOException | RuntimeException ignored) {
            // Any failure discards every entry, including those read before the error, so a
            // damaged file gives an empty store rather than a partial one.
            byKey.clear();
        }
    }

    private void save() {
        List<Object> out = new ArrayList<>();
        for (Entry e : byKey.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pub", e.publicKeyB64());
            m.put("id", e.deviceId());
            m.put("name", e.name());
            m.put("at", e.trustedAt());
            m.put("auto", e.autoAccept());
            out.add(m);
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(out), StandardCharsets.UTF_8);
            // Moving the finished temporary file over the old one leaves the old file intact if
            // writing fails.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save trust store", e);
        }
    }
}
