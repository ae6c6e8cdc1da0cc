package com.mivevo.lumihop.protocol;

import java.util.Locale;

/** The kind of device; {@link #name()} goes on the wire. */
public enum Platform {
    WINDOWS("Windows"),
    MACOS("macOS"),
    LINUX("Linux"),
    UNKNOWN("Unknown");

    private final String label;

    Platform(String label) { this.label = label; }

    /** For display. */
    public String label() { return label; }

    /** The platform named on the wire; {@link #UNKNOWN} for null or a name this build lacks. */
    public static Platform parse(String name) {
        if (name == null) return UNKNOWN;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    /** This machine's platform, from {@code os.name}. */
    public static Platform detect() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) return WINDOWS;
        if (os.startsWith("mac")) return MACOS;
        if (os.contains("linux")) return LINUX;
        return UNKNOWN;
    }
}
