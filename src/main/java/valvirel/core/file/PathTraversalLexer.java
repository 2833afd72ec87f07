package valvirel.core.file;

import java.io.File;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * Returns the index of the first tainted character in an absolute prefix or ".." pattern, or -1 if
 * there is none.
 */
class PathTraversalLexer {
	/**
	 * isAttack treats any index >= 0 as an attack, so 0 (a tainted leading character) counts.
	 */
	static final int NO_ATTACK = -1;
	/**
	 * This equals NO_ATTACK so that absolute and relative results can share isAttack.
	 */
	private static final int NOT_ABSOLUTE = -1;

	private static final String WIN_NETWORK_ABSOLUTE_PATH = "\\\\";
	private static final String WIN_BACKSLASH_ABSOLUTE_PATH = "\\";
	private static final String WIN_DRIVE_ABSOLUTE_PATH = ":\\";
	private static final int WIN_DRIVE_ABSOLUTE_LENGTH = 3;
	private static final int LEADING_UNIX_SLASH_LENGHT = 1;

	private final String dotDotSlash;
	private final String slashDotDot;

	private final boolean isUnixStylePath;

	/**
	 * "/" selects Unix rules; any other separator selects Windows rules. With "\" the patterns
	 * become "..\" and "\..".
	 */
	PathTraversalLexer(String fileSeparator) {
		this.isUnixStylePath = fileSeparator.equals("/");

		dotDotSlash = ".." + fileSeparator;
		slashDotDot = fileSeparator + "..";
	}

	int lexForAbsolutePath(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		if (isUnixStylePath) {
			return lexForUnixStyleAbsolutePath(path, taintData, taintSources);
		}

		return lexForWinStyleAbsolutePath(path, taintData, taintSources);
	}

	private int lexForUnixStyleAbsolutePath(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		// Only the first character is examined. "/etc/passwd" is flagged only when its leading
		// separator is tainted by a selected source.
		if (path.charAt(0) == File.separatorChar) {
			// in case of unix absolute paths, check if the leading separator char is a tainted entry.
			if (taintData[0] != null && taintSources.contains(taintData[0].source)) {
				return 0;
			}
		}

		return NOT_ABSOLUTE;
	}

	private int lexForWinStyleAbsolutePath(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		// For the "/C:" form, prefixStart is 1, so the leading slash itself is not examined.
		int prefixStart = getWinAbsolutePathPrefixStart(path);
		int prefixLength = getWinAbsolutePathPrefixLength(path, prefixStart);

		if (prefixLength == NOT_ABSOLUTE) {
			// neither Windows Style absolute, nor Unix Style with Drive letter
			return NOT_ABSOLUTE;
		}

		// in case of windows absolute paths, check if any entry in the absolute part of the path is a tainted entry
		for (int i = prefixStart; i < prefixLength; i++) {
			if (taintData[i] != null && taintSources.contains(taintData[i].source)) {
				return i;
			}
		}

		return NOT_ABSOLUTE;
	}

	private int getWinAbsolutePathPrefixStart(String path) {
		// check for weird Unix Absolute path with windows drive letter "/C:/...."
		if (path.charAt(0) == '/'
		  && path.length() >= WIN_DRIVE_ABSOLUTE_LENGTH
		  && path.charAt(2) == WIN_DRIVE_ABSOLUTE_PATH.charAt(0)) { // assuming drive letter is single character "c", "d", ....

			return LEADING_UNIX_SLASH_LENGHT;
		}

		return 0;
	}

	private int getWinAbsolutePathPrefixLength(String path, int prefixStart) {
		if (prefixStart == LEADING_UNIX_SLASH_LENGHT) {
			// we already know for sure, this is a unix style path with leading drive letter, e.g. "/C:/...."
			return WIN_DRIVE_ABSOLUTE_LENGTH;
		}

		// Each '/' becomes exactly one '\', so indices still line up with taintData. This lets
		// "C:/x" match ":\" and "//srv" match the network prefix.
		path = normalizeFileSeparatorsForWindowsFS(path); // in case of Windows FS and mixed file separators being used (e.g. c:\\foo/bar)

		if (path.startsWith(WIN_NETWORK_ABSOLUTE_PATH)) {
			return WIN_NETWORK_ABSOLUTE_PATH.length();
		}

		if (path.startsWith(WIN_BACKSLASH_ABSOLUTE_PATH)) {
			return WIN_BACKSLASH_ABSOLUTE_PATH.length();
		}

		if (Character.isLetter(path.charAt(0)) && path.startsWith(WIN_DRIVE_ABSOLUTE_PATH, 1)) {
			return WIN_DRIVE_ABSOLUTE_LENGTH;
		}

		return NOT_ABSOLUTE;
	}

	public int lexForRelativePath(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		int result = lexForDotDotSlash(path, taintData, taintSources);
		// -1 is the same value as NO_ATTACK.
		if (result != -1) {
			return result;
		}

		return lexForSlashDotDot(path, taintData, taintSources);
	}

	private int lexForDotDotSlash(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		return lexForRelativePathPattern(dotDotSlash, path, taintData, taintSources);
	}

	private int lexForSlashDotDot(final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		return lexForRelativePathPattern(slashDotDot, path, taintData, taintSources);
	}

	private int lexForRelativePathPattern(String relativePatternMatcher, final String path, final TaintData[] taintData, EnumSet<TaintSource> taintSources) {
		int pathLength = path.length();
		int matcherLength = relativePatternMatcher.length();

		// A path shorter than the pattern cannot contain it.
		if (pathLength < matcherLength) {
			return NO_ATTACK;
		}

		int index = path.indexOf(relativePatternMatcher);
		while ((index != -1) && (index < pathLength)) {

			// Occurrences inside a spaced segment such as "/ /.." are skipped. Otherwise, any
			// tainted character among the pattern's characters flags the path.
			if (!isValidSpacedPath(index, path)) {
				for (int i = index; i < index + matcherLength; i++) {
					if (taintData[i] != null && taintSources.contains(taintData[i].source)) {
						return i;
					}
				}
			}

			// The search resumes after the whole match. For "../../x" with "/" the matches are at
			// 0 and 3.
			index = path.indexOf(relativePatternMatcher, index + matcherLength);
		}

		return NO_ATTACK;
	}

	static boolean isAttack(int index) {
		return index > NO_ATTACK;
	}

	/**
	 * Accepts a run of spaces between separators directly before "..". In "/a/ /../b", "/.." at 4
	 * steps back to the space at 3, then to '/' at 2, and 2 < 3 gives true. "../" at 5 reaches the
	 * same check.
	 */
	private static boolean isValidSpacedPath(int currentIndex, final String path) {
		// space-path "/some/path/ /../more" is valid
		if (currentIndex >= 2) {
			/*
			 * Check if dotdot is following a slash preceded by spaces and another slash.
			 * Example valid path: '/root/ /../home'.
			 */
			if (path.charAt(currentIndex) == File.separatorChar) {
				currentIndex--;
			} else if ((path.charAt(currentIndex - 1) == File.separatorChar)
					&& (path.charAt(currentIndex - 2) == ' ')) {
				currentIndex = currentIndex - 2;
			} else {
				return false;
			}

			/*
			 * step back over the spaces in front of the dotdot.
			 */

			int index = getFirstIndexOfNonSpaceCharBackwards(path, currentIndex);

			/*
			 * check whether the char before the spaces is a file separator char;
			 * at least one space must have been skipped.
			 */
			if (path.charAt(index) == File.separatorChar && index < currentIndex) {
				return true;
			}

		}

		return false;
	}

	/**
	 * This stops at index 0 even if that character is a space, so the caller's separator test then
	 * fails.
	 */
	private static int getFirstIndexOfNonSpaceCharBackwards(String path, int startFrom) {
		char firstNonSpace = path.charAt(startFrom);
		while (startFrom > 0 && firstNonSpace == ' ') {
			startFrom--;
			firstNonSpace = path.charAt(startFrom);
		}
		return startFrom;
	}

	private String normalizeFileSeparatorsForWindowsFS(String originalPath) {
		String UNIX_FORWARD_SLASH = "/";
		String WIN_BACK_SLASH_REPLACEMENT = "\\\\"; // backslash escaped for the regex replacement
		return originalPath.replaceAll(UNIX_FORWARD_SLASH, WIN_BACK_SLASH_REPLACEMENT);
	}
}
