package com.mivevo.lumihop.web;

import com.mivevo.lumihop.core.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An invitation to this device's browser bridge: where to reach it, the join token that lets a
 * browser in, and when that token expires. It travels as one URL-safe code inside the link
 * {@code http://address:webPort/j/<code>}, packed in binary so the QR code stays small.
 */
public final class Invitation {

    /** The first byte of every code, so other text is not taken for one. */
    private static final int FORMAT = 1;

    /**
     * The most bytes a code packs: a version-9 QR code holds 230 bytes, and the longest link
     * around the code, {@code http://255.255.255.255:65535/j/}, leaves 199 base64 characters.
     * Those carry 149 bytes.
     */
    private static final int MAX_CODE_BYTES = 149;

    private final List<String> addresses;
    private final int controlPort;
    private final int webPort;
    public final String joinToken;
    private final String deviceName;
    private final String deviceId;
    public final long expiresAt;

    public Invitation(List<String> addresses, int controlPort, int webPort, String joinToken,
                      String deviceName, String deviceId, long expiresAt) {
        this.addresses = List.copyOf(addresses);
        this.controlPort = controlPort;
        this.webPort = webPort;
        this.joinToken = joinToken;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.expiresAt = expiresAt;
    }

    /** The link to type or scan, on one of this device's addresses. */
    public String httpUrl(String address) {
        return "http://" + address + ":" + webPort + "/j/" + code();
    }

    /** The link on the first address. */
    public String webUrl() {
        return httpUrl(addresses.isEmpty() ? "127.0.0.1" : addresses.get(0));
    }

    /**
     * The compact code: IPv4 addresses as 4 bytes each, ports as 2, the rest length-prefixed.
     * Addresses past the first, then the end of the name, are left out until the link fits the
     * QR code.
     */
    private String code() {
        int count = addresses.size(), nameLength = deviceName.length();
        byte[] packed;
        while ((packed = pack(addresses.subList(0, count), deviceName.substring(0, nameLength))).length
                > MAX_CODE_BYTES) {
            if (count > 1) count--;
            else nameLength--;
        }
        return Crypto.b64(packed);
    }

    private byte[] pack(List<String> addrs, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            out.writeByte(addrs.size());
            for (String a : addrs) out.write(InetAddress.getByName(a).getAddress());
            out.writeShort(controlPort);
            out.writeShort(webPort);
            out.writeUTF(joinToken);
            out.writeUTF(name);
            out.writeUTF(deviceId);
            out.writeLong(expiresAt);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The invitation a code carries; anything that isn't one throws IllegalArgumentException. */
    public static Invitation decode(String code) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Crypto.unb64(code)));
            if (in.readUnsignedByte() != FORMAT) throw new IllegalArgumentException("not an invitation");
            int count = in.readUnsignedByte();
            List<String> addresses = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                byte[] raw = new byte[4];
                in.readFully(raw);
                addresses.add(InetAddress.getByAddress(raw).getHostAddress());
            }
            Invitation inv = new Invitation(addresses, in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUTF(), in.readUTF(), in.readUTF(), in.readLong());
            if (in.available() > 0) throw new IllegalArgumentException("trailing bytes after the invitation");
            return inv;
        } catch (IOException e) {
            throw new IllegalArgumentException("not an invitation", e);
        }
    }
}
