package valvirel.core.sql;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A prefix tree designed to allow matching of the longest sequence of characters that are part of the tree's set of terminal sequences.
 * This tree is case-sensitive.
 */
class PrefixTree {

	/**
	 * terminal marks that the path from the root to this node spells a whole entry.
	 */
	private static class Node {
		private boolean terminal;
		private Map<Character, PrefixTree.Node> children = new HashMap<>(1);
	}

	private PrefixTree.Node root = new PrefixTree.Node();

	public PrefixTree() {
	}

	PrefixTree(Collection<String> set) {
		this();
		addAll(set);
	}

	void add(String s) {
		root = add(root, s, 0);
	}

	void addAll(Collection<String> entries) {
		for (String entry : entries) {
			add(entry);
		}
	}

	/**
	 * Builds one node per character; an empty string marks the root itself as terminal.
	 */
	private PrefixTree.Node add(PrefixTree.Node node, String entry, int depth) {
		if (depth < entry.length()) {
			Character character = entry.charAt(depth);
			PrefixTree.Node child = node.children.get(character);
			if (child == null) {
				child = new PrefixTree.Node();
				node.children.put(character, child);
			}
			add(child, entry, depth + 1);
		} else if (node != null) {
			node.terminal = true;
		}
		return node;
	}

	/**
	 * Finds the length of the longest prefix that matches an entry in the tree
	 * @param query the text to match against the tree
	 * @param startPosition the starting index within the query
	 * @return the length of the prefix containing the current character and all successive matching characters
	 */
	int getLongestPrefixLength(String query, int startPosition) {
		PrefixTree.Node node = root;
		int i = startPosition;
		int longest = 0;
		while (node != null) {
			if (node.terminal) {
				longest = i - startPosition;
			}
			if (i >= query.length()) {
				return longest;
			}
			node = node.children.get(query.charAt(i));
			if (node != null) {
				i++;
			}
		}
		// The walk stops at the first character with no child, so this gives the length of the
		// deepest terminal node passed: with only "ABC" stored, "ABD" gives 0.
		return longest;
	}

}
