/*
 * Base for recompiler parts that work on one class at a time. Every accessor delegates to the
 * RecompilerClassVisitor held in cv. visitClassEnd sets cv to null, so after it getClassVisitor
 * returns null and the other accessors fail.
 */
package valvirel.core.recompiler;

abstract class Consumer {

	protected RecompilerClassVisitor cv;

	protected Consumer(final RecompilerClassVisitor cv) {
		this.cv = cv;
	}

	public void visitClassEnd() {
		cv = null;
	}

	/**
	 * Created on first use and kept; each toMemberInfo call refills this one instance through set
	 * instead of allocating a MemberInfo for every member.
	 */
	private MemberInfo reusableMemberInfo;

	public final MemberInfo toMemberInfo(final String name, final String desc) {

		if (reusableMemberInfo == null) {
			reusableMemberInfo = new MemberInfo();
		}

		return reusableMemberInfo.set(name, desc);
	}

	public RecompilerClassVisitor getClassVisitor() {
		return cv;
	}

	public RecompiledClass getRecompiledClass() {
		return cv.getRecompiledClass();
	}

    public final ClassWriterVisitor getClassWriter() {
        return cv.getClassWriter();
    }

	public final ClassReaderVerifier getClassReader() {
		return getClassVisitor().getClassReader();
	}

	public final ClassFileInfo getClassFileInfo() {
		return cv.getClassFileInfo();
	}

	public final int getMajorVersion() {
		return getClassReader().getMajorVersion();
	}

	public final int getClassModifiers() {
	    return cv.getModifiers();
	}

	public final String getClassName() {
		return cv.getClassName();
	}

	public final String getSuperclassName() {
		return cv.getSuperclass();
	}

	public final String[] getInterfaces() {
		return cv.getInterfaces();
	}

}
