/*
 * Declares a test of whether a patch matches a search key of type T.
 */
package valvirel.core.armr.patch;

interface MatcherRule <T> {
    public boolean match(Patch patch, T searchKey);
}
