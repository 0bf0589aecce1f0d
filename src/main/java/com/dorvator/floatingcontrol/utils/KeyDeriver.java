package com.dorvator.floatingcontrol.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Derives key bytes from a seed. The same seed always gives the same key, so a file encrypted with
 * it can be decrypted again. It is not a password-based key derivation and adds no protection.
 */
public final class KeyDeriver {

    /**
     * SHA-256 of the seed, cut to keySizeInBytes (at most 32).
     */
    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) throws NoSuchAlgorithmException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), keySizeInBytes);
    }
}
