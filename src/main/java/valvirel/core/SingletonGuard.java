package valvirel.core;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reports misuse of a singleton that may be set only once. The report goes to the given self-test
 * category, so it halts the JVM only when that category is enabled; otherwise the caller carries
 * on.
 */
public final class SingletonGuard {

    private SingletonGuard() {
    }

    /**
     * Returns normally when the category is disabled, so the caller must still handle the repeated
     * set itself.
     */
    public static void onAttemptToSetAgain(BuiltInSelfTest category, String message) {
        category.failIfEnabled(message);
    }

    public static void onNeverInitialized(BuiltInSelfTest category, String singletonName) {
        category.failIfEnabled(singletonName + " is used before it was set");
    }
}
