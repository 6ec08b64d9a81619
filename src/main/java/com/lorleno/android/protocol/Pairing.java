/*
 * Derives 32-byte keys with SHA-256 from a six-digit code or from a session token after checking
 * their format, and holds fixed constants for the service type, port and identity.
 */
package com.lorleno.android.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Pairing {
    public static final String SERVICE = "_mobiledesk._tcp.";
    public static final int PORT = 9876;
    public static final byte[] IDENTITY = "MobileDesk/1".getBytes(StandardCharsets.UTF_8);

    private Pairing() {
    }

    /**
     * matches must cover the whole string, so exactly six ASCII digits pass and null fails.
     */
    public static boolean validCode(String code) {
        return code != null && code.matches("[0-9]{6}");
    }

    public static byte[] key(String code) {
        if (!validCode(code)) {
            throw new IllegalArgumentException("请输入 Mac 上显示的六位连接码。");
        }
        return deriveKey(code);
    }

    /**
     * Accepts only a 43-character token made of letters, digits, underscore and hyphen.
     */
    public static byte[] sessionChannelKey(String token) {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid authorized audio channel token.");
        }
        return deriveKey(token);
    }

    /**
     * Hashes the UTF-8 bytes of a fixed prefix followed by the material into 32 bytes; the two
     * accepted formats differ in length, so a code and a token never hash the same input.
     */
    private static byte[] deriveKey(String material) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((new StringBuilder().append("MobileDesk/1/").append(material).toString()).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is required on every Java platform, so this only turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(error);
        }
    }
}
