/*
 * Checks that patterns stored through the same wildcard parsing the rule storages use match
 * request URIs by where the star stood: a trailing star matches by prefix, a leading one by
 * suffix, stars on both sides anywhere in the URI, and no star only the exact URI. Each test
 * builds its own table through add. The remaining tests cover a lone star, precedence among
 * overlapping entries, duplicate patterns and order-independent equality.
 */
package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * URI patterns of the http and sanitization rules are stored without their wildcards, together
 * with where the wildcards stood, and looked up by request URI.
 */
class UriPathWithWildcardLookupTableTest {

    @Test
    void wildcardPositionDecidesHowTheUriMatches() {
        final UriPathWithWildcardLookupTable<String> table = new UriPathWithWildcardLookupTable<>();
        add(table, "/shop/*", "under shop");
        add(table, "*.jsp", "jsp pages");
        add(table, "*admin*", "admin anywhere");
        add(table, "/login", "login only");
        // The backslash makes the first star literal, so only the trailing star is a wildcard:
        // "/a*bc" matches, while "/abc", lacking the literal star, does not.
        add(table, "/a\\*b*", "escaped star");

        assertEquals("under shop", table.match("/shop/cart"));
        assertEquals("jsp pages", table.match("/blog/index.jsp"));
        assertEquals("admin anywhere", table.match("/x/admin/users"));
        assertEquals("login only", table.match("/login"));
        assertEquals("escaped star", table.match("/a*bc"));

        // Each miss mirrors one pattern above: "/shop/" must start the URI, ".jsp" must end it,
        // and "/login" allows nothing after it.
        assertNull(table.match("/blog/shop/cart"));
        assertNull(table.match("/index.jspx"));
        assertNull(table.match("/login/again"));
        assertNull(table.match("/abc"));
        // A null URI yields no match rather than an exception.
        assertNull(table.match(null));
    }

    @Test
    void loneWildcardMatchesEveryUri() {
        final UriPathWithWildcardLookupTable<String> table = new UriPathWithWildcardLookupTable<>();
        add(table, "*", "all");

        assertEquals("all", table.match("/anything/at/all"));
    }

    @Test
    void firstEntryWinsAndTheSamePatternIsStoredOnce() {
        final UriPathWithWildcardLookupTable<String> table = new UriPathWithWildcardLookupTable<>();
        assertTrue(add(table, "/api/*", "first"));
        assertTrue(add(table, "/api/v1/*", "second"));
        // Adding a pattern already stored returns false, and its new value "again" is not kept.
        assertFalse(add(table, "/api/*", "again"));

        // Both prefixes fit this URI, and the entry added first wins even though the later one is
        // longer.
        assertEquals("first", table.match("/api/v1/orders"));
    }

    @Test
    void tablesWithTheSameEntriesAreEqualInAnyOrder() {
        final UriPathWithWildcardLookupTable<String> one = new UriPathWithWildcardLookupTable<>();
        final UriPathWithWildcardLookupTable<String> other = new UriPathWithWildcardLookupTable<>();
        add(one, "/a*", "a");
        add(one, "*b", "b");
        add(other, "*b", "b");
        add(other, "/a*", "a");

        // Equality and hash code do not depend on insertion order, but one extra entry makes the
        // tables unequal.
        assertEquals(one, other);
        assertEquals(one.hashCode(), other.hashCode());

        add(other, "/c", "c");
        assertFalse(one.equals(other));
    }

    /**
     * Stores the pattern the way the rule storages do.
     */
    private static boolean add(UriPathWithWildcardLookupTable<String> table, String pattern, String value) {
        // The location is found on the raw pattern before its wildcards are stripped, because
        // stripping removes the stars that mark it.
        final UriWildcardLocation location = URIUtils.findWildcardLocation(pattern);
        return table.add(URIUtils.extractUriPathWithoutWildcards(pattern, location), location, value);
    }
}
