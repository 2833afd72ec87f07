/*
 * Groups the patches registered for one class, indexed by member and also collected in one set,
 * and records whether any patch carries checksums or occurrences. Patches are added with putPatch
 * while the accessor is mutable. lockForModification then wraps every member list, the member map
 * and the set as unmodifiable views, after which putPatch fails. filter builds a new accessor from
 * the patches a matcher accepts and locks it before returning it.
 */
package valvirel.core.armr.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ObjectsUtils;

/**
 * Stores information about a class and patches associated to this class
 * The access to patches is not directly to allow controlled read/write access
 * and allow unmodifiable collection of patches
 * Some informations are cached (hasChecksum and hasOccurrences)
 */
 final class ClassPatchAccessor
{
	private final String className;
	private Map<MemberInfo, List<Patch>> memberPatches;
	private Set<Patch> allPatches;
	/**
	 * Set once any added patch has a non-empty checksum collection and never cleared, so the flag
	 * covers every patch added so far.
	 */
	private boolean hasChecksum = false;
	private boolean hasOccurrences = false;

	/** used for empty list of class patches */
	public ClassPatchAccessor()
	{
		// Only the empty set is assigned here, so totalPatches returns 0 and isEmpty returns true;
		// the member map is left unset.
		className = "";
		allPatches = Collections.emptySet();
	}
	
	ClassPatchAccessor(String className_)
	{	
		// "a.b.C" becomes "a/b/C". Names already in slash form pass through unchanged, which
		// filter relies on when it passes its own className.
		className = className_.replace('.', '/'); // class names come with dots
		memberPatches = new HashMap<MemberInfo, List<Patch>>();
		allPatches = new HashSet<Patch>();
	}

	void putPatch(MemberInfo memberInfo, Patch patch)
	{
		// Lists are created lazily per member. The same patch added twice appears twice in the
		// list but only once in allPatches, so totalPatches counts distinct patches.
		List<Patch> list = memberPatches.get(memberInfo);
		if (list == null)
		{
			list = new ArrayList<Patch>();
			memberPatches.put(memberInfo, list);
		}

		list.add(patch);
		allPatches.add(patch);
		if (!patch.getChecksums().isEmpty())
			hasChecksum = true;
		if (patch.getOccurrences().length != 0)
			hasOccurrences = true;
	}

	 int totalPatches()
	{
		return allPatches.size();
	}


	public Set <Patch> getAllPatches()
	{
		// Only the mutable HashSet from the main constructor needs wrapping. The empty set and a
		// locked set are already unmodifiable and are returned as they are.
		return allPatches instanceof HashSet ? Collections.unmodifiableSet(allPatches) : allPatches;
	}

	public boolean isEmpty()
	{
		return allPatches.isEmpty();
	}

	List <Patch> getPatchesForMember(MemberInfo member)
	{
		// Returns null for a member that has no patches.
		return memberPatches.get(member);
	}

	boolean hasChecksum()
	{
		return hasChecksum;
	}

	boolean hasOccurrences()
	{
		return hasOccurrences;
	}

	void lockForModification()
	{
		// Replacing the value of an existing key is not a structural change, so the puts inside
		// this keySet loop do not disturb the iteration.
		for (MemberInfo mi : memberPatches.keySet())
		{
			List<Patch> patches = Collections.unmodifiableList(memberPatches.get(mi));
			memberPatches.put(mi, patches);
		}
		memberPatches = Collections.unmodifiableMap(memberPatches);
		allPatches = Collections.unmodifiableSet(allPatches);
	}
	
	ClassPatchAccessor filter(PatchMatcher <?> matcher)
	{
		// The checksum and occurrence flags of the result are recomputed from the kept patches
		// only.
		ClassPatchAccessor filteredPatches = new ClassPatchAccessor(className);
		for (MemberInfo mi : memberPatches.keySet())
		{
			for (Patch patch : memberPatches.get(mi))
			{
				if (matcher.matches(patch))
					filteredPatches.putPatch(mi, patch);
			}
		}
		filteredPatches.lockForModification();
		return filteredPatches;
	}

	@Override
	public String toString()
	{
		return "ClassPatchInfo[" + className + ":" + memberPatches + ']';
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (! (other instanceof ClassPatchAccessor))
			return false;
		ClassPatchAccessor otherClassPatchAccessor = (ClassPatchAccessor) other;
		// Equality uses the class name and the patch set; the per-member grouping and the flags
		// are not compared.
		return ObjectsUtils.equals(className, otherClassPatchAccessor.className) && allPatches.equals(otherClassPatchAccessor.allPatches);
	}

	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(className, allPatches);
	}
}
