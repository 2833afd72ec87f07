package valvirel.core.events.cef;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StringUtils;

public abstract class CefRedactionPii {

    public static final CefRedactionPii NO_REDACTION = new CefRedactionPii() {

        @Override
        public String valueWithoutPii(String extensionKey, String value) {
            return value;
        }
    };

    /**
     * Enabling redaction switches tainting on for cookie, servlet and database sources as a side
     * effect on the shared tainting service.
     */
    public static CefRedactionPii create(boolean shouldRedactPii, TaintingService taintingService) {
        if (shouldRedactPii == false) {
            return NO_REDACTION;
        }

        TaintSwitch taintSwitch = taintingService;
        taintSwitch.setTaintingEnabled(EnumSet.of(TaintSource.HTTP_COOKIE, TaintSource.HTTP_SERVLET, TaintSource.DATABASE));

        // Only keys marked canContainPersonalInfo in Extensions are masked. Every other key passes
        // through unchanged.
        return new CefRedactionPiiEnabled(Extensions.PII_REDACTION_EXTENSION_KEYS, taintingService);
    }

    CefRedactionPii() {}

    public abstract String valueWithoutPii(String extensionKey, String value);

    /**
     * Initialized when CEF PII redaction is enabled.
     *
     */
    static class CefRedactionPiiEnabled extends CefRedactionPii {

        private static char MASK = '#';
        private final Set<String> extensionsWithPii;
        private final TaintInformationService taintInformationService;

        private CefRedactionPiiEnabled(Set<String> extensions, TaintInformationService taintInformationService) {
            this.extensionsWithPii = extensions;
            this.taintInformationService = taintInformationService;
        }

        /**
         * This method will remove the taint information, and it will attempt to remove all digits and emails from the value.
         */
        @Override
        public String valueWithoutPii(String extensionKey, String value) {
            // Keys outside the set are returned untouched, so neither taint masking nor digit
            // masking applies to them.
            if (extensionsWithPii.contains(extensionKey) == false) {
                return value;
            }

            // Taint masking runs first, so digit and email masking works on its result.
            String valueWithoutTaint = TaintDataUtils.maskSensitiveInformation(value, taintInformationService);

            return maskDigitsAndEmails(valueWithoutTaint);
        }

        /**
         * Method masks all digits and emails (stretch of characters which has a '@' in it) with {@code #}.
         */
        static String maskDigitsAndEmails(String value) {
            if (StringUtils.isNullOrEmpty(value)) {
                return value;
            }

            final int length = value.length();

            // We scan the string to see if there are digits or '@'. If there are not, we quit.
            // If there are, we use a slower algorithm to find emails and replace them with MASK
            // Using this approach, we avoid creating a string builder for most of the CEF extensions
            int firstDigitsOrEmails;
            for (firstDigitsOrEmails = 0; firstDigitsOrEmails < length; firstDigitsOrEmails++) {
                char letter = value.charAt(firstDigitsOrEmails);
                if (Character.isDigit(letter) || '@' == letter) {
                    break;
                }
            }

            // No digit or '@' was found, so the original string is returned without building a
            // copy.
            if (firstDigitsOrEmails == length) {
                return value;
            }

            // There are either digits or '@', so we have some work to do

            int previousWhitespace = -1;
            boolean isEmail = false;
            StringBuilder newValue = new StringBuilder(value);
            // The whole string is rescanned from 0 because an email that starts before the first
            // '@' must still be masked.
            for (int index = 0; index < length; index++) {
                char letter = value.charAt(index);

                if (StringUtils.isWhitespace(letter)) {
                    previousWhitespace = index;
                    isEmail = false;
                } else if (isEmail) {
                    newValue.setCharAt(index, MASK);
                } else if ('@' == letter) { // Email found

                    // replace all the characters from the last whitespace
                    isEmail = true;
                    // This masks back to just after the last whitespace, including the '@' itself.
                    for (int emailIndex = previousWhitespace + 1; emailIndex <= index; emailIndex++) {
                        newValue.setCharAt(emailIndex, MASK);
                    }

                } else if (Character.isDigit(letter)) {
                    // Digits outside emails are masked one by one. For example, "id 42" becomes
                    // "id ##".
                    newValue.setCharAt(index, MASK);
                }
            }

            return newValue.toString();
        }
    }
}
