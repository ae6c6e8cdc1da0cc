package com.mivevo.lumihop.protocol;

import java.nio.charset.StandardCharsets;

/** Protocol constants both ends share. */
public final class Proto {

    private Proto() {}

    /** The fixed salt both ends give HKDF when deriving session and data keys. */
    public static final byte[] HKDF_SALT = "lumihop-v1-hkdf-salt".getBytes(StandardCharsets.UTF_8);
}
