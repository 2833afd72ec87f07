package valvirel.core.armr.library;

import renlera.api.library.ArmrLibrary;

import valvirel.core.armr.handler.OperationHandler;

/**
 * Contains the ArmrLibrary and OperationHandler that can be used for a given library.
 *
 */
final class LibraryRuleNode {

    ArmrLibrary rule;
    /**
     * Null until the owning storage is activated; checkAccess relies on activation having run.
     */
    OperationHandler<String> handler;
    
}
