/*
 * Holds patch rules, grouped by the slash-notation name of the class they target, and turns them
 * on or off for the running program. addRule only stages rules in patchesToCommit. activate
 * publishes that map as patches and, once the environment is booted, redefines every loaded class
 * that has patches through the recompiler. deactivate reports each live rule as unloaded and
 * redefines the same classes again with an empty map. getPatchesForClass reads whichever map is
 * currently published.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

@SuppressWarnings({"unchecked", "WeakerAccess", "OverlyComplexClass", "ThisEscapedInObjectConstruction"})
class PatchRuleStorage
		implements ArmrStorage<ArmrPatch>, ComplexStorage {
	private final ArmrRuleEventService ruleEventService;
	private final Recompiler recompiler;
	private final JREInfo jreInfo;
	private final BootCheck bootCheck;
	private final ClassLoader oceanicStartupStepsLoader;
	private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
	private final CodeBlockLogger codeBlockLogger;
	// Staging map filled by addRule; each key is a class name such as a/b/C, and each value holds
	// that class's patches keyed by member.
	private final Map<String, ClassPatchAccessor> patchesToCommit;
	// Published map read by getPatchesForClass; it starts empty and, after activate, is the same
	// map instance as patchesToCommit, not a copy.
	private Map<String, ClassPatchAccessor> patches;

	PatchRuleStorage(ArmrRuleEventService ruleEventService, Recompiler recompiler, JREInfo jreInfo, BootCheck bootCheck,
			ClassLoader oceanicStartupStepsLoader, ArmrCodeBlockCompiler armrCodeBlockCompiler, CodeBlockLogger codeBlockLogger) {
		this.ruleEventService = ruleEventService;
		this.patchesToCommit = new HashMap<>();
		this.patches = Collections.emptyMap();
		this.recompiler = recompiler;
		this.jreInfo = jreInfo;
		this.bootCheck = bootCheck;
		this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
		this.armrCodeBlockCompiler = armrCodeBlockCompiler;
		this.codeBlockLogger = codeBlockLogger;
	}

	@Override
	public boolean addRule(ArmrPatch rule) {
		PatchInfo patch = new PatchInfo(
				rule, ruleEventService, jreInfo,
				recompiler.getClassInformationService(),
				oceanicStartupStepsLoader, this.armrCodeBlockCompiler, this.codeBlockLogger);
		// A rule without a Java code block is reported as skipped and unloaded, and is not stored.
		if (!patch.hasJavaCodeBlock()) {
			ruleEventService.processRuleLinkSkipped(rule, "patch does not have a Java code block");
			ruleEventService.processRuleUnload(rule);
			return false;
		}
		// The function name is split at the first '.' and the first '(', so the class part must
		// not contain dots. For example, "a/b/C.run()V" gives class a/b/C, member run and
		// descriptor ()V.
		String function = rule.getFunction().getFunctionName().toString();
		int classNameEndIndex = function.indexOf('.');
		int descStartIndex = function.indexOf('(');
		if (classNameEndIndex < 0 || descStartIndex < 0) {
			throw new IllegalArgumentException("Invalid function '" + function + "'");
		}
		String classNameInSlashNotation = function.substring(0, classNameEndIndex);
		ClassPatchAccessor classPatch = patchesToCommit.get(classNameInSlashNotation);
		if (classPatch == null) {
			classPatch = new ClassPatchAccessor(classNameInSlashNotation);
			patchesToCommit.put(classNameInSlashNotation, classPatch);
		}
		String memberName = function.substring(classNameEndIndex + 1, descStartIndex);
		String memberDesc = function.substring(descStartIndex);
		MemberInfo memberInfo = new MemberInfo(memberName, memberDesc);
		classPatch.putPatch(memberInfo, patch);
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Staged rules count too, so this stays false after deactivate while patchesToCommit still
		// holds rules.
		return patches.isEmpty() && patchesToCommit.isEmpty();
	}

	private static String decodeName(Class clazz) {
		// Turns a binary name into slash form, e.g. java.lang.String becomes java/lang/String; '$'
		// in nested class names is kept.
		return clazz.getName().replace('.', '/');
	}

	// Adds to redefineGroup only the loaded classes whose slash name is a key of the given map;
	// null array entries are skipped.
	private void addClassesToRedefineGroup(Map<String, ClassPatchAccessor> patches, HashSet<Class> redefineGroup,
			Class[] classes) {
		for (Class clazz : classes) {
			if (clazz == null) {
				continue;
			}
			String slashClassName = decodeName(clazz);
			if (patches != null && patches.containsKey(slashClassName)) {
				redefineGroup.add(clazz);
			}
		}
	}

	@Override
	public boolean activate() {
		// Before boot there is nothing to redefine, so the staged map is only published.
		if (bootCheck.isNotBooted()) {
			patches = patchesToCommit;
			return true;
		}
		int totalSize = 0;
		for (ClassPatchAccessor classPatch : patchesToCommit.values()) {
			totalSize += classPatch.totalPatches();
			// Each class accessor is locked before its class is redefined.
			classPatch.lockForModification();
		}
		CodeBlockTrampoline.updateTimestamp(totalSize);
		HashSet<Class> redefineGroup =
				Recompiler.makeContainerForClasses((patchesToCommit == null ? 0 : patchesToCommit.size()) + 10);
		Class[] allClasses = recompiler.getClassInformationService().getAllLoadedClasses();
		addClassesToRedefineGroup(patchesToCommit, redefineGroup, allClasses);
		// The map is published before the reload, so any lookup made while reloadAll runs already
		// sees the new patches. If the reload fails, the map is emptied again.
		patches = patchesToCommit;
		if (reloadAll(redefineGroup)) {
			return true;
		}
		patches = Collections.emptyMap();
		return false;
	}

	@Override
	public void deactivate() {
		CodeBlockTrampoline.updateTimestamp(0);
		HashSet<Class> redefineGroup = Recompiler.makeContainerForClasses(patches.size() + 10);
		Class[] allClasses = recompiler.getClassInformationService().getAllLoadedClasses();
		addClassesToRedefineGroup(patches, redefineGroup, allClasses);
		for (ClassPatchAccessor accessor : patches.values()) {
			for (Patch patch : accessor.getAllPatches()) {
				ruleEventService.processRuleUnload(((PatchInfo)patch).getArmrPatchRef());
			}
		}
		patches = Collections.emptyMap();
		// The reload result is ignored here, and patchesToCommit is not cleared.
		reloadAll(redefineGroup);
	}

	// Any Throwable from the recompiler is reported to the ARMR self test when it is enabled, then
	// returned as false instead of being propagated.
	private boolean reloadAll(Set<Class> toReload) {
		try {
			recompiler.reloadAll(toReload);
			return true;
		}
		catch (Throwable failed) {
			BuiltInSelfTest.ARMR.failIfEnabled(failed);
			return false;
		}
	}

	public ClassPatchAccessor getPatchesForClass(String slashName) {
		// Lookups must use slash names; dotted names fail only when the self test is enabled.
		if (BuiltInSelfTest.ARMR.isEnabled() && slashName.indexOf('.') >= 0) {
			BuiltInSelfTest.ARMR.fail("Invalid class name '" + slashName + "' for patch lookup");
		}
		ClassPatchAccessor patchesForClass;
		if ((patchesForClass = patches.get(slashName)) == null) {
			// Unknown classes get the shared empty accessor rather than null.
			return EMPTY_STORAGE;
		}
		return patchesForClass;
	}

	private static final ClassPatchAccessor EMPTY_STORAGE = new ClassPatchAccessor();

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PatchRuleStorage)) {
			return false;
		}
		PatchRuleStorage otherStorage = (PatchRuleStorage)other;
		// Equality and hashCode use only the staged rules and ignore the published map.
		return this.patchesToCommit.equals(otherStorage.patchesToCommit);
	}

	@Override
	public int hashCode() {
		return patchesToCommit.hashCode();
	}
}
