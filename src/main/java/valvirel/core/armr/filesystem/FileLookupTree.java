package valvirel.core.armr.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.StringUtils;

/**
 * Lookup tree to find rules for a given file path.
 *
 * Each node in this tree represents a 1-char long sub-path of the path of the accessed file.
 *
 * A rule will match a path that contains all subsequent nodes of the rule.
 *
 * Special case for wildcards - all children after a '*' element will be considered valid latest iff.
 * the level of the iterated node is less than the level of the accessed file (i.e. all elements after the
 * wildcard belong to the file name. This prevents the nested path to be considered valid when in reality
 * the application does not have access to the directory where the file resides
 *
 * On wildcard rules path nodes with a 'null' value are not considered
 */
public final class FileLookupTree<T> {

    private static final char WILDCARD_CHARACTER = '*';

    private static final char FILE_EXTENSION_PREFIX = '.';

    private final boolean isWindowsFS;

    private final FilePathCaseSensitivity filePathCaseSensitivity;

    private final Node<T> root;

    /**
     * The Windows flag selects upper-casing of both patterns and lookup paths, so matching there
     * ignores case.
     */
    public FileLookupTree(boolean isWindows) {
        isWindowsFS = isWindows;
        filePathCaseSensitivity = FilePathCaseSensitivity.getInstance(isWindows);
        // The root holds the empty pattern: a null or empty pattern attaches its value here.
        root = new Node<>('\0' /* null */);
    }

    /**
     * Builds one node per character of the pattern, reusing shared prefixes, and returns the last
     * node so the caller can set or merge its value. Case folding here must match the one in
     * lookup, or stored patterns would never be found.
     */
    public Node<T> getNodeForPattern(String pattern) {
        if (StringUtils.isNullOrEmpty(pattern)) {
            return root;
        }

        pattern = filePathCaseSensitivity.applyOsCaseSensitivity(pattern);

        Node<T> currentNode = root;
        for (int index = 0; index < pattern.length(); index++) {
            char currentChar = pattern.charAt(index);

            Node<T> child = currentNode.getChildNode(currentChar);
            if (child == null) {
                child = new Node<>(currentChar);
                currentNode.addChildNode(child);
            }

            currentNode = child;
        }

        return currentNode;
    }

    public T lookup(String lookupPath) {

        // Case folding happens before normalization, so the normalized path and the raw path
        // compared below are both in folded form.
        lookupPath = filePathCaseSensitivity.applyOsCaseSensitivity(lookupPath);
        String normalizedFileName = PathNormalizer.normalize(lookupPath);

        Node<T> node = findNode(normalizedFileName);

        // The second search runs only on non-Windows file systems, only when normalization changed
        // the path, and only when the normalized path found no node with a value.
        if (!isWindowsFS && !isRuleFound(node) && !normalizedFileName.equals(lookupPath)) {
            // On Linux file names are case sensitive so we do this extra step.
            // When this if branch is processed then we know that the result of normalize(fileName)
            // does not return node with the rule/value. Use the non-normalized path for search.
            node = findNode(lookupPath);
        }

        // A null result means no rule covers the path; callers then fall back to their own
        // default.
        return node == null ? null : node.value;
    }

    public boolean isEmpty() {
        // Empty means no patterns were added and no value was set on the root through an empty
        // pattern.
        return !root.hasChildNodes() && root.value == null;
    }

    /**
     * Depth-first walk with an explicit stack of iterators, so deep patterns cannot overflow the
     * call stack. When a child has children, the current iterator is pushed back so its remaining
     * siblings resume later. The root's own value is never included.
     */
    public List<Node<T>> getAllNodesWithValues() {

        if (root.children == null) {
            return Collections.emptyList();
        }

        LinkedList<Iterator<Map.Entry<Character, Node<T>>>> iteratorStack = new LinkedList<>();
        iteratorStack.add(root.children.entrySet().iterator());
        List<Node<T>> ruleNodes = new ArrayList<>();

        while (!iteratorStack.isEmpty()) {
            Iterator<Map.Entry<Character, Node<T>>> it = iteratorStack.pop();

            while (it.hasNext()) {
                Map.Entry<Character, Node<T>> entry = it.next();
                Node<T> node = entry.getValue();

                if (node.value != null) {
                    ruleNodes.add(node);
                }

                if (node.hasChildNodes()) {
                    iteratorStack.push(it);
                    it = node.children.entrySet().iterator();
                }
            }
        }

        return ruleNodes;
    }

    /**
     * @param lookupPath File path normalized by {@linkplain PathNormalizer#normalize(String)}
     */
    private Node<T> findNode(String lookupPath) {
        return findNode(lookupPath, root, 0);
    }

    private Node<T> findNode(String lookupPath, Node<T> startNode, int startIndex) {
        // Keeps the deepest valid match seen so far; a longer match found later replaces a shorter
        // one.
        Node<T> result = null;
        for (int index = startIndex; index < lookupPath.length(); index++) {

            // Wildcard siblings are tried at every position before the literal child, so a literal
            // match found deeper still wins.
            Node<T> wildcardNode = matchWildcard(startNode, lookupPath, index);
            if (isRuleFound(wildcardNode)) {
                result = wildcardNode;
            }

            Node<T> currentNode = startNode.getChildNode(lookupPath.charAt(index));
            if (currentNode == null) {
                break;
            }

            if (isRuleFound(currentNode)) {
                // A rule that ends exactly at the last character matches the whole path and is
                // returned at once.
                if (index == lookupPath.length() - 1) {
                    return currentNode;
                }

                // A rule ending mid-path counts only at a directory boundary, so a rule for "/a/b"
                // does not match "/a/bc".
                if (isNodeApplicable(currentNode, lookupPath.charAt(index + 1))) {
                    result = currentNode;
                }
            }

            startNode = currentNode;
        }

        return result;
    }

    /**
     * If the {@code nextChar} is a '/' character then it is assumed that the previous
     * iterated node is a directory in the path. Rules apply for directories so search
     * shall end at this node. Otherwise, further search shall be done.
     *
     * Also, if the previous iterated node was a directory then it must be applied too.
     * The reason for this is the wildcard match. If wildcard match is unsuccessful then
     * the only alternative is to iterate through all that corresponds with the current
     * node. If the child node is a directory then further search shall not be conducted.
     */
    private boolean isNodeApplicable(Node<T> node, char nextChar) {
        // Matches when the next path character is a separator, or when the node itself is a
        // separator (a rule written with a trailing slash).
        return nextChar == File.separatorChar || node.getNodeValue() == File.separatorChar;
    }

    /**
     * Tries to match the wildcard character '*'. Two strategies of matching are conducted -
     * if there is a match of the rest of the lookup path with any child node of the wildcard
     * node then this is a match. If there is no match from concrete children of the wildcard
     * rule then it is assumed that simple concatenation of the wildcard node with the rest
     * of the file path constitutes a valid result node.
     */
    private Node<T> matchWildcard(Node<T> startNode, String lookupPath, int startIndex) {
        Node<T> wildcardNode = startNode.getChildNode(WILDCARD_CHARACTER);

        Node<T> wildcardChildNode = null;
        if (wildcardNode != null && wildcardNode.hasChildNodes()) {
            // Scans ahead for a character that continues one of the wildcard's children. The scan
            // stops at the first separator, so "*" never spans a directory level.
            for (int index = startIndex; index < lookupPath.length(); index++) {
                char chatAtIndex = lookupPath.charAt(index);
                wildcardChildNode = wildcardNode.getChildNode(chatAtIndex);

                if (wildcardChildNode != null) {
                    wildcardChildNode = findNode(lookupPath, wildcardNode, index);
                    // Stops on the first concrete match, or when a separator-led child was tried
                    // and failed, so the search goes no further than the current directory.
                    if (wildcardChildNode != null || chatAtIndex == File.separatorChar) {
                        break;
                    }
                } else if (chatAtIndex == File.separatorChar) {
                    break; /* reached directory end */
                }
            }
        }

        if (!isRuleFound(wildcardChildNode)) {
            wildcardChildNode = matchFileNameWildcard(startNode, lookupPath);
        }

        // When nothing more specific matched, the bare wildcard node is returned; it counts as a
        // match only if it holds a value.
        return wildcardChildNode == null ? wildcardNode : wildcardChildNode;
    }

    /**
     * File name wildcard rule always matches the last part of any file path.
     * The '*' is omitted - further search starts at the beginning of the file name
     */
    private Node<T> matchFileNameWildcard(Node<T> startNode, String lookupPath) {
        // Applies only to searches from the root and to paths containing a separator. The
        // recursive findNode calls start at the root, so a file name alone no longer contains a
        // separator, which stops further recursion.
        if (!startNode.equals(root) || !lookupPath.contains(File.separator)) {
            return null;
        }

        int indexOfLastSlash = lookupPath.lastIndexOf(File.separatorChar);
        String fileName = lookupPath.substring(indexOfLastSlash + 1);

        // first try exact full file name match
        Node<T> wildcardChildNode = findNode(fileName);
        if (!isRuleFound(wildcardChildNode)) {
            // if unsuccessful, try to search starting from the extension ('.')
            int indexOfLastDot = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
            // Example: for "a.tar.gz" the extension tried is ".gz", taken from the last dot.
            if (indexOfLastDot != -1) {
                String extension = fileName.substring(indexOfLastDot);
                wildcardChildNode = findNode(extension);
            }
        }

        return wildcardChildNode;
    }

    private boolean isRuleFound(Node<T> node) {
        return node != null && node.value != null;
    }

    public final static class Node<T> {
        private HashMap<Character, Node<T>> children;
        private T value;
        private char nodeValue;

        Node(char character) {
            nodeValue = character;
        }

        Node<T> getChildNode(char charToCheck) {
            return !hasChildNodes() ? null : children.get(charToCheck);
        }

        boolean hasChildNodes() {
            return children != null && !children.isEmpty();
        }

        void addChildNode(Node<T> node) {
            if (children == null) {
                children = new HashMap<>();
            }

            children.put(node.nodeValue, node);
        }

        char getNodeValue() {
            return nodeValue;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T newValue) {
            value = newValue;
        }
    }
}
