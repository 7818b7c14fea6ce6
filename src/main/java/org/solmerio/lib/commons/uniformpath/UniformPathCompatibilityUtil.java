package org.solmerio.lib.commons.uniformpath;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Conversions between {@link UniformPath}s and their string form, for the code that still handles uniform paths as
 * strings. Strings are converted leniently: leading, trailing and duplicate slashes are dropped.
 */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		// utility class
	}

	/**
	 * Converts the string to a uniform path.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is no valid uniform path.
	 */
	public static UniformPath convert(String uniformPath) {
		return UniformPath.parse(normalize(uniformPath));
	}

	/** Converts the uniform path to its string form. */
	public static String convert(UniformPath uniformPath) {
		return uniformPath.toString();
	}

	/** Converts the string to a relative uniform path. */
	public static RelativeUniformPath convertRelative(String relativePath) {
		return RelativeUniformPath.parse(normalize(relativePath));
	}

	/** Removes leading, trailing and duplicate (unescaped) slashes. */
	private static String normalize(String path) {
		StringBuilder result = new StringBuilder(path.length());
		boolean escaped = false;
		boolean pendingSeparator = false;
		for (char c : path.toCharArray()) {
			if (c == UniformPathSyntax.SEPARATOR && !escaped) {
				pendingSeparator = result.length() > 0;
				continue;
			}
			if (pendingSeparator) {
				result.append(UniformPathSyntax.SEPARATOR);
				pendingSeparator = false;
			}
			result.append(c);
			escaped = !escaped && c == UniformPathSyntax.ESCAPE;
		}
		return result.toString();
	}

	/** Converts the strings to uniform paths, keeping their order. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		return uniformPaths.stream().map(UniformPathCompatibilityUtil::convert).toList();
	}

	/** Converts the strings to a set of uniform paths, keeping their order. */
	public static Set<UniformPath> convertSet(Collection<String> uniformPaths) {
		return uniformPaths.stream().map(UniformPathCompatibilityUtil::convert)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Converts the uniform paths in the first values of the pair list to strings. */
	public static <T> PairList<String, T> convertPairList(PairList<UniformPath, T> pairList) {
		return pairList.mapFirst(UniformPath::toString);
	}

	/** Converts the uniform paths to strings, keeping their order. */
	public static List<String> asUniformPathStrings(Collection<? extends UniformPath> uniformPaths) {
		return uniformPaths.stream().map(UniformPath::toString).toList();
	}

	/** Converts the uniform paths to a set of strings, keeping their order. */
	public static Set<String> asUniformPathStringSet(Collection<? extends UniformPath> uniformPaths) {
		return uniformPaths.stream().map(UniformPath::toString).collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
