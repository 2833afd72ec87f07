package valvirel.core.events.armr;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.impl.utils.StringUtils;
import renlera.java.ArmrPrimitives;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;

/**
 * An {@link ArmrRuleEventService} that converts a {@link ArmrRuleEvent} into a {@link CefEvent}
 * and hands it to a {@link CefEventService} transport.
 */
public class DefaultArmrRuleEventService extends ArmrRuleEventService {
    /**
     * Receives the engine's own notices about dropped, renamed or rejected extension keys.
     */
    private final SystemEventService systemEventService;
    private final Set<String> reservedExtensions;
    private final CefEventService transport;
    /**
     * Caches each original key with its sanitized form, shared across threads, so every key is
     * sanitized and reported only once.
     */
    private final Map<String, String> sanitizedKeys = new ConcurrentHashMap<String, String>();
    /**
     * Used as a set of reserved keys already reported; the value has no meaning.
     */
    private final Map<String, String> seenReservedKeys = new ConcurrentHashMap<String, String>();

    /**
     * Creates a new processor.
     *
     * @param reservedExtensions extension keys that user extensions may not set
     * @param transport The implementation-specific interface transmitting the CEF message
     * @param systemEventService Used to report system-level events
     */
    public DefaultArmrRuleEventService(final Set<String> reservedExtensions, final CefEventService transport, final SystemEventService systemEventService) {
        this.systemEventService = systemEventService;
        this.reservedExtensions = reservedExtensions;
        this.transport = transport;
    }
    /**
     * Builds a CEF event from the rule event and passes it to the transport.
     *
     * Processing steps:
     * <li>App version and rule type.
     * <li>{@link #addSecurityFeatureExtension}: the security feature of the rule, if any.
     * <li>{@link #addSystemExtensions}: system fields e.g. action, message.
     * <li>{@link #addTaintExtensions}: taint data; a key already set with another value is prefixed with taintData.
     * <li>{@link #addUserExtensions}: user extensions with sanitized keys; reserved and duplicate keys are rejected.
     * <li>{@link #addRuleMetadata}: loggable metadata of the rule, added as user extensions.
     */
    @Override public void processEvent(final ArmrRuleEvent armrRuleEvent, final boolean isHighFrequencyEvent) {
        // The order of steps matters. System extensions go in before user ones, so a user or
        // metadata key equal to a system key is rejected as a duplicate. User extensions go in
        // before metadata, so a user extension wins over metadata with the same key.
        final ArmrRule rule = armrRuleEvent.getArmrRule();
        final ArmrApp app = rule.getApp();
        final CefEvent cefEvent = new CefEvent(
                app.getAppName().toString(),
                app.getRequiredVersion().asConstant().toString(),
                rule.getRuleName().toString(),
                armrRuleEvent.getEventType(),
                armrRuleEvent.getSeverity());
        // Automatically add app version and rule type to traffic
        cefEvent.addExtension("appVersion", app.getAppVersion().toString());
        cefEvent.addExtension("ruleType", rule.getRuleType().toString());

        // Added before the system extensions, so it is present when they are applied.
        addSecurityFeatureExtension(cefEvent, rule);
        addSystemExtensions(armrRuleEvent, cefEvent);
        addTaintExtensions(armrRuleEvent, cefEvent);
        addUserExtensions(armrRuleEvent, cefEvent);
        addRuleMetadata(rule.getMetadata(), cefEvent);
        transport.processEvent(cefEvent, isHighFrequencyEvent);
    }
    private static void addSystemExtensions(final ArmrRuleEvent armrRuleEvent, final CefEvent cefEvent) {
        for (final Map.Entry<String, String> systemExtension : armrRuleEvent.getSystemExtensions().entrySet())
            cefEvent.addExtension(systemExtension.getKey(), systemExtension.getValue());
    }
    private static void addTaintExtensions(final ArmrRuleEvent armrRuleEvent, final CefEvent cefEvent) {
        for (final Map.Entry<String, String> taintExtension : armrRuleEvent.getTaintExtensions().entrySet()) {
            final String taintExtensionKey = taintExtension.getKey();
            final String taintExtensionValue = taintExtension.getValue();
            // Taint keys are compared with the raw system map, not with the CEF extensions already
            // added.
            final String systemExtensionValue = armrRuleEvent.getSystemExtensions().get(taintExtensionKey);
            // A key used only by taint data is added unchanged. One matching a system value is
            // dropped. One with a different value is renamed, for example "src" becomes
            // "taintDataSrc".
            if (null == systemExtensionValue) cefEvent.addExtension(taintExtensionKey, taintExtensionValue);
            else if (systemExtensionValue.equals(taintExtensionValue)) {/** duplicate entry, noop*/}
            else cefEvent.addExtension(mangleTaintExtensionKey(taintExtensionKey), taintExtensionValue);
        }
    }
    private void addUserExtensions(final ArmrRuleEvent armrRuleEvent, final CefEvent cefEvent) {
        for (final ArmrRuleEvent.UserExtension userExtension : armrRuleEvent.getUserExtensions())
            addUserExtension(cefEvent, userExtension.getName(), userExtension.getValue());
    }
    private void addRuleMetadata(final ArmrMetadata metadata, final CefEvent cefEvent) {
        final ArmrObjectIterator metadataIterator = metadata.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(metadataIterator.hasNext())) {
            final ArmrNamedValue metadataEntry = (ArmrNamedValue) metadataIterator.next();
            // If the metadata entry is loggable, write it to the output
            if (ArmrPrimitives.toJavaBoolean(metadata.isLoggable(metadataEntry.getName())))
                addUserExtension(cefEvent, metadataEntry.getName().toString(), metadataEntry.getArmrObject().toString());
        }
    }
    private void addUserExtension(final CefEvent event, final String key, final String value) {
        // Reserved and duplicate checks use the sanitized key, so "user-name" and "userName" count
        // as the same key.
        final String saneKey = getSanitizedUserKey(event.getCefEventType(), key);
        // A key made only of hyphens, such as "--", becomes empty and its value is dropped.
        if (StringUtils.isBlank(saneKey))
            // Nothing is left of the key after sanitizing
            systemEventService.processEngineEvent(event.getCefEventType(), CefSeverity.LOW,
                    Messages.Cef.extensionOmmited(value));
        else if (reservedExtensions.contains(saneKey))
            // A rule attempts to set a reserved extension
            logReservedKeySetByUser(event, saneKey);
        else if (event.getExtensions().containsKey(saneKey))
            // Handle the case of setting the same user extension twice
            logDuplicateKeySetByUser(event, saneKey);
        else event.addExtension(saneKey, value.replaceAll("\\s{2,}", " "));
    }
    /**
     * Returns the cached sanitized key; on first use the key is formatted using
     * {@link #sanitizeUserExtensionKey}, cached, and a change is reported.
     */
    private String getSanitizedUserKey(final CefEventType eventType, final String originalKey) {
        final String maybeSanitizedKey = sanitizedKeys.get(originalKey);
        if (null == maybeSanitizedKey) {
            final String sanitizedKey = sanitizeUserExtensionKey(originalKey);
            // When two threads sanitize the same key at once, only the put that returns null
            // reports it. Keys that do not change are never reported.
            if (null == sanitizedKeys.put(originalKey, sanitizedKey) && !sanitizedKey.equals(originalKey))
                // A new key has been sanitized
                systemEventService.processEngineEvent(eventType, CefSeverity.LOW,
                        Messages.Cef.extensionSanitized(originalKey, sanitizedKey));
            return sanitizedKey;
        } else return maybeSanitizedKey;
    }
    /**
     * Reports a reserved key set by a user, guarded so only one event is logged per key per
     * service instance.
     */
    private void logReservedKeySetByUser(final CefEvent event, final String key) {
        // The containsKey check avoids a write in the common case; the put result guarantees a
        // single report when threads race.
        if (!seenReservedKeys.containsKey(key) && null == seenReservedKeys.put(key, "[x]"))
            systemEventService.processEngineEvent(event.getCefEventType(), CefSeverity.LOW,
                    Messages.Cef.extensionReserved(key));
    }
    /**
     * Reports a key that was already specified.
     */
    private void logDuplicateKeySetByUser(final CefEvent event, final String key) {
        // Reported every time, unlike reserved keys.
        systemEventService.processEngineEvent(event.getCefEventType(), CefSeverity.LOW,
                Messages.Cef.extensionAlreadySpecified(key));
    }
    /**
     * Allows hyphenated keywords like 'username-logged-in' to be converted to camel case:
     * hyphens are dropped and the character following one is uppercased.
     *
     * @param originalKey The original metadata key
     * @return A camel-cased key
     */
    private static String sanitizeUserExtensionKey(final String originalKey) {
        // Example: "username-logged-in" becomes "usernameLoggedIn"; "a--b" becomes "aB"; a
        // trailing hyphen is dropped.
        final StringBuilder result = new StringBuilder(originalKey.length());
        boolean forceUppercase = false;      // allows the following char to be uppercased
        for (int i = 0; i < originalKey.length(); i++) {
            final char c = originalKey.charAt(i);
            if (c == '-') forceUppercase = true;
            else if (forceUppercase) {
                forceUppercase = false;
                result.append(Character.toUpperCase(c));
            } else result.append(c);
        }
        return result.toString();
    }
    private static String mangleTaintExtensionKey(final String taintExtensionKey) {
        // Expects a non-empty key, because charAt(0) throws on an empty one. Example: "src"
        // becomes "taintDataSrc".
        return new StringBuilder("taintData").append(Character.toUpperCase(taintExtensionKey.charAt(0))).append(taintExtensionKey, 1, taintExtensionKey.length()).toString();
    }
    /**
     * Adds the security feature string representation to the rule extensions, if the rule
     * has one. This allows the event to be classified, for example as a login or
     * authentication request.
     *
     * @param event the CEF event instance
     * @param rule the rule
     */
    private static void addSecurityFeatureExtension(final CefEvent event, final ArmrRule rule) {
        final ArmrSecurityFeature armrSecurityFeature;
        // A rule without a security feature gets no securityFeature extension.
        if (null != (armrSecurityFeature = ArmrSecurityFeature.fromArmrRule(rule))) event.addExtension("securityFeature", armrSecurityFeature.getCefSecurityFeatureLabel());
    }
}
