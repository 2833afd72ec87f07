/*
 * Lists the security features a rule can stand for and maps a rule to one of them. The mapping
 * goes first by rule type, then by settings specific to that type: HTTP feature, CSRF algorithm,
 * marshal flags, filesystem operation or socket operation. Each constant carries a label that is
 * read through getCefSecurityFeatureLabel. A rule that matches no constant reaches
 * BuiltInSelfTest.ARMR.failIfEnabled and then yields null, so callers must be ready for null.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;

import valvirel.core.logging.BuiltInSelfTest;

public enum ArmrSecurityFeature {
    /**
     * Several constants share one rule type: nine HTTP, six SOCKET, three FILESYSTEM and three
     * MARSHAL. For those types fromArmrRule has to look past the rule type.
     */
    ARMR_PATCH(ArmrRuleType.PATCH, "patch"),
    RAPID_PATCH(ArmrRuleType.RAPIDPATCH, "rapid patch"),
    DNS_LOOKUP(ArmrRuleType.DNS, "dns"),
    FILESYSTEM_READ(ArmrRuleType.FILESYSTEM, "filesystem read"),
    FILESYSTEM_WRITE(ArmrRuleType.FILESYSTEM, "filesystem write"),
    FILESYSTEM_PATH_TRAVERSAL(ArmrRuleType.FILESYSTEM, "filesystem path traversal"),
    HTTP_SESSION_FIXATION(ArmrRuleType.HTTP, "session fixation"),
    HTTP_CSRF_SAME_ORIGIN(ArmrRuleType.HTTP, "http csrf same origin"),
    HTTP_CSRF_STP(ArmrRuleType.HTTP, "http csrf stp"),
    HTTP_HEADER(ArmrRuleType.HTTP, "http set header"),
    HTTP_INPUT_VALIDATION(ArmrRuleType.HTTP, "http input validation"),
    HTTP_INJECTION_PROTECTION_HEADERS(ArmrRuleType.HTTP, "http injection protection headers"),
    HTTP_INJECTION_PROTECTION_COOKIES(ArmrRuleType.HTTP, "http injection protection cookies"),
    HTTP_REDIRECT(ArmrRuleType.HTTP, "http open redirect"),
    HTTP_XSS(ArmrRuleType.HTTP, "http html xss"),
    MARSHAL_JAVA_SYSTEM(ArmrRuleType.MARSHAL, "marshal java deserialization system hardening"),
    MARSHAL_JAVA_DOS(ArmrRuleType.MARSHAL, "marshal java deserialization deny of service protection"),
    MARSHAL_EXTERNAL_XML_ENTITY(ArmrRuleType.MARSHAL, "marshal external xml entity protection"),
    NATIVE_LIBRARY(ArmrRuleType.LIBRARY, "library"),
    PROCESS_EXEC(ArmrRuleType.PROCESS, "process"),
    SANITIZATION_DATAINPUT(ArmrRuleType.SANITIZATION, "sanitization datainput"),
    SOCKET_ACCEPT(ArmrRuleType.SOCKET, "socket accept"),
    SOCKET_BIND(ArmrRuleType.SOCKET, "socket bind"),
    SOCKET_CONNECT(ArmrRuleType.SOCKET, "socket connect"),
    SOCKET_SERVERBIND(ArmrRuleType.SOCKET, "socket serverbind"),
    SOCKET_TCPTOSSL(ArmrRuleType.SOCKET, "socket tcptossl"),
    SOCKET_TLSUPGRADE(ArmrRuleType.SOCKET, "socket tlsupgrade"),
    SQL_INJECTION(ArmrRuleType.SQL, "sql injection");

    /**
     * PATCH, RAPIDPATCH, SANITIZATION, SQL, DNS, LIBRARY and PROCESS map unconditionally. HTTP,
     * MARSHAL, FILESYSTEM and SOCKET rules are cast to their subtype and inspected further, and
     * every branch that finds no match ends at the self-test call.
     */
    public static ArmrSecurityFeature fromArmrRule(ArmrRule rule) {
        switch (rule.getRuleType()) {
        case PATCH:
            return ARMR_PATCH;
        case RAPIDPATCH:
            return RAPID_PATCH;
        case HTTP:
            // The cast assumes that an HTTP rule type means an ArmrHttp instance. A mismatch
            // throws ClassCastException.
            ArmrHttp httpRule = (ArmrHttp) rule;
            switch (httpRule.getSecurityFeature()) {
            case INPUT_VALIDATION:
                return HTTP_INPUT_VALIDATION;
            case XSS:
                return HTTP_XSS;
            case CSRF:
                // CSRF is split by algorithm constant, and an algorithm matching neither key
                // breaks out to the self test.
                ArmrConstant csrfAlgorithm = httpRule.getCsrfConfiguration().getAlgorithm();
                if(csrfAlgorithm.equals(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY)) {
                    return HTTP_CSRF_STP;
                }
                if(csrfAlgorithm.equals(ArmrHttpConstants.SAME_ORIGIN_KEY)) {
                    return HTTP_CSRF_SAME_ORIGIN;
                }
                break;
            case SET_HEADERS:
                return HTTP_HEADER;
            case SESSION_FIXATION:
                return HTTP_SESSION_FIXATION;
            case RESPONSE_HEADER_INJECTION:
                // Only the HEADERS and COOKIES injection types map. Any other type breaks out.
                ArmrHttpInjectionType injectionType = httpRule.getInjectionType();
                if (ArmrHttpInjectionType.HEADERS == injectionType) {
                    return HTTP_INJECTION_PROTECTION_HEADERS;
                }
                if (ArmrHttpInjectionType.COOKIES == injectionType) {
                    return HTTP_INJECTION_PROTECTION_COOKIES;
                }
                break;
            case OPEN_REDIRECT:
                return HTTP_REDIRECT;
            default:
                // do nothing (and fall through to self-test)
            }
            // Reached after an unmatched CSRF algorithm, an unmatched injection type or an
            // unlisted HTTP feature.
            break;
        case MARSHAL:
            ArmrMarshal marshalRule = (ArmrMarshal) rule;
            // The flags are checked in order, so a rule with both the denial-of-service and the
            // remote-code-execution flag maps to MARSHAL_JAVA_DOS. The XML entity feature applies
            // only when neither flag is TRUE and the config is non-null.
            if (marshalRule.onDenialOfService() == ArmrBoolean.TRUE) {
                return MARSHAL_JAVA_DOS;
            }
            if(marshalRule.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
                return MARSHAL_JAVA_SYSTEM;
            }
            if(marshalRule.getExternalXmlEntityConfig() != null) {
                return MARSHAL_EXTERNAL_XML_ENTITY;
            }
            break;
        case FILESYSTEM:
            ArmrFileSystem fileRule = (ArmrFileSystem) rule;
            // Either path traversal flag takes precedence over the operation. A read rule with
            // relative traversal set therefore maps to FILESYSTEM_PATH_TRAVERSAL.
            if (fileRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE || fileRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
                return FILESYSTEM_PATH_TRAVERSAL;
            }
            if (fileRule.getOperation() == ArmrFileSystemOperation.READ) {
                return FILESYSTEM_READ;
            }
            if (fileRule.getOperation() == ArmrFileSystemOperation.WRITE) {
                return FILESYSTEM_WRITE;
            }
            break;
        case SANITIZATION:
           return SANITIZATION_DATAINPUT;
        case SQL:
            return SQL_INJECTION;
        case DNS:
            return DNS_LOOKUP;
        case LIBRARY:
            return NATIVE_LIBRARY;
        case PROCESS:
            return PROCESS_EXEC;
        case SOCKET:
            ArmrSocket socketRule = (ArmrSocket)rule;
            ArmrSocketOperation socketOperation = socketRule.getSocketOperation();
            // For accept, an action carrying an attribute maps only when its target is CONNECTION
            // and its attribute is SECURE or UPGRADE_TLS, and any other combination reaches the
            // self test. An accept action without an attribute maps to SOCKET_ACCEPT.
            if(ArmrSocketConstants.ACCEPT_KEY.equals(socketOperation.getOperationName())) {
                if(socketRule.getAction() instanceof ArmrActionWithAttribute) {
                    ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) socketRule.getAction();
                    if(ArmrActionTarget.CONNECTION.equals(actionWithAttribute.getTarget())) {
                        ArmrActionAttribute armrActionAttribute = actionWithAttribute.getAttribute();
                        if(ArmrActionAttribute.SECURE.equals(armrActionAttribute)) {
                            return SOCKET_TCPTOSSL;
                        }
                        if (ArmrActionAttribute.UPGRADE_TLS.equals(armrActionAttribute)) {
                            return SOCKET_TLSUPGRADE;
                        }
                    }
                }
                else {
                    return SOCKET_ACCEPT;
                }
            }
            else if(ArmrSocketConstants.BIND_KEY.equals(socketOperation.getOperationName())) {
                // The client socket is checked first, so an operation flagged for both client and
                // server maps to SOCKET_BIND. An operation with neither flag reaches the self
                // test.
                if(socketOperation.onClientSocket() == ArmrBoolean.TRUE) {
                    return SOCKET_BIND;
                }
                else if(socketOperation.onServerSocket() == ArmrBoolean.TRUE) {
                    return SOCKET_SERVERBIND;
                }
            }
            else if(ArmrSocketConstants.CONNECT_KEY.equals(socketOperation.getOperationName())) {
                return SOCKET_CONNECT;
            }
        // The SOCKET case has no break of its own, so an unmatched socket rule runs into this
        // default and then on to the self test.
        default:
            // do nothing (and fall through to self-test)
            break;
        }

        // Every unmatched path ends here, so an unrecognised rule gives null unless this call
        // throws.
        BuiltInSelfTest.ARMR.failIfEnabled("rule with unknown security feature");
        return null;
    }

    /**
     * Human-readable label, for example "socket tcptossl" for SOCKET_TCPTOSSL.
     */
    private final String cefSecurityFeatureLabel;

    private ArmrSecurityFeature(ArmrRuleType ruleType, String securityFeatureLabel) {
        this.cefSecurityFeatureLabel = securityFeatureLabel;
    }

    public String getCefSecurityFeatureLabel() {
        return cefSecurityFeatureLabel;
    }
}
