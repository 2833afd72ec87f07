/*
 * Records patches as they are seen and decides whether a patch matches its occurrence; NO_COUNTER
 * records nothing and accepts every patch.
 */
package valvirel.core.armr.patch;

interface OccurrenceCounter {

    public static final OccurrenceCounter NO_COUNTER =
            new OccurrenceCounter() {

                @Override
                public void seenPatch(Patch patch) {}

                @Override
                public boolean matchesOccurrence(Patch patch) {
                    return true;
                }
            };

    public void seenPatch(Patch patch);

    public boolean matchesOccurrence(Patch patch);
}
