/*
 * Keeps socket access rules in per-type lookup tables and answers whether a socket operation on a
 * given address and port is allowed. addRule() maps each rule's operation to one or more socket
 * rule types and files the rule by its target address kind: IP address, hostname or CIDR block.
 * Each goes into an ApipHostHandler that splits rules by port. activate() commits every handler.
 * checkAccess() then tries the exact IP, the hostname, the CIDR blocks and finally the any-address
 * entry, allowing the operation when nothing matches. Rules must be added before activate(), since
 * committed handlers no longer accept rules.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.NetworkUtils;

/**
 * ArmrRule storage for socket rules. Rules are kept per socket rule type in lookup tables
 * keyed by IP address, FQDN or CIDR.
 */
public class ArmrSocketRuleStorage implements ArmrStorage<ArmrSocket>, SimpleStorage {
    /**
     * Holds the rules whose addRule() fully succeeded; isEmpty(), equals() and hashCode() depend
     * only on this set.
     */
    private final Set<ArmrSocket> rulesInStorage = new HashSet<>();
    private final PrivilegedContext privilegedContext;


    /**
     * One IP table per socket rule type; each key maps to a handler holding all rules of that type
     * for the address.
     */
    private final IpAddressLookupTable<ApipHostHandler> acceptIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<ApipHostHandler> bindIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<ApipHostHandler> connectIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<ApipHostHandler> serverBindIpRules = new IpAddressLookupTable<>();

    /**
     * Only accept and connect rules may name a hostname or a CIDR block, so these tables exist
     * just for those two types.
     */
    private final FqdnLookupTable<ApipHostHandler> acceptFqdnRules = new FqdnLookupTable<>();
    private final FqdnLookupTable<ApipHostHandler> connectFqdnRules = new FqdnLookupTable<>();

    private final CidrLookupTable<ApipHostHandler> acceptCidrRules = new CidrLookupTable<>();
    private final CidrLookupTable<ApipHostHandler> connectCidrRules = new CidrLookupTable<>();

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;

    ArmrSocketRuleStorage(final ArmrRuleLimiter ruleLimiter, final ArmrRuleEventService ruleEventService, final PrivilegedContext privilegedContext,
                          final TaintSwitch taintSwitch, final TaintInformationService taintInformationService) {
        this.privilegedContext = privilegedContext;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
    }


    /**
     * Any type outside these four throws IllegalArgumentException.
     */
    private IpAddressLookupTable<ApipHostHandler> ipRules(final SocketRuleType type) {
        switch (type) {
            case SOCKET_ACCEPT:
                return acceptIpRules;

            case SOCKET_BIND:
                return bindIpRules;

            case SOCKET_CONNECT:
                return connectIpRules;

            case SOCKET_SERVERBIND:
                return serverBindIpRules;

            default:
                throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
        }
    }

    /**
     * Callers reach this only after isFqdnConfigurationSupported() returned true; any type other
     * than accept or connect throws.
     */
    private FqdnLookupTable<ApipHostHandler> fqdnRules(final SocketRuleType type) {
        switch (type) {
            case SOCKET_ACCEPT:
                return acceptFqdnRules;

            case SOCKET_CONNECT:
                return connectFqdnRules;

            default:
                throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
        }
    }

    /**
     * Reached only after isCidrNotationSupported() returned true; any type other than accept or
     * connect throws.
     */
    private CidrLookupTable<ApipHostHandler> cidrRules(final SocketRuleType type) {
        switch (type) {
            case SOCKET_ACCEPT:
                return acceptCidrRules;

            case SOCKET_CONNECT:
                return connectCidrRules;

            default:
                throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
        }
    }

    /**
     * Wraps the target into a SocketDescriptor and returns true when the operation may proceed;
     * hostName may be null.
     */
    public boolean checkAccess(final SocketRuleType ruleType, final String hostName, final byte[] ipAddress, final int port) {
        final SocketDescriptor descriptor = new SocketDescriptor(hostName, ipAddress, port);
        return checkAccess(ruleType, descriptor);
    }

    private boolean checkAccess(final SocketRuleType type, final SocketDescriptor descriptor) {
        // Only IPv4 is handled: any other address length is allowed without consulting rules,
        // after a report through failIfEnabled.
        if (descriptor.address.length != 4) {
            BuiltInSelfTest.NET.failIfEnabled("Socket rules only supports IP4 addresses");
            return true;
        }

        // Operations inside a privileged context are allowed before any lookup.
        if (this.privilegedContext.isInsidePrivilegedContext()) {
            return true;
        }

        // Negative ports become 0, and port 0 never gets a port handler, so the lookup falls back
        // to the host's wildcard handler. Example: port -1 gives 0 and uses the rules with start
        // port 0.
        final int portOrAny = Math.max(descriptor.port, 0);

        final IpAddressLookupTable<ApipHostHandler> ipRules = ipRules(type);

        // An exact IP match decides the result and hostname, CIDR and any-address rules are then
        // not consulted. A host entry with no handler for this port returns null and lets the
        // search continue.
        final ApipOperationHandler<SocketDescriptor> ipOperation = retrieve(ipRules, descriptor.address, portOrAny);
        if (ipOperation != null) {
            return ipOperation.checkAccess(descriptor, ArmrRuleEventExtensionContainer.EMPTY);
        }

        if (type.isFqdnConfigurationSupported()) {
            final FqdnLookupTable<ApipHostHandler> fqdnRules = fqdnRules(type);

            // The emptiness check keeps the reverse lookup of the address from running when no
            // hostname rules exist.
            if (!fqdnRules.isEmpty()) {
                // Without a supplied host name the address is resolved to one; if that yields null
                // the hostname step is skipped.
                final String host = descriptor.hostName == null ? NetworkUtils.resolveIpToHostname(descriptor.address) : descriptor.hostName;
                if (host != null) {
                    final ApipOperationHandler<SocketDescriptor> fqdnHandler = retrieveFqdn(fqdnRules, host, portOrAny);
                    if (fqdnHandler != null) {
                        return fqdnHandler.checkAccess(descriptor);
                    }
                }
            }
        }

        if (type.isCidrNotationSupported()) {
            final CidrLookupTable<ApipHostHandler> cidrRules = cidrRules(type);
            // Takes the most specific CIDR block containing the address; only that block is asked,
            // and if it has no handler for this port no broader block is tried.
            final ApipHostHandler cidrHadler = cidrRules.get(descriptor.ipV4Address());
            if (cidrHadler != null) {
                final ApipOperationHandler<SocketDescriptor> operationHandler = cidrHadler.get(portOrAny);
                if (operationHandler != null) {
                    return operationHandler.checkAccess(descriptor);
                }
            }
        }

        // Rules stored under SocketConstants.ANY_IP4 act as the last fallback, after the exact,
        // hostname and CIDR lookups.
        final ApipOperationHandler<SocketDescriptor> ipWildcardHandler = retrieve(ipRules, SocketConstants.ANY_IP4, portOrAny);
        if (ipWildcardHandler != null) {
            return ipWildcardHandler.checkAccess(descriptor, ArmrRuleEventExtensionContainer.EMPTY);
        }

        // With no matching rule at all the operation is allowed.
        return true;
    }

    /**
     * Returns false after reporting why when the rule cannot be filed; only a rule stored under
     * every one of its types enters rulesInStorage.
     */
    @Override
    public boolean addRule(final ArmrSocket rule) {
        // Accept rules on server sockets whose connection action carries SECURE or UPGRADE_TLS are
        // diverted before the operation mapping, and both paths reject them.
        if (isTcpToSslOrTlsUpgrade(rule, ArmrActionAttribute.SECURE)) {
            return addTcpToSslRule(rule);
        }

        if (isTcpToSslOrTlsUpgrade(rule, ArmrActionAttribute.UPGRADE_TLS)) {
            return addTlsUpgradeRule(rule);
        }

        final ArmrConstant operation = rule.getSocketOperation().getOperationName();

        // A BIND rule can yield two types. Example: with onClientSocket and onServerSocket both
        // true it is filed under SOCKET_BIND and SOCKET_SERVERBIND, once in each IP table.
        final EnumSet<SocketRuleType> socketRuleTypes = EnumSet.noneOf(SocketRuleType.class);

        if (ArmrSocketConstants.ACCEPT_KEY.equals(operation)) {
            socketRuleTypes.add(SocketRuleType.SOCKET_ACCEPT);

        } else if (ArmrSocketConstants.BIND_KEY.equals(operation)) {
            if (ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onClientSocket())) {
                socketRuleTypes.add(SocketRuleType.SOCKET_BIND);
            }

            if (ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket())) {
                socketRuleTypes.add(SocketRuleType.SOCKET_SERVERBIND);
            }

        } else if (ArmrSocketConstants.CONNECT_KEY.equals(operation)) {
            socketRuleTypes.add(SocketRuleType.SOCKET_CONNECT);
        }


        // An unknown operation, or a BIND rule flagged for neither client nor server sockets,
        // leaves the set empty.
        if (socketRuleTypes.isEmpty()) {
            this.ruleEventService.processRuleLinkError(rule, "socket rule configuration not supported");
            return false;
        }


        // Each type reads its own target address and port range, since the operation is queried
        // per ArmrSocketType.
        for (final SocketRuleType socketRuleType : socketRuleTypes) {
            final ArmrSocketType armrSocketType = socketRuleType.getArmrSocketType();

            final ArmrSocketOperation armrSocketOperation = rule.getSocketOperation();
            final ArmrAddress armrAddress = armrSocketOperation.getTargetAddress(armrSocketType);

            final int fromPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetFromPort(armrSocketType));
            final int toPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetToPort(armrSocketType));


            if (ArmrPrimitives.toJavaBoolean(armrAddress.hasIpAddress())) {

                // The IP value is turned into text and parsed back into the byte array that
                // store() keys on; a null result means the text is not a valid IPv4 address.
                final String ipAddress = armrAddress.getIpAddress().toString();
                final byte[] address = NetworkUtils.parseIP4Address(ipAddress);
                if (address == null) {
                    this.ruleEventService.processRuleLinkError(rule, "invalid IP4 address");
                    return false;
                }

                store(ipRules(socketRuleType), address, fromPort, toPort, rule, socketRuleType);

            } else if (ArmrPrimitives.toJavaBoolean(armrAddress.hasHostname())) {
                if (socketRuleType.isFqdnConfigurationSupported()) {
                    final String hostname = armrAddress.getHostname().toString();
                    storeFqdn(fqdnRules(socketRuleType), hostname, fromPort, toPort, rule, socketRuleType);
                } else {
                    this.ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.fqdnIsNotSupported(socketRuleType.getOperationName().toString()));
                    return false;
                }

            } else if (ArmrPrimitives.toJavaBoolean(armrAddress.hasCidr())) {
                if (socketRuleType.isCidrNotationSupported()) {
                    final ArmrCidr armrCidr = armrAddress.getCidr();
                    final CidrLookupTable<ApipHostHandler> cidrLookupTable = cidrRules(socketRuleType);
                    storeCidr(cidrLookupTable, armrCidr, fromPort, toPort, rule, socketRuleType);
                } else {
                    this.ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.cidrIsNotSupported(socketRuleType.getOperationName().toString()));
                    return false;
                }

            } else {
                // An address with none of IP, hostname or CIDR is rejected through the self test
                // instead of a link error event.
                BuiltInSelfTest.ARMR.failIfEnabled("ARMR Socket did not provide ArmrAddress with IP or the hostname.");
                return false;
            }
        }

        rulesInStorage.add(rule);
        return true;
    }

    /**
     * Matches only accept operations on server sockets whose action has an attribute, targets the
     * connection and carries exactly attributeToMatch; every other shape returns false.
     */
    private static boolean isTcpToSslOrTlsUpgrade(final ArmrSocket rule, final ArmrActionAttribute attributeToMatch) {
        if (ArmrSocketConstants.ACCEPT_KEY.equals(rule.getSocketOperation().getOperationName())
                && ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket())) {
            if (rule.getAction() instanceof ArmrActionWithAttribute) {
                final ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();

                if (ArmrActionTarget.CONNECTION.equals(actionWithAttribute.getTarget())) {
                    final ArmrActionAttribute armrActionAttribute = actionWithAttribute.getAttribute();
                    return attributeToMatch.equals(armrActionAttribute);
                }
            }
        }

        return false;
    }

    /**
     * Both upgrade kinds are rejected with the same link error as other unsupported
     * configurations.
     */
    private boolean addTcpToSslRule(final ArmrSocket rule) {
        this.ruleEventService.processRuleLinkError(rule, "socket rule configuration not supported");
        return false;
    }

    private boolean addTlsUpgradeRule(final ArmrSocket rule) {
        this.ruleEventService.processRuleLinkError(rule, "socket rule configuration not supported");
        return false;
    }


    /**
     * Creates the address's handler on first use and reuses it afterwards, so all rules of one
     * type for one address collect in one handler with their port ranges. This must happen before
     * activate(), since a committed handler has dropped its maker.
     */
    private void store(final IpAddressLookupTable<ApipHostHandler> ipAddressLookupTable, final byte[] address,
                       final int fromPort, final int toPort, final ArmrSocket rule, final SocketRuleType socketRuleType) {
        final ApipHostHandler existingPortMap = ipAddressLookupTable.get(address);
        if (existingPortMap == null) {
            final ApipHostHandler newHandler = new ApipHostHandler(socketRuleType, ruleLimiter, ruleEventService, taintSwitch, taintInformationService);
            newHandler.put(fromPort, toPort, rule);
            ipAddressLookupTable.put(address, newHandler);

        } else {
            existingPortMap.put(fromPort, toPort, rule);
        }
    }

    /**
     * Same create-or-reuse scheme, keyed by the hostname string exactly as the rule gives it.
     */
    private void storeFqdn(final FqdnLookupTable<ApipHostHandler> fqdnLookupTable, final String fqdn,
                           final int fromPort, final int toPort, final ArmrSocket rule, final SocketRuleType socketRuleType) {
        final ApipHostHandler existingPortMap = fqdnLookupTable.get(fqdn);
        if (existingPortMap == null) {
            final ApipHostHandler newHandler = new ApipHostHandler(socketRuleType, ruleLimiter, ruleEventService, taintSwitch, taintInformationService);
            newHandler.put(fromPort, toPort, rule);
            fqdnLookupTable.put(fqdn, newHandler);

        } else {
            existingPortMap.put(fromPort, toPort, rule);
        }
    }

    /**
     * Looks up by CIDR equality but inserts a new wrapper, which builds the block's matcher once
     * for later address checks.
     */
    private void storeCidr(final CidrLookupTable<ApipHostHandler> cidrLookupTable, final ArmrCidr armrCidr,
                           final int fromPort, final int toPort, final ArmrSocket rule, final SocketRuleType socketRuleType) {
        final ApipHostHandler existingPortMap = cidrLookupTable.get(armrCidr);
        if (existingPortMap == null) {
            final ApipHostHandler newHandler = new ApipHostHandler(socketRuleType, ruleLimiter, ruleEventService, taintSwitch, taintInformationService);
            newHandler.put(fromPort, toPort, rule);
            cidrLookupTable.put(new ArmrCidrWrapper(armrCidr), newHandler);

        } else {
            existingPortMap.put(fromPort, toPort, rule);
        }
    }

    /**
     * Null means either no handler for the address or, within it, neither a port handler nor a
     * wildcard handler for this port.
     */
    private static ApipOperationHandler<SocketDescriptor> retrieve(final IpAddressLookupTable<ApipHostHandler> ipRules, final byte[] ipAddress, final int port) {
        final ApipHostHandler existingPortMap = ipRules.get(ipAddress);
        if (existingPortMap == null) {
            return null;
        }

        return existingPortMap.get(port);
    }

    private static ApipOperationHandler<SocketDescriptor> retrieveFqdn(final FqdnLookupTable<ApipHostHandler> fqdnRules, final String host, final int port) {
        final ApipHostHandler existingPortMap = fqdnRules.get(host);
        if (existingPortMap == null) {
            return null;
        }

        return existingPortMap.get(port);
    }

    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    /**
     * Commits each handler, compiling its merged specifications into operation handlers.
     */
    private static void activate(final Collection<ApipHostHandler> handlers) {
        for (final ApipHostHandler handler : handlers) {
            handler.commit();
        }
    }

    /**
     * Must run after all addRule() calls and before checkAccess(); until then every handler's
     * get() returns null, so checks allow everything.
     */
    @Override
    public void activate() {
        activate(this.acceptIpRules.getValues());
        activate(this.bindIpRules.getValues());
        activate(this.connectIpRules.getValues());
        activate(this.serverBindIpRules.getValues());

        activate(this.acceptFqdnRules.getValues());
        activate(this.connectFqdnRules.getValues());

        activate(this.acceptCidrRules.getValues());
        activate(this.connectCidrRules.getValues());
    }

    private static void deactivate(final Collection<ApipHostHandler> handlers) {
        for (final ApipHostHandler handler : handlers) {
            handler.clear();
        }
    }

    /**
     * Clears each handler's compilation report; this relies on a prior activate(), because
     * commit() creates the report.
     */
    @Override
    public void deactivate() {
        deactivate(this.acceptIpRules.getValues());
        deactivate(this.bindIpRules.getValues());
        deactivate(this.connectIpRules.getValues());
        deactivate(this.serverBindIpRules.getValues());

        deactivate(this.acceptFqdnRules.getValues());
        deactivate(this.connectFqdnRules.getValues());

        deactivate(this.acceptCidrRules.getValues());
        deactivate(this.connectCidrRules.getValues());
    }

    /**
     * Two storages are equal when they hold the same successfully added rules, whatever their
     * handlers, activation state or privileged context.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ArmrSocketRuleStorage)) {
            return false;
        }

        final ArmrSocketRuleStorage otherStorage = (ArmrSocketRuleStorage) other;
        return this.rulesInStorage.equals(otherStorage.rulesInStorage);
    }

    /**
     * Hashed from the same rule set as equals() compares.
     */
    @Override
    public int hashCode() {
        return this.rulesInStorage.hashCode();
    }
}
