/*
 * Opens JDK packages to the agent's own module. A package name is looked up among the boot layer's
 * modules, and a class is mapped to its own module when that module is named. Both paths end in
 * addOpens, which redefines the module through ModuleSupport.openPackage, so the Instrumentation
 * must be set first.
 */
package valvirel.core.env;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

/**
 * Opens packages to the module of the agent's classes, the unnamed module of the agent loader.
 */
public final class ModuleSupportImpl extends ModuleSupport {

    private final boolean trace;
    private final Module agentModule = ModuleSupportImpl.class.getModule();

    /**
     * @param trace print every package opened, and every package not found
     */
    public ModuleSupportImpl(boolean trace) {
        this.trace = trace;
    }

    @Override
    protected void addOpensForJREImpl(String[] packageNames) {
        for (String packageName : packageNames) {
            Module module = findBootModule(packageName);
            if (module != null) {
                addOpens(module, packageName);
            }
            else if (trace) {
                ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TRACE_MODULE_SUPPORT, "no module holds package " + packageName);
            }
        }
    }

    @Override
    protected void addOpensForClassImpl(Class<?> clazz) {
        Module module = clazz.getModule();
        // Unnamed modules open all their packages already.
        if (module.isNamed()) {
            addOpens(module, clazz.getPackageName());
        }
    }

    private void addOpens(Module module, String packageName) {
        // The check stops a package that is already open, such as one opened by an earlier call,
        // from redefining the module again or adding another trace line.
        if (module.isOpen(packageName, agentModule)) {
            return;
        }
        openPackage(module, packageName, agentModule);
        if (trace) {
            ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TRACE_MODULE_SUPPORT, "opened " + module.getName() + '/' + packageName + " to " + agentModule);
        }
    }

    private static Module findBootModule(String packageName) {
        // A layer holds a package in at most one module, so the first match is the only one.
        for (Module module : ModuleLayer.boot().modules()) {
            if (module.getPackages().contains(packageName)) {
                return module;
            }
        }
        return null;
    }
}
