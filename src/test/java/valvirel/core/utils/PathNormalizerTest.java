package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import valvirel.core.armr.filesystem.FileLookupTree;

/**
 * A filesystem rule for a path also covers every spelling of that path that leads to the same
 * file: "." and ".." segments and repeated separators are resolved before the rule lookup.
 */
class PathNormalizerTest {

    @Test
    void ruleForAFileCoversDotSegmentsAndRepeatedSeparators() {
        final FileLookupTree<String> tree = new FileLookupTree<>(false);
        tree.getNodeForPattern("/etc/passwd").setValue("passwd rule");

        assertEquals("passwd rule", tree.lookup("/tmp/../etc/./passwd"));
        assertEquals("passwd rule", tree.lookup("//etc//passwd/"));
        // ".." at the root stays at the root, so an absolute path never climbs above "/".
        assertEquals("passwd rule", tree.lookup("/../../etc/passwd"));
        // This resolves to "/etc/shadow", which has no rule of its own.
        assertNull(tree.lookup("/etc/passwd.d/../shadow"));
    }

    @Test
    void relativePathKeepsItsLeadingParentSegments() {
        // A relative path has no root to stop at, so the surplus ".." is kept.
        assertEquals("../b", PathNormalizer.normalize("a/../../b"));
        assertEquals("c", PathNormalizer.normalize("./a/../c/."));
        assertEquals("/", PathNormalizer.normalize("/a/.."));
    }
}
