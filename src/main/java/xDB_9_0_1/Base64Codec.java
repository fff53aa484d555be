package xDB_9_0_1;

import java.util.Base64;

/**
 * Base64 encoding (the standard alphabet with padding) of byte arrays, as stored for password
 * hashes.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
