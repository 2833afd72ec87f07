package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.utils.WindowsFileSystem;

/**
 * Windows variant whose lookup tree is built with the true flag, and which adds an 8.3 short-name
 * check when no handler matches.
 */
class WindowsFilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
        extends FilesystemRulesWithAPIProtect<PAYLOAD, T> {
    private final SystemEventService systemEventService;

    /**
     * Creates an instance of {@linkplain WindowsFilesystemRulesWithAPIProtect}
     *
     * @param pathReader                        to read path patterns from a descriptor
     * @param builder                           to build APIProtect handlers
     * @param payloadPathextractor              to read path from a payload
     * @param taintStringExtractor              to read a string fragment to use for taint augmentation
     * @param systemEventService                to generate system events when a short filename access is denied
     */
    WindowsFilesystemRulesWithAPIProtect(
            PathPatternReader<T> pathReader,
            ApipOperationHandlerMaker<PAYLOAD, T> builder,
            FilesystemRulesWithAPIProtect.PayloadPathExtractor<PAYLOAD> payloadPathextractor,
            TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor,
            SystemEventService systemEventService
    ) {
        super(pathReader, builder, payloadPathextractor, taintStringExtractor, new FileLookupTree<>(true));
        this.systemEventService = systemEventService;
    }

    /**
     * Allows the access if the lookup tree is empty. Otherwise denies the access when the payload path
     * contains a windows short filename.
     *
     * @see FilesystemRulesWithAPIProtect#checkAccessWhenHandlerNotFound(Object)
     */
    @Override
    protected boolean checkAccessWhenHandlerNotFound(PAYLOAD payload) {
        // With no rules loaded nothing is protected, so even short names are allowed and no event
        // is raised.
        if (fileLookupTree.isEmpty()) {
            return true;
        }
        final String path = payloadPathExtractor.getFilePath(payload);
        // A short name could reach a file under a different spelling than the configured patterns,
        // so any such path is denied whenever rules exist.
        if (WindowsFileSystem.containsWindowsShortFilename(path)) {
            createWindowsShortFileNameEvent(path);
            return false; //deny
        }
        return true;
    }

    /**
     * Function to create event log for WindowsFileSystem deny when short windows filesystem
     * contents used in path.
     */
    private void createWindowsShortFileNameEvent(String path) {
        String message = "on Windows access to files using the automatically " +
                "generated 8.3 filename is NOT allowed, attempt was made using " + path;
        // This is an engine event, not a rule event: it is tied to no rule and does not go through
        // the rule limiter.
        EngineEvent event = new EngineEvent(CefEventType.EXECUTE_RULE, CefSeverity.VERY_HIGH);
        event.addExtension("securityFeature", ArmrSecurityFeature.FILESYSTEM_READ.getCefSecurityFeatureLabel());
        event.addExtension("path", path);
        // Reports the protect action because the access is denied at this point.
        event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
        event.addExtension("msg", message);
        systemEventService.processEngineEvent(event);
    }
}
