/*
 * Keeps a handler specification that grows one rule at a time. createOrUpdate reuses the given
 * node, or makes a new one when it is null, and then folds the rule into that node's spec.
 */
package valvirel.core.armr.filesystem;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrRulePriority;

final class FsApiNode<PAYLOAD, R> {
    ApipHandlerSpecification<R> spec;
    ApipOperationHandler<PAYLOAD> handler;

    public static <PAYLOAD, R extends ArmrActionableRule & ArmrDataInputsRule> FsApiNode<PAYLOAD, R> createOrUpdate(
            FsApiNode<PAYLOAD, R> previous, R rule) {
        FsApiNode<PAYLOAD, R> node = previous == null ? new FsApiNode<>() : previous;
        // On a fresh node the spec field is still null, and it is passed to withRule that way
        // together with the ACTION_AND_SEVERITY priority.
        node.spec = ApipHandlerSpecification.withRule(
                node.spec,
                rule,
                ArmrRulePriority.ACTION_AND_SEVERITY);
        return node;
    }
}
