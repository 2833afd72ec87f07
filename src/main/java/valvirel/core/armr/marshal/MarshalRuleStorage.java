/*
 * Holds the marshal rules of one rule set and answers which rule, if any, applies to a feature
 * found while parsing XML. addRule sorts each incoming rule. A rule with external entity config
 * becomes the single allow rule or the single protect/detect rule. A rule listing the Java
 * deserialize type goes to the DoS or RCE deserialization storage. During parsing the
 * getXXERuleFor methods are queried and logEvent reports a match. deactivate drops every held
 * rule, and activate links the kept rules and commits both deserialization storages once a reload
 * has called addRule.
 */
package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.XML;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

public class MarshalRuleStorage implements ArmrStorage<ArmrMarshal>, SimpleStorage
{
    private static final String DTD_FILE_SUFFIX = ".dtd";
    private static final long ZERO = 0L;
    private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
    /**
     * Marks a limit that does not apply. The limit checks compare with greater-than
     * UNDEFINED_LIMIT, so a limit of 0 still counts as set.
     */
    private static final int UNDEFINED_LIMIT = -1;
    private static final String FILE_PROTOCOL = "file";

    private static final Set<String> EMPTY_URI_SET = Collections.emptySet();
    /**
     * Returned for a protect/detect rule that lists no uris, so that the rule matches every URI
     * through the wildcard check in getXXERuleForExternable.
     */
    private static final Set<String> ANY_URI_SET = Collections.singleton( ANY_URI );
    private static final Set<String> TRUSTED_DOMAINS;
    private static final String UNDEFINED_MESSAGE = "UNDEFINED";

    static
    {
        TRUSTED_DOMAINS = new HashSet<>(Arrays.asList(
            "jboss.org", "bea.com", "sun.com", "apache.org", "oracle.com", "ibm.com", "microsoft.com", "redhat.com",
            "xml.org"
        ));
    }

    // hold on to these rules for rule validation and event logging
    private ArmrMarshal protectDetectXXERule;
    /**
     * The only rule that carries uris. addRule refuses a second allow rule while this one is set,
     * and deactivate sets it back to null.
     */
    private ArmrMarshal allowXXERule;

    /**
     * Both are created once in the constructor and reused across reloads. deactivate clears them
     * and activate commits them.
     */
    private final DeserialRuleStorage dosRuleStorage;
    private final DeserialRuleStorage rceRuleStorage;

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    public MarshalRuleStorage(
        ArmrRuleLimiter ruleLimiter,
        ArmrRuleEventService ruleEventService,
        DeserialConfiguration deserialConfiguration)
    {
        this.dosRuleStorage = createDosRuleStorage(ruleLimiter, ruleEventService, deserialConfiguration);
        this.rceRuleStorage = createRceRuleStorage(ruleLimiter, ruleEventService, deserialConfiguration);

        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public boolean hasXXEConfiguration()
    {
        return hasProtectDetectXXERule() || hasAllowXXERule();
    }

    private boolean hasProtectDetectXXERule()
    {
        return this.protectDetectXXERule != null;
    }

    private boolean hasAllowXXERule()
    {
        return this.allowXXERule != null;
    }

    // returns which rule applies for this externable
    public ArmrMarshal getXXERuleForExternable(Externable externable)
    {
        // With neither rule held there is nothing to apply, so the URI is not inspected at all.
        if (!hasAllowXXERule() && !hasProtectDetectXXERule()) return null;

        // only if the URI is not safe and external should be used to reject the external entity
        if (!externable.getSource().isExternal()) return null;
        // The raw URI string is matched exactly against configured uris, apart from the wildcard.
        final String uriStr = externable.getSource().getUri();

        // if the uri is safe then no need to use configured rules to deny the external entity
        if (isTrustableURI(uriStr)) return null;

        // The allow rule is checked first, so a URI listed by both rules resolves to allow.
        // getConfiguredUris returns an empty set when allowXXERule is null.
        Set<String> uris = getConfiguredUris(allowXXERule);
        if (uris.contains(ANY_URI) || uris.contains(uriStr)) return allowXXERule; // see if there is an allow rule

        uris = getConfiguredUris(protectDetectXXERule);
        if (uris.contains(ANY_URI) || uris.contains(uriStr)) return this.protectDetectXXERule; // see if there is protect/detect for this uri

        return null; // no rule matches the uri found in the XML
    }

    public ArmrMarshal getXXERuleForCircularEntity(DTD dtd, Entity entity)
    {
        if (!hasProtectDetectXXERule()) return null;
        // Only circular entities count here. The DTD itself decides whether the entity refers back
        // to itself.
        if (!dtd.isCircularEntity(entity)) return null;

        return this.protectDetectXXERule;
    }

    public ArmrMarshal getXXERuleForRefCount(long actualReferenceCount)
    {
        if (!hasProtectDetectXXERule()) return null;
        // A zero or negative count never matches, which keeps a limit of 0 from flagging documents
        // that have no references.
        if (actualReferenceCount <= ZERO) return null;

        // if configured return
        long configRefLimit = getConfiguredReferenceLimit(protectDetectXXERule);
        // Without a positive configured limit a protect/detect rule yields 0, so any count above 0
        // matches. With a limit of 10, a count of 11 returns the rule and a count of 10 returns
        // null.
        if (configRefLimit > UNDEFINED_LIMIT && actualReferenceCount > configRefLimit)
        {
            return protectDetectXXERule; // found a matching rule
        }

        return null; // no rule matches
    }

    public ArmrMarshal getXXERuleForExpansionLength(long actualExpansionLength)
    {
        if (!hasProtectDetectXXERule()) return null;
        if (actualExpansionLength <= ZERO) return null;

        // if configured return
        long configExpansionLimit = getConfiguredExpansionLimit(protectDetectXXERule);
        // Same rule as the reference count. A limit of 1000 matches a length of 1001 but not 1000,
        // and a missing limit means any positive length matches.
        if (configExpansionLimit > UNDEFINED_LIMIT && actualExpansionLength > configExpansionLimit)
        {
            return protectDetectXXERule; // found a matching rule
        }

        return null; // no rule matches
    }

    public DeserialRuleStorage getDosRuleStorage()
    {
        return dosRuleStorage;
    }

    public DeserialRuleStorage getRceRuleStorage()
    {
        return rceRuleStorage;
    }

    @Override
    public void deactivate()
    {
        // reset to null so I know I can accept XXE rules for this protocol
        if (hasProtectDetectXXERule())
        {
            // Unlink runs before unload for each rule. Nulling the field afterwards lets the next
            // reload add a new rule of the same action.
            this.ruleEventService.processRuleUnlink(this.protectDetectXXERule);
            this.ruleEventService.processRuleUnload(this.protectDetectXXERule);
            this.protectDetectXXERule = null;
        }

        if (hasAllowXXERule())
        {
            this.ruleEventService.processRuleUnlink(this.allowXXERule);
            this.ruleEventService.processRuleUnload(this.allowXXERule);
            this.allowXXERule = null;
        }

        // The deserialization storages are cleared rather than replaced, so getDosRuleStorage and
        // getRceRuleStorage keep returning the same instances.
        this.dosRuleStorage.clearRules();
        this.rceRuleStorage.clearRules();
    }

    @Override
    public void activate()
    {
        // Links only the rules still held after the reload. A rule that was never added is
        // skipped.
        if (hasProtectDetectXXERule()) this.ruleEventService.processRuleLink(this.protectDetectXXERule);
        if (hasAllowXXERule()) this.ruleEventService.processRuleLink(this.allowXXERule);

        // the dos and rce rule storage instances were updated every time a new deserialization rule was added during the
        // reload. commit the deserialization rule storage instances
        this.dosRuleStorage.commit();
        this.rceRuleStorage.commit();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof MarshalRuleStorage)) return false;

        MarshalRuleStorage otherStorage = (MarshalRuleStorage)other;
        return ObjectsUtils.equals(this.protectDetectXXERule, otherStorage.protectDetectXXERule) &&
            ObjectsUtils.equals(this.allowXXERule, otherStorage.allowXXERule)                   &&
            ObjectUtils.equals(this.dosRuleStorage, otherStorage.dosRuleStorage)                &&
            ObjectUtils.equals(this.rceRuleStorage, otherStorage.rceRuleStorage);
    }

    @Override
    public int hashCode()
    {
        return ObjectsUtils.hash(this.protectDetectXXERule, this.allowXXERule, this.dosRuleStorage, this.rceRuleStorage);
    }

    @Override
    public boolean isEmpty()
    {
        return this.protectDetectXXERule == null && this.allowXXERule == null &&
            this.dosRuleStorage.isEmpty() && this.rceRuleStorage.isEmpty();
    }

    @Override
    public boolean addRule(ArmrMarshal rule)
    {
        // A null config means the rule is not an external entity rule, so it is routed to the
        // deserialization branch below.
        final ExternalXmlEntityConfig xxeConfig = rule.getExternalXmlEntityConfig();
        if (xxeConfig != null)
        {
            final boolean isAllowAction = ArmrRuleReader.isAllowed(rule);
            if (isAllowAction)
            {
                if (hasAllowXXERule())
                {
                    this.ruleEventService.processRuleLinkError(
                        rule, "Rule duplicate, attempted to add another Marshal rule with an action of allow");
                    return false;
                }

                // An allow rule with no uris would allow nothing, so it is rejected with a link
                // error and not stored.
                if (ArmrRuleReader.armrListSizeIsZero(xxeConfig.getUris()))
                {
                    this.ruleEventService.processRuleLinkError(
                        rule, "Rule misconfiguration, rule should define at least one 'uri' which is allowed");
                    return false;
                }

                // validate that the reference limit and reference expansion limit are not defined
                if (ArmrRuleReader.armrIntegerGreaterThanZero(xxeConfig.getReferenceLimit()) ||
                    ArmrRuleReader.armrIntegerGreaterThanZero(xxeConfig.getReferenceExpansionLimit()))
                {
                    // Limits only make sense for protect/detect. An allow rule with a positive
                    // limit is rejected.
                    this.ruleEventService.processRuleLinkError(
                        rule, "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' " +
                        "configuration to Marshal rule with an action of allow");
                    return false;
                }
            }
            else
            {
                // Every rule that is not an allow rule takes this branch, including one whose
                // action is neither protect nor detect.
                if (hasProtectDetectXXERule())
                {
                    this.ruleEventService.processRuleLinkError(
                        rule, "Rule duplicate, attempted to add another Marshal rule with an action of protect/detect");
                    return false;
                }

                // A protect/detect rule must not name uris, because getConfiguredUris gives it the
                // wildcard set instead.
                if (ArmrRuleReader.armrListSizeGreaterThanZero(xxeConfig.getUris()))
                {
                    this.ruleEventService.processRuleLinkError(
                        rule, "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action " +
                        "of protect/detect");
                    return false;
                }
            }

            // The rule is stored only when one of these checks on uris, reference limit or
            // expansion limit passes. An allow rule goes to allowXXERule and a protect or detect
            // rule to protectDetectXXERule. A non-allow rule with any other action falls through
            // to return false.
            if (ArmrRuleReader.armrListSizeGreaterThanOrEqualToZero(xxeConfig.getUris()) ||
                ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(xxeConfig.getReferenceLimit()) ||
                ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(xxeConfig.getReferenceExpansionLimit()))
            {
                if (ruleHasProtectOrDetectAction(rule))
                {
                    this.protectDetectXXERule = rule;
                    return true;
                }

                else if (isAllowAction)
                {
                    this.allowXXERule = rule;
                    return true;
                }
            }
        }

        else
        {
            // Only rules whose deserialize types include the Java key are routed. DoS wins over
            // RCE when both flags are TRUE.
            final ArmrList deserializeTypes = rule.getArmrDeserializeTypes();
            if (deserializeTypes != null && ArmrPrimitives.toJavaBoolean(deserializeTypes.contains(ArmrGeneralConstants.JAVA_KEY)))
            {
                // The result of the deserialization storage's own addRule, including its duplicate
                // check, is passed back unchanged.
                if (rule.onDenialOfService() == ArmrBoolean.TRUE) return this.dosRuleStorage.addRule(rule);
                else
                if (rule.onRemoteCodeExecution() == ArmrBoolean.TRUE) return this.rceRuleStorage.addRule(rule);
            }
        }

        // Reached for a rejected rule and also for a rule that matched no storage, so false does
        // not always come with a link error.
        return false;
    }

    public void logEvent(ArmrMarshal xxeRule, String reason, XML xml)
    {
        // Rules configured not to log produce no event at all, and the limiter is not consulted
        // for them.
        if (!ArmrRuleReader.shouldLog(xxeRule)) return;

        ArmrRuleEvent ruleEvent = ArmrRuleEventCreator.createRuleExecutionEvent(
            xxeRule, "An XML payload has been detected that requires attention");

        // The reason comes from the caller. The whole XML is attached through its toString as the
        // payload.
        ruleEvent.addSystemExtension("reason", reason);
        ruleEvent.addSystemExtension("payload", xml.toString());

        // Local address and port are added only when a servlet request event is bound to the
        // current thread. Otherwise the event goes out without them.
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null)
        {
            ruleEvent.addSystemExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress(event));
            ruleEvent.addSystemExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort(event));
        }

        // The limiter result travels with the event, and the event service decides what to do with
        // an event that is over the limit.
        this.ruleEventService.processEvent(ruleEvent, this.ruleLimiter.isAboveLimit(xxeRule));
    }

    private static Set<String> getConfiguredUris(ArmrMarshal xxeRule)
    {
        // A null rule yields the empty set, so getXXERuleForExternable can test a missing allow
        // rule without a null check.
        if (xxeRule == null) return EMPTY_URI_SET;

        final ArmrList uris = xxeRule.getExternalXmlEntityConfig().getUris();
        // A rule with uris returns exactly those strings. One without uris gets the wildcard set
        // only if its action is protect or detect.
        if (!ArmrRuleReader.armrListSizeGreaterThanZero(uris))
        {
            // uris have not been defined, if the rule action is Protect or Detect then by definition the rule allows deny all
            return ruleHasProtectOrDetectAction(xxeRule) ? ANY_URI_SET : EMPTY_URI_SET;
        }

        // A new set is built on every call, and duplicate uris collapse into one entry.
        final Set<String> result = new HashSet<>();
        ArmrObjectIterator it = uris.getObjectIterator();
        while (it.hasNext() == ArmrBoolean.TRUE)
        {
            result.add(it.next().toString());
        }

        return result;
    }

    public static String getConfiguredRefLimitMessage(ArmrMarshal xxeRule)
    {
        // Requires a non-null rule with external entity config, since getConfiguredReferenceLimit
        // reads both. A protect/detect rule without a positive limit yields "0", not UNDEFINED.
        final long refLimit = getConfiguredReferenceLimit(xxeRule);
        if (refLimit == UNDEFINED_LIMIT) return UNDEFINED_MESSAGE;

        return String.valueOf(refLimit);
    }

    public static String getConfiguredRefExpansionLimitMessage(ArmrMarshal xxeRule)
    {
        // Same contract as the reference limit message, applied to the expansion limit.
        final long expansionLimit = getConfiguredExpansionLimit(xxeRule);
        if (expansionLimit == UNDEFINED_LIMIT) return UNDEFINED_MESSAGE;

        return String.valueOf(expansionLimit);
    }

    private static boolean ruleHasProtectOrDetectAction(ArmrMarshal rule)
    {
        if (rule == null) return false;

        // The rule must have an action, because getAction is read directly.
        final ArmrActionType actionType = rule.getAction().getActionType();
        return ArmrActionType.PROTECT.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    private static long getConfiguredReferenceLimit(ArmrMarshal xxeRule)
    {
        final ArmrInteger referenceLimit = xxeRule.getExternalXmlEntityConfig().getReferenceLimit();
        // A limit that is not above zero falls back to 0 for protect/detect, which denies any
        // positive count, and to -1 for other actions, which disables the check.
        if (!ArmrRuleReader.armrIntegerGreaterThanZero(referenceLimit))
        {
            // if rule action is protect or detect deny all otherwise allow all.
            return ruleHasProtectOrDetectAction(xxeRule) ? ZERO : UNDEFINED_LIMIT;
        }

        // The int value is widened to long, so a configured limit of 5 returns 5L.
        return ArmrPrimitives.toJavaInt(referenceLimit);
    }

    private static long getConfiguredExpansionLimit(ArmrMarshal xxeRule)
    {
        final ArmrInteger referenceExpansionLimit = xxeRule.getExternalXmlEntityConfig().getReferenceExpansionLimit();
        if (!ArmrRuleReader.armrIntegerGreaterThanZero(referenceExpansionLimit))
        {
            // if rule action is protect or detect deny all otherwise allow all
            return ruleHasProtectOrDetectAction(xxeRule) ? ZERO : UNDEFINED_LIMIT;
        }

        return ArmrPrimitives.toJavaInt(referenceExpansionLimit);
    }

    private static boolean isTrustableURI(String uriStr)
    {
        try
        {
            // URI.create throws on bad syntax, and that lands in the catch as false. A URI without
            // a host, such as a relative path not ending in .dtd, passes a null host to
            // isSafeDomain, and its exception also ends here as false.
            URI uri = URI.create(uriStr);
            return isDTDFile(uri) || isSafeDomain(uri);
        }
        catch(Throwable ignore)
        {
            // URI malformed, punt. Any ambiguity will result in the XML being rejected
            return false;
        }
    }

    static boolean isDTDFile(URI uri)
    {
        final String scheme = uri.getScheme();

        if (scheme != null && !FILE_PROTOCOL.equalsIgnoreCase(scheme)) return false;
        // a network-path reference, or a file URI naming a host other than localhost, is not local
        if (uri.getRawAuthority() != null && (scheme == null || !"localhost".equalsIgnoreCase(uri.getHost()))) return false;

        // A relative reference such as a.dtd has no scheme and no authority, so it reaches the
        // suffix check and returns true.
        final String path = uri.getPath();
        if (path == null) return false; // should never happen, but just in case.

        // local dtd files are trusted
        return path.endsWith(DTD_FILE_SUFFIX);
    }

    private static boolean isSafeDomain(URI uri)
    {
        return isSafeDomain(uri.getHost());
    }

    /**
     * For a listed domain d, the host d and any host ending in .d match, but a host such as xd
     * does not, because the suffix includes the dot. The comparison is case sensitive, and a null
     * host throws.
     */
    static boolean isSafeDomain(String host)
    {
        // match the domain itself or any of its subdomains
        for(String trustedDomain : TRUSTED_DOMAINS)
            if (host.equals(trustedDomain) || host.endsWith("." + trustedDomain)) return true;

        return false;
    }

    /**
     * The DoS and RCE storages differ only in the duplicate-rule message. Both are built with the
     * agent's DeserialConfiguration, so their events name the limits in force.
     */
    private static DeserialRuleStorage createDosRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, DeserialConfiguration deserialConfiguration)
    {
        // The duplicate message is fixed at construction from the DoS key. Limiter, event service
        // and configuration are shared with the RCE storage.
        return new DeserialRuleStorage(
            Messages.RulesValidation.duplicateDeserialRule(ArmrMarshalConstants.DOS_KEY.toString()),
            ruleLimiter,
            ruleEventService,
            deserialConfiguration);
    }

    private static DeserialRuleStorage createRceRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, DeserialConfiguration deserialConfiguration)
    {
        // Same construction as the DoS storage, with the duplicate message built from the RCE key.
        return new DeserialRuleStorage(
            Messages.RulesValidation.duplicateDeserialRule(ArmrMarshalConstants.RCE_KEY.toString()),
            ruleLimiter,
            ruleEventService,
            deserialConfiguration);
    }
}
