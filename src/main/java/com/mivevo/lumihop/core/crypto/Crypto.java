package com.mivevo.lumihop.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptographic primitives LumiHop uses, in one place.
 *
 * <ul>
 *   <li><b>Identity</b>: Ed25519 (RFC 8032) — long-term keys, signatures.
 *   <li><b>Key agreement</b>: X25519 (RFC 7748) — ephemeral key pairs.
 *   <li><b>KDF</b>: HKDF-SHA256 (RFC 5869).
 *   <li><b>AEAD</b>: ChaCha20-Poly1305 (RFC 8439).
 * </ul>
 *
 * <p>This class holds no mutable state and does no I/O.
 */
public final class Crypto {

    private Crypto() {}

    private static final SecureRandom RNG = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder B64D = Base64.getUrlDecoder();

    // ---- byte / encoding helpers ---------------------------------------------------------

    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** Unpadded URL-safe base64. */
    public static String b64(byte[] b) {
        return B64.encodeToString(b);
    }

    public static byte[] unb64(String s) {
        return B64D.decode(s);
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** A digest that can be fed incrementally. */
    public static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    // ---- Ed25519 identity ----------------------------------------------------------------

    public static KeyPair generateIdentity() {
        return keyPairGenerator("Ed25519").generateKeyPair();
    }

    /**
     * JCA names to try for an algorithm, in order. X25519 may be registered as "X25519" or under
     * the "XDH" family name; other algorithms use their own name only.
     */
    private static String[] aliases(String algorithm) {
        return algorithm.equals("X25519") ? new String[] {"X25519", "XDH"} : new String[] {algorithm};
    }

    private static KeyPairGenerator keyPairGenerator(String algorithm) {
        GeneralSecurityException last = null;
        for (String name : aliases(algorithm)) {
            try {
                return KeyPairGenerator.getInstance(name);
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw new IllegalStateException(algorithm + " is not available from any security provider", last);
    }

    private static KeyFactory keyFactory(String algorithm) {
        GeneralSecurityException last = null;
        for (String name : aliases(algorithm)) {
            try {
                return KeyFactory.getInstance(name);
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw new IllegalStateException(algorithm + " is not available from any security provider", last);
    }

    public static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("signing failed", e);
        }
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;  // malformed key or signature is just a failed verification
        }
    }

    /** X.509 SubjectPublicKeyInfo prefix for Ed25519 (12 bytes): SEQ{ SEQ{OID 1.3.101.112}, BIT STRING }. */
    private static final byte[] ED25519_SPKI_PREFIX =
            {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /** X.509 SubjectPublicKeyInfo prefix for X25519 (OID 1.3.101.110). */
    private static final byte[] X25519_SPKI_PREFIX =
            {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00};

    /**
     * The raw 32-byte key carried in a JCA public key, obtained by stripping the fixed X.509 SPKI
     * header.
     */
    private static byte[] rawFromSpki(PublicKey key, byte[] prefix, String alg) {
        byte[] enc = key.getEncoded();
        if (enc == null) {
            throw new IllegalArgumentException(alg + " key does not expose an X.509 encoding");
        }
        if (enc.length != prefix.length + 32 || !Arrays.equals(enc, 0, prefix.length, prefix, 0, prefix.length)) {
            throw new IllegalArgumentException("unexpected " + alg + " key encoding (" + enc.length + " bytes)");
        }
        return Arrays.copyOfRange(enc, prefix.length, enc.length);
    }

    /** Wrap a 32-byte raw key in the fixed {@code prefix} and rebuild the JCA public key. */
    private static PublicKey publicFromSpki(byte[] raw, byte[] prefix, String alg) {
        if (raw.length != 32) {
            throw new IllegalArgumentException(alg + " public key must be 32 bytes");
        }
        byte[] spki = new byte[prefix.length + 32];
        System.arraycopy(prefix, 0, spki, 0, prefix.length);
        System.arraycopy(raw, 0, spki, prefix.length, 32);
        try {
            return keyFactory(alg).generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("bad " + alg + " public key", e);
        }
    }

    /** The raw 32-byte Ed25519 public key. */
    public static byte[] edPublicRaw(PublicKey key) {
        return rawFromSpki(key, ED25519_SPKI_PREFIX, "Ed25519");
    }

    public static PublicKey edPublicFromRaw(byte[] raw) {
        return publicFromSpki(raw, ED25519_SPKI_PREFIX, "Ed25519");
    }

    /** The private key's default encoding (PKCS#8 DER for Ed25519). */
    public static byte[] privateEncoded(PrivateKey key) {
        return key.getEncoded();
    }

    public static PrivateKey edPrivateFromEncoded(byte[] der) {
        try {
            return keyFactory("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("bad Ed25519 private key", e);
        }
    }

    // ---- X25519 key agreement ------------------------------------------------------------

    public static KeyPair generateEphemeral() {
        return keyPairGenerator("X25519").generateKeyPair();
    }

    public static byte[] xPublicRaw(PublicKey key) {
        return rawFromSpki(key, X25519_SPKI_PREFIX, "X25519");
    }

    public static PublicKey xPublicFromRaw(byte[] raw) {
        return publicFromSpki(raw, X25519_SPKI_PREFIX, "X25519");
    }

    public static byte[] agree(PrivateKey ours, PublicKey theirs) {
        try {
            KeyAgreement ka = keyAgreement();
            ka.init(ours);
            ka.doPhase(theirs, true);
            return ka.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 agreement failed", e);
        }
    }

    /** Tries every name the JCA might expose X25519 under ("X25519" or "XDH"). */
    private static KeyAgreement keyAgreement() {
        GeneralSecurityException last = null;
        for (String name : aliases("X25519")) {
            try {
                return KeyAgreement.getInstance(name);
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw new IllegalStateException("X25519 key agreement is unavailable", last);
    }

    // ---- HKDF-SHA256 (RFC 5869) ----------------------------------------------------------

    /** Extract-then-expand. */
    public static byte[] hkdf(byte[] ikm, byte[] salt, String info, int length) {
        byte[] prk = hmac(salt, ikm);
        byte[] infoBytes = info.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        int produced = 0;
        int counter = 1;
        while (produced < length) {
            byte[] in = new byte[block.length + infoBytes.length + 1];
            System.arraycopy(block, 0, in, 0, block.length);
            System.arraycopy(infoBytes, 0, in, block.length, infoBytes.length);
            in[in.length - 1] = (byte) counter;
            block = hmac(prk, in);
            int n = Math.min(block.length, length - produced);
            System.arraycopy(block, 0, out, produced, n);
            produced += n;
            counter++;
        }
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // RFC 5869 §2.2: an absent/empty salt means HashLen (32) zero bytes
            // (SecretKeySpec would also reject an empty key).
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    // ---- ChaCha20-Poly1305 ---------------------------------------------------------------

    /** 12-byte AEAD nonce: four zero bytes followed by the sequence number, big-endian. */
    public static byte[] nonce(long sequence) {
        byte[] n = new byte[12];
        for (int i = 0; i < 8; i++) {
            n[4 + i] = (byte) (sequence >>> (8 * (7 - i)));
        }
        return n;
    }

    public static byte[] seal(byte[] key, long sequence, byte[] plaintext) {
        return aead(Cipher.ENCRYPT_MODE, key, sequence, plaintext);
    }

    public static byte[] open(byte[] key, long sequence, byte[] ciphertextAndTag)
            throws GeneralSecurityException {
        try {
            return aead(Cipher.DECRYPT_MODE, key, sequence, ciphertextAndTag);
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof GeneralSecurityException gse) throw gse;
            throw e;
        }
    }

    private static byte[] aead(int mode, byte[] key, long sequence, byte[] input) {
        try {
            Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
            c.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce(sequence)));
            return c.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ChaCha20-Poly1305 failure", e);
        }
    }

    // ---- allocation-free bulk AEAD -------------------------------------------------------

    /** A cipher instance reused for many bulk seals/opens (not thread-safe). */
    public static Cipher bulkCipher() {
        try {
            return Cipher.getInstance("ChaCha20-Poly1305");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ChaCha20-Poly1305 unavailable", e);
        }
    }

    /**
     * Seal {@code in[inOffset..inOffset+inLen)} into {@code out} at {@code outOffset}, initialising
     * {@code c} in place. Returns bytes written (length + 16-byte tag).
     */
    public static int sealInto(Cipher c, byte[] key, long sequence, byte[] in, int inOffset, int inLen,
                               byte[] out, int outOffset) {
        try {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce(sequence)));
            return c.doFinal(in, inOffset, inLen, out, outOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ChaCha20-Poly1305 seal failed", e);
        }
    }

    /** Open {@code in[inOffset..+inLen)} (ciphertext+tag) into {@code out} at {@code outOffset}; throws on auth failure. */
    public static int openInto(Cipher c, byte[] key, long sequence, byte[] in, int inOffset, int inLen,
                               byte[] out, int outOffset) throws GeneralSecurityException {
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce(sequence)));
        return c.doFinal(in, inOffset, inLen, out, outOffset);
    }

    /** Write the 12-byte AEAD nonce for {@code sequence} into {@code out[offset..offset+12)}. */
    public static void nonceInto(long sequence, byte[] out, int offset) {
        out[offset] = 0; out[offset + 1] = 0; out[offset + 2] = 0; out[offset + 3] = 0;
        for (int i = 0; i < 8; i++) {
            out[offset + 4 + i] = (byte) (sequence >>> (8 * (7 - i)));
        }
    }

    // ---- pairing / SAS -------------------------------------------------------------------

    /**
     * The 6-digit code both devices display during pairing. Derived from both identities and both
     * ephemeral public keys, the latter in a canonical order so both sides compute the same code.
     */
    public static String pairingCode(byte[] idLow, byte[] idHigh, byte[] ephA, byte[] ephB) {
        byte[] x = ephA, y = ephB;
        if (Arrays.compareUnsigned(ephA, ephB) > 0) {
            x = ephB;
            y = ephA;
        }
        String transcript = "lumihop-sas|" + b64(idLow) + "|" + b64(idHigh) + "|" + b64(x) + "|" + b64(y);
        byte[] h = sha256(transcript.getBytes(StandardCharsets.UTF_8));
        long n = ((h[0] & 0xFFL) << 24) | ((h[1] & 0xFFL) << 16)
                | ((h[2] & 0xFFL) << 8) | (h[3] & 0xFFL);
        long code = n % 1_000_000L;
        return String.format("%06d", code);
    }
}
