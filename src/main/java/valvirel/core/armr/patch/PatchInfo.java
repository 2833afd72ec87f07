/*
 * Turns one ArmrPatch rule into a patch that the recompiler can query: the constructor parses the
 * rule's location target into a class, member, descriptor or offset, and reads the rule's sorted
 * occurrence numbers, its checksums and an optional Java code block. The matches methods compare a
 * code location against that parsed data, and the occurrence methods answer the occurrence
 * controller's counting checks. compile installs the Java code behind a trampoline key. The on*
 * callbacks report link results for the rule to the rule event service.
 */
package valvirel.core.armr.patch;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

/**
 * Represents all the information we need for a given patch
 * 
 */
final class PatchInfo implements Patch {

	/**
	 * Source rule; equality, the compiled code and every event report go back to this object.
	 */
	private final ArmrPatch patchRule;
	private final ArmrPatchType type;

	/**
	 * Stays null unless the rule's code language equals the Java key, ignoring case; compile then
	 * always returns FAILED.
	 */
	private CodeBlock javaCodeBlock;

	/**
	 * Set according to type: field types fill className and methodName (the field name), call
	 * types also fill desc, and ERROR fills only className; all other types leave these null.
	 */
	private String className, methodName, desc;
	/**
	 * Stays -1 except for INSTRUCTION and LINE patches.
	 */
	private int offset = -1;
	
	private final List<String> checksums;
	/**
	 * Sorted ascending so that containsOccurrence can binary search and index 0 is the smallest;
	 * an empty array means the patch has no occurrence restriction.
	 */
	private final int[] occurrences;
	
	/**
	 * Computed once in the constructor from the app name and the rule.
	 */
	private final int hashCode;
	
	private final ArmrRuleEventService ruleEventService;
	private final JREInfo jreInfo;
	private final ClassInformationService classInformationService;
	private final ClassLoader oceanicStartupStepsLoader;
	private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
	private final CodeBlockLogger codeBlockLogger;
	

	PatchInfo(ArmrPatch patchRule, ArmrRuleEventService ruleEventService, JREInfo jreInfo, ClassInformationService classInformationService, ClassLoader oceanicStartupStepsLoader, ArmrCodeBlockCompiler armrCodeBlockCompiler, CodeBlockLogger codeBlockLogger) {
		this.ruleEventService = ruleEventService;
		this.patchRule = patchRule;
		this.checksums = fetchChecksums(patchRule);

		ArmrLocation location = patchRule.getLocation();

		this.occurrences = fetchSortedOccurences(location);
		this.type = location.getType();
		this.jreInfo = jreInfo;
		this.classInformationService = classInformationService;
		this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
		this.armrCodeBlockCompiler = armrCodeBlockCompiler;
		this.codeBlockLogger = codeBlockLogger;

		// Each type reads the first string or integer found in the location target; the split
		// below cuts at the first '.' and, for calls, at the first '('.
		switch (type) {
			case READSITE:
			case READ:
			case READRETURN:
			case WRITESITE:
			case WRITE:
			case WRITERETURN:
				// Example: "Foo.count" gives dotIndex 3, className "Foo" and methodName "count";
				// desc stays null, which field matching relies on.
				String signature = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
				int dotIndex = signature.indexOf('.');

				this.className = signature.substring(0, dotIndex);
				this.methodName = signature.substring(dotIndex + 1);

				break;
			case CALLSITE:
			case CALL:
			case CALLRETURN:
				signature = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
				dotIndex = signature.indexOf('.');
				// Example: "Foo.bar(I)V" gives dotIndex 3 and descIndex 7, so className is "Foo",
				// methodName is "bar" and desc is "(I)V".
				int descIndex = signature.indexOf('(');

				this.className = signature.substring(0, dotIndex);
				this.methodName = signature.substring(dotIndex + 1, descIndex);
				this.desc = signature.substring(descIndex);

				break;
			case ERROR:
				this.className = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
				break;
			case INSTRUCTION:
			case LINE:
				this.offset = ArmrPrimitives.toJavaInt(ArmrInterpreterUtils.findFirstArmrInteger(location.getTarget()));
				break;
			case ENTRY:
			case EXIT:
				break;
			// Any other type makes construction fail, so no PatchInfo exists for an unsupported
			// location type.
			default:
				throw new IllegalArgumentException("Invalid event type for ARMR patch rule: " + patchRule);
		}

		saveJavaCodeBlock(fetchCodeBlock(patchRule.getCode()));

		this.hashCode = ObjectsUtils.hash(patchRule.getApp().getAppName(), patchRule);
	}

	/**
	 * Copies the import list into strings in iteration order; a null import list gives an empty
	 * array.
	 */
	private CodeBlock fetchCodeBlock(ArmrCode code) {
		List<String> importsList = new ArrayList<String>();
		if(code.getImports() != null) {
			ArmrObjectIterator it = code.getImports().getObjectIterator();
			while(ArmrPrimitives.toJavaBoolean(it.hasNext())) {
				importsList.add(it.next().toString());
			}
		}
		
		return new CodeBlock(code.getLanguage().toString(), 
							 importsList.toArray(new String[0]), 
							 code.getSourceCode().toString(),
							 classInformationService, 
							 oceanicStartupStepsLoader,
							 armrCodeBlockCompiler,
							 codeBlockLogger);
	}

	/**
	 * Returns a sorted array of the configured occurrences; for example [3, 1, 2] becomes [1, 2,
	 * 3], and a null location or an empty list gives an empty array.
	 */
	private int[] fetchSortedOccurences(ArmrLocation location) {
		// null and empty are same
		if(location == null || ArmrPrimitives.toJavaBoolean(location.getOccurrences().isEmpty()))
			return new int[0];

		// The array is sized from the list's size, and the iterator is read exactly that many
		// times.
		int[] occurrences = new int[ArmrPrimitives.toJavaInt(location.getOccurrences().size())];
		ArmrObjectIterator it = location.getOccurrences().getObjectIterator();

		// store in local array and sort it
		for(int i = 0; i < occurrences.length; i++)
			occurrences[i] = ArmrPrimitives.toJavaInt((ArmrInteger) it.next());

		// sorted!
		Arrays.sort(occurrences);

		return occurrences;
	}

	/**
	 * Takes the first string of each checksum entry; a null or empty list gives an empty list,
	 * which the checksum matcher treats as a patch without checksums.
	 */
	private static List<String> fetchChecksums(ArmrPatch patch) {
		ArmrList checksumsArmrList = patch.getFunction().getChecksums();
		if(checksumsArmrList == null || ArmrPrimitives.toJavaBoolean(checksumsArmrList.isEmpty()))
			return Collections.emptyList();

		ArrayList<String> checksums = new ArrayList<String>();
		ArmrObjectIterator it = checksumsArmrList.getObjectIterator();
		while(ArmrPrimitives.toJavaBoolean(it.hasNext()))
			checksums.add(ArmrInterpreterUtils.findFirstArmrString(it.next()).toString());

		return checksums;
	}

	/**
	 * Only a Java block is kept; a block in any other language leaves javaCodeBlock null.
	 */
	private void saveJavaCodeBlock(CodeBlock jcb) {
		if(jcb != null && jcb.getLanguage().equalsIgnoreCase(ArmrGeneralConstants.JAVA_KEY.toString()))
			this.javaCodeBlock = jcb;
	}

	@Override
	public String toString() {
		// Gives the location followed by '@' and the rule's function name, for example a call
		// patch on Foo.bar(I)V shows "CALL:Foo.bar(I)V" before the '@'.
		return "PatchInfo[" + locationToString() + "@" + this.patchRule.getFunction().getFunctionName() + "]";
	}

	/**
	 * Class-based types show ":class", then ".member" and the descriptor where present;
	 * INSTRUCTION and LINE show ":offset"; ENTRY and EXIT show only the type.
	 */
	private String locationToString() {
		StringBuilder builder = new StringBuilder();
		builder.append(type);

		if(className != null) {
			builder.append(":").append(className);

			if(methodName != null)
				builder.append(".").append(methodName);

			if(desc != null)
				builder.append(desc);
		} else if(type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE)
			builder.append(":").append(offset);
		return builder.toString();
	}

	/**
	 * @return true if code block has java source code
	 */
	boolean hasJavaCodeBlock() {
		return javaCodeBlock != null;
	}

	/**
	 * Returns FAILED when there is no Java block, when the block compiles to null, or when the
	 * trampoline cannot be installed. On success, the result carries the key under which the
	 * compiled code was installed.
	 */
	@Override
	public CompileResult compile(ClassLoader recompiledClassClassLoader, byte[] currentClass) {
		// don't work if there's no java code
		if(!hasJavaCodeBlock())
			return CompileResult.FAILED;

		CodeImpl codeImpl = javaCodeBlock.compile(
				ruleEventService, 
				patchRule, 
				recompiledClassClassLoader, 
				patchRule.getFunction().getFunctionName().toString(), 
				currentClass,
				jreInfo);
		
		// this would only be null if compilation fails
		if(codeImpl == null) {
			return CompileResult.FAILED;
		}
		// The compiled code receives the rule and the event service before it is registered.
		codeImpl.patchRule = patchRule;
		codeImpl.ruleEventService = ruleEventService;

		// The same key is used to register the code and is returned to the caller in the
		// CompileResult.
		long patchKey = CodeBlockTrampoline.nextPatchKey();
		Throwable error = CodeBlockTrampoline.installTrampoline(patchKey, codeImpl);
		if(error != null) {
			// An install error is also reported through the ARMR_PATCH self-test when that test is
			// enabled.
			BuiltInSelfTest.ARMR_PATCH.failIfEnabled(error, "Compilation failed or failed to install trampoline");
			return CompileResult.FAILED;
		}

		return new CompileResult(patchKey);
	}

	///////////////////////////
	// GETTERS
	///////////////////////////

	public ArmrPatch getArmrPatchRef() {
		return patchRule;
	}

	@Override
	public ArmrPatchType getType() {
		return type;
	}

	@Override
	public String getClassNameOfLocation() {
		return className;
	}

	/**
	 * @return True if this Patch is an entry or an exit patch of the given type.
	 * 		For a patch to be an entry or exit, its type has to be {@link ArmrPatchType#ENTRY} or {@link ArmrPatchType#EXIT}.
	 */
	@Override
	public boolean matches(ArmrPatchType type) {
		// Patches of any other type never match here, even when the type passed in is ENTRY or
		// EXIT.
		if(!(this.type == ArmrPatchType.ENTRY || this.type == ArmrPatchType.EXIT))
			return false;
		return this.type == type;
	}

	/**
	 * @return True if this patch is a member field access and hence matches the
	 * 		arguments.  A patch matches a member field namely field read, write or
	 * 		access sites.
	 */
	@Override
	public boolean matches(ArmrPatchType readOrWrite, String className, String member) {
		if(!(
				type == ArmrPatchType.READSITE || type == ArmrPatchType.READ || type == ArmrPatchType.READRETURN
				||
				type == ArmrPatchType.WRITESITE || type == ArmrPatchType.WRITE || type == ArmrPatchType.WRITERETURN
			)
		)
			return false;
		
		// desc is passed as null, and field patches keep desc null, so the comparison covers only
		// the class and the field name.
		return matchSignature(readOrWrite, className, member, null);
	}

	@Override
	public boolean matches(ArmrPatchType enterOrExit, String className, String method, String desc) {
		if(!(type == ArmrPatchType.CALLSITE || type == ArmrPatchType.CALL || type == ArmrPatchType.CALLRETURN))
			return false;
		return matchSignature(enterOrExit, className, method, desc);
	}

	/**
	 * Needs the exact type plus null-tolerant equality of class, member and descriptor; for
	 * example, a CALL patch on Foo.bar(I)V does not match a CALLSITE query with the same
	 * signature.
	 */
	private boolean matchSignature(ArmrPatchType type, String className, String member, String desc) {
		if(this.type != type)
			return false;

		return ObjectsUtils.equals(this.className, className) 
				&& ObjectsUtils.equals(this.methodName, member) 
				// can be null in case of fields
				&& ObjectsUtils.equals(this.desc, desc);
	}
	
	/**
	 * @return True if this Patch matches the instruction or line number passed into this method.
	 * 		The Patch must be of the same type ({@link ArmrPatchType#INSTRUCTION} or {@link ArmrPatchType#LINE}).
	 */
	@Override
	public boolean matches(ArmrPatchType lineOrInstruction, int offset) {
		if(!(type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE))
			return false;
		// Needs both the same type and the same offset, so a LINE patch for 12 never matches an
		// INSTRUCTION query for 12.
		return type == lineOrInstruction && this.offset == offset;
	}

	///////////////////////////
	// OVERRIDDEN
	///////////////////////////

	@Override
	public List<String> getChecksums() {
		return checksums;
	}

	@Override
	public int[] getOccurrences() {
		return occurrences;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when their rules are equal, whatever services they were built
		// with.
		if(!(obj instanceof PatchInfo))
			return false;

		PatchInfo other = (PatchInfo) obj;
		return ObjectsUtils.equals(this.patchRule, other.patchRule);
	}

	/**
	 * Example: with occurrences [2, 5], count 5 is found and returns true, while count 3 gives a
	 * negative search result and returns false.
	 */
	@Override
	public boolean containsOccurrence(int occurrence) {
		// empty means all
		if(occurrences.length == 0)
			return true;

		int sought = Arrays.binarySearch(occurrences, occurrence);
		return sought >= 0;
	}

	/**
	 * Checks only the smallest occurrence: with [2, 5], 1 returns false and 2 returns true. When
	 * this is false for a patch that was never active, the occurrence controller reports it as
	 * skipped.
	 */
	@Override
	public boolean containsOccurrencesLessThanOrEqualTo(int occurrenceNo) {
		if(occurrences.length == 0)
			return false;
		// smallest element
		return occurrences[0] <= occurrenceNo;
	}

	/**
	 * Reports the rule as linked; PatchController calls this only the first time a patch is marked
	 * applied.
	 */
	@Override
	public void onApplied() {
		ruleEventService.processRuleLink(patchRule);
	}

	/**
	 * Example message: occurrences [4, 6] with lastOcc 3 reads "occurrences [4, 6] exceed the
	 * maximum occurrence count 3".
	 */
	@Override
	public void onLinkSkippedDueToOccurences(int lastOcc) {
		ruleEventService.processRuleLinkSkipped(patchRule, 
				"occurrences " + Arrays.toString(getOccurrences()) +
				" exceed the maximum occurrence count " + lastOcc);
	}

	@Override
	public void onSuppressedByOtherPatchAtTheSameLocation() {
		ruleEventService.processRuleLinkSkipped(patchRule, 
				"suppressing patch since other patches have already consumed the event");
	}

	/**
	 * Reported as a link error rather than a skip, because the class checksum, not the patch,
	 * caused the failure.
	 */
	@Override
	public void onClassChecksumUnavailable() {
		ruleEventService.processRuleLinkError(patchRule,
				"an internal problem occurred while computing the checksum");
	}

	/**
	 * The message quotes each configured checksum and then the computed one, for example none of
	 * ["ab", "cd"] matching "ef12".
	 */
	@Override
	public void onChecksumMismatch(String className, String checksum) {
		List<String> checksums = StringUtils.surroundEach(getChecksums(), "\"");
		String message = "none of the configured checksums [" + StringUtils.join(checksums, ", ") + "] " +
				"match the computed checksum \"" + checksum + "\" for class " + className;
		ruleEventService.processRuleLinkSkipped(patchRule, message);
	}

	/**
	 * Reported as a link error.
	 */
	@Override
	public void onAbstractOrNativeMethod() {
		ruleEventService.processRuleLinkError(patchRule, "Cannot patch abstract or native method");
	}
}
