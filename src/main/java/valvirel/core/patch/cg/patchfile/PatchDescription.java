/*
 * Pairs a parsed ClassPatch with a name. The loader supplies the archive's name, which is shared
 * by every patch read from that archive.
 */
package valvirel.core.patch.cg.patchfile;

public final class PatchDescription {
	private final String name;
	private final ClassPatch patchBody;

	public PatchDescription(final String name, final ClassPatch patchBody) {
		this.name = name;
		this.patchBody = patchBody;
	}

	public String getName() {
		return name;
	}
	
	public ClassPatch getPatchBody() {
		return patchBody;
	}
}
