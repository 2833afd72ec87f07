/*
 * Pairs the merged rule specification for one hostname, or for the wildcard, with the handler that
 * activation compiles from it.
 */
package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;

final class ApipDnsRuleWrapper {
    ApipHandlerSpecification<ArmrDns> specification;
    ApipOperationHandler<String> dnsHandler;
}
