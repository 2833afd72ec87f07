/*
 * Makes random tokens that can sit in URLs unescaped. Each call draws fresh bytes from one shared
 * SecureRandom and encodes them without padding.
 */
package valvirel.core.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class NonceGenerator {

    /**
     * 24 random bytes give 32 characters of URL-safe Base64 without padding.
     */
    private static final int NONCE_BYTES = 24;

    /**
     * One generator is shared by every call; SecureRandom can be used from several threads at
     * once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() {
    }

    public static String generateUrlSafeNonce() {
        byte[] bytes = new byte[NONCE_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
