/*
 * Stores the one HTTP rule that configures CSRF STP and turns its CSRF configuration map into
 * excluded paths, protected HTTP methods, token type, token name and an X-Requested-With
 * validation flag. addRule first lets ArmrSingleRuleStorage accept the rule into armrRule, then
 * parses the options. A parse failure reports a link error, drops the stored rule and returns
 * false. The query methods let callers decide whether a URI is skipped, whether a method is
 * protected, which token name to use and whether a shared token is used. An empty storage makes
 * isURIWhitelisted return false and isAllowed return true.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.CSRFHttpMethod;
import valvirel.core.utils.MimeTypes;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * CsrfStpRuleStorage stores data from HTTP rule regarding CSRF STP
 */
public class CsrfStpRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    /**
     * Used until a token-name option overrides it.
     */
    public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";

    private enum TokenType {
        SHARED,
        UNIQUE
    }

    /**
     * Every entry maps to the IS_EXCLUDED marker, which isURIWhitelisted compares against.
     */
    private final UriPathWithWildcardLookupTable<Object> excludedUriPaths =
            new UriPathWithWildcardLookupTable<>();

    /**
     * Stays empty unless a method option lists supported methods; areMethodsConfigured reports
     * this.
     */
    private final EnumSet<CSRFHttpMethod> methods = EnumSet.noneOf(CSRFHttpMethod.class);

    private final ArmrRuleLimiter ruleLimiter;

    private TokenType tokenType = TokenType.UNIQUE;

    private String tokenName = DEFAULT_CSRF_TOKEN_NAME;

    /**
     * Stays true unless the ajax option is exactly "no-validate".
     */
    private boolean validateXRequestedWithHeader = true;

    /**
     * Inclusive bounds on the token name length; the default "_X-CSRF-TOKEN" has 13 characters.
     */
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 20;

    protected CsrfStpRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        super(ruleEventService, "Rule duplicate, only one http rule configuring CSRF STP is allowed");
        this.ruleLimiter = ruleLimiter;
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        // Parsing only runs after the base storage has accepted the rule, because it reads
        // armrRule.
        boolean ruleAdded = super.addRule(rule);
        if (!ruleAdded) {
            return false;
        }

        try {
            parseCsrfConfiguration();
            return true;
        } catch (InvalidCsrfConfigurationException ire) {
            ruleEventService.processRuleLinkError(rule, ire.getMessage());
            // Drops the rule so the storage counts as unconfigured after a failed parse.
            armrRule = null;
            return false;
        }
    }

    private static class InvalidCsrfConfigurationException extends Exception {
        public InvalidCsrfConfigurationException(String message) {
            super(message);
        }
    }

    /**
     * The name must be 5 to 20 characters long and must come back unchanged from URL encoding.
     * Example: "my token" encodes its space as "+", so it is rejected, while "_X-CSRF-TOKEN"
     * passes.
     */
    private void validateTokenName() throws InvalidCsrfConfigurationException {
        if (tokenName.length() < MIN_LENGTH || tokenName.length() > MAX_LENGTH) {
            throw new InvalidCsrfConfigurationException(
                    Messages.RulesValidation.invalidCsrfTokenNameLength(
                            tokenName, MIN_LENGTH, MAX_LENGTH));
        }

        try {
            String encodedParameter = URLEncoder.encode(tokenName, "UTF-8");
            if (!encodedParameter.equals(tokenName)) {
                throw new InvalidCsrfConfigurationException(
                        Messages.RulesValidation.invalidCharactersInCsrfTokenName(tokenName));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            return;
        }
    }

    /**
     * Checks three things in order: the wildcard syntax, then that the path without wildcards is a
     * valid URI path, then that add accepts it; add returning false is reported as a duplicate.
     */
    private void addToExcludedPaths(String path) throws InvalidCsrfConfigurationException {
        if (!URIUtils.validateUriPathWildcards(path)) {
            throw new InvalidCsrfConfigurationException(
                    Messages.RulesValidation.illegalUseOfWildcards(path));
        }

        UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(path);
        final String uriPathWithWildcardsDecoded = URIUtils.extractUriPathWithoutWildcards(path, wildcardLocation);
        if (!URIUtils.isValidURIPath(uriPathWithWildcardsDecoded)) {
            throw new InvalidCsrfConfigurationException(
                    Messages.RulesValidation.invalidUriPath(path));
        }
        if (!excludedUriPaths.add(uriPathWithWildcardsDecoded,
                                  wildcardLocation,
                                  UriPathWithWildcardLookupTable.IS_EXCLUDED)) {
            throw new InvalidCsrfConfigurationException(
                    Messages.RulesValidation.duplicateParameter(path));
        }
    }

    /**
     * Only exclude paths and token-name can make parsing fail. Unknown options and unsupported
     * method or token-type values only go to BuiltInSelfTest.ARMR.failIfEnabled, and a later
     * token-type or token-name option overrides an earlier one.
     */
    private void parseCsrfConfiguration()
            throws InvalidCsrfConfigurationException {
        ArmrObjectIterator options = armrRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
            ArmrObject option = options.next();
            ArmrNamedValue csrfOption = (ArmrNamedValue)option;
            if ("exclude".equals(csrfOption.getName().toString())) {
                // The exclude and method values are cast to ArmrList; each path is added in order,
                // and the first bad one aborts parsing.
                ArmrObjectIterator paths = ((ArmrList)csrfOption.getArmrObject()).getObjectIterator();
                while (ArmrPrimitives.toJavaBoolean(paths.hasNext())) {
                    addToExcludedPaths(paths.next().toString());
                }
            } else if ("method".equals(csrfOption.getName().toString())) {
                ArmrObjectIterator methodValues = ((ArmrList)csrfOption.getArmrObject()).getObjectIterator();
                while (ArmrPrimitives.toJavaBoolean(methodValues.hasNext())) {
                    ArmrObject method = methodValues.next();
                    CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(method.toString());
                    // Only methods reported as supported are protected; the others are left out.
                    if (csrfHttpMethod.isSupported()) {
                        methods.add(csrfHttpMethod);
                    } else {
                        BuiltInSelfTest.ARMR.failIfEnabled(
                                Messages.RulesValidation.unsupportedCsrfMethod(method));
                    }
                }
            } else if ("token-type".equals(csrfOption.getName().toString())) {
                String armrTokenType = csrfOption.getArmrObject().toString();
                if ("shared".equals(armrTokenType)) {
                    tokenType = TokenType.SHARED;
                } else if ("unique".equals(armrTokenType)) {
                    tokenType = TokenType.UNIQUE;
                } else {
                    BuiltInSelfTest.ARMR.failIfEnabled(
                            Messages.RulesValidation.unsupportedCsrfOptionTokenType(armrTokenType));
                }
            } else if ("token-name".equals(csrfOption.getName().toString())) {
                tokenName = csrfOption.getArmrObject().toString();
                // Validated right after it is assigned, so an invalid name aborts parsing.
                validateTokenName();
            } else if ("ajax".equals(csrfOption.getName().toString())) {
                validateXRequestedWithHeader = !"no-validate".equals(csrfOption.getArmrObject().toString());
            } else {
                BuiltInSelfTest.ARMR.failIfEnabled(
                        Messages.RulesValidation.unsupportedCsrfOption(csrfOption));
            }
        }
    }

    /**
     * Checks if CSRF should skip given URI
     * @param uri
     * @return True if the URI ends with a known MIME type extension or matches an excluded path; false if
     * STP is not configured
     */
    public boolean isURIWhitelisted(String uri) {
        // An unconfigured storage skips nothing.
        if (isEmpty()) {
            return false;
        }
        for (String mimeExtension : MimeTypes.MIME_TYPES) {
            // The extension check ignores case, but the excluded-path lookup below uses the URI
            // exactly as given.
            if (uri.toLowerCase().endsWith(mimeExtension)) {
                return true;
            }
        }
        // Compares references with the marker, not equals.
        return excludedUriPaths.match(uri) == UriPathWithWildcardLookupTable.IS_EXCLUDED;
    }

    /**
     * Checks if the given method should be protected by STP
     * @param method
     * @return True if HTTP method should be protected
     */
    public boolean isMethodProtectionEnabled(final String method) {
        // Whatever CSRFHttpMethod.resolve returns for the string is looked up in the configured
        // set.
        return methods.contains(CSRFHttpMethod.resolve(method));
    }

    public boolean areMethodsConfigured() {
        return !methods.isEmpty();
    }

    public boolean isValidateXRequestedWithHeaderEnabled() {
        return validateXRequestedWithHeader;
    }

    /**
     * Checks if csrfConfiguration.token-type is of type shared
     * @return True if token-type option is of type shared
     */
    public boolean isSingleTokenEnabled() {
        return TokenType.SHARED.equals(tokenType);
    }

    /**
     * Get the name of the current CSRF token
     * @return The name of the currently set CSRF token
     */
    public String getCSRFTokenName() {
        return tokenName;
    }

    public void logEvent(String failingCondition) {
        // Does nothing when no rule is stored or the rule does not ask for logging.
        if (isEmpty() || !ArmrRuleReader.shouldLog(armrRule)) {
            return;
        }
        ruleEventService.processEvent(ArmrRuleEventCreator.createRuleExecutionEvent(armrRule, failingCondition),
                                      ruleLimiter.isAboveLimit(armrRule));
    }

    public boolean isAllowed() {
        // An empty storage counts as allowed; otherwise only a PROTECT action blocks.
        return isEmpty() || armrRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }
}
