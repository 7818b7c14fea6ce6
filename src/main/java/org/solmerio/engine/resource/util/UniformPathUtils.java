package org.solmerio.engine.resource.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Operations on uniform paths given as strings: relative paths with "/" as separator, whose first segment may be a
 * project (for paths that span projects) or an artificial root such as {@code -architectures-}.
 */
public final class UniformPathUtils {

	/** The separator of the segments. */
	public static final String SEPARATOR = "/";

	/** Matches paths that start with a Windows drive letter, e.g. {@code C:\foo}. */
	public static final Pattern DRIVE_LETTER_PATTERN = Pattern.compile("[A-Za-z]:([/\\\\].*)?", Pattern.DOTALL);

	/** The root of the paths of architecture files. */
	private static final String ARCHITECTURES_ROOT = "-architectures-";

	/** The extension of architecture files. */
	private static final String ARCHITECTURE_EXTENSION = ".architecture";

	private UniformPathUtils() {
		// utility class
	}

	/** Replaces all backslashes with "/". */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Returns the path with normalized separators, without leading or repeated separators and without "." segments,
	 * and with ".." segments resolved where possible (leading ".." segments stay). A trailing separator is kept.
	 */
	public static String cleanPath(String path) {
		String normalized = normalizeAllSeparators(path);
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : normalized.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
				segments.removeLast();
			} else {
				segments.addLast(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		if (normalized.endsWith(SEPARATOR) && !result.isEmpty()) {
			result += SEPARATOR;
		}
		return result;
	}

	/** Joins the non-empty parts with single separators between them. */
	public static String concatenate(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			if (builder.isEmpty()) {
				builder.append(part);
				continue;
			}
			boolean endsWithSeparator = builder.charAt(builder.length() - 1) == '/';
			boolean startsWithSeparator = part.startsWith(SEPARATOR);
			if (endsWithSeparator && startsWithSeparator) {
				builder.append(part, 1, part.length());
			} else if (endsWithSeparator || startsWithSeparator) {
				builder.append(part);
			} else {
				builder.append(SEPARATOR).append(part);
			}
		}
		return builder.toString();
	}

	/** Returns the segments of the path (empty segments are dropped). */
	public static String[] splitPath(String path) {
		return Arrays.stream(path.split(SEPARATOR)).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	/** Returns the last segment of the path (a trailing separator is ignored). */
	public static String getElementName(String path) {
		String trimmed = stripTrailingSeparator(path);
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	/** Returns the path without its last segment, or the empty string for a single segment. */
	public static String getParentPath(String path) {
		String trimmed = stripTrailingSeparator(path);
		int index = trimmed.lastIndexOf('/');
		if (index < 0) {
			return "";
		}
		return trimmed.substring(0, index);
	}

	/** Returns the path without its last {@code count} segments. */
	public static String removeLastSegments(String path, int count) {
		String result = path;
		for (int i = 0; i < count && !result.isEmpty(); i++) {
			result = getParentPath(result);
		}
		return result;
	}

	/** Returns the extension (without the dot) of the last segment, or {@code null} if it has none. */
	public static @Nullable String getExtension(String path) {
		String name = getElementName(path);
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return name.substring(index + 1);
	}

	/**
	 * Resolves the relative path against the directory of the given path (the path of the referencing element),
	 * e.g. {@code resolveRelativePath("src/a/x.js", "../b/y")} gives {@code "src/b/y"}.
	 */
	public static String resolveRelativePath(String path, String relativePath) {
		return cleanPath(concatenate(getParentPath(path), normalizeAllSeparators(relativePath)));
	}

	/** Returns the first segment of a path that starts with a project. */
	public static String extractProject(String path) {
		String trimmed = stripLeadingSeparator(path);
		int index = trimmed.indexOf('/');
		if (index < 0) {
			return trimmed;
		}
		return trimmed.substring(0, index);
	}

	/** Returns a path that starts with a project without that project. */
	public static String stripProject(String path) {
		String trimmed = stripLeadingSeparator(path);
		int index = trimmed.indexOf('/');
		if (index < 0) {
			return "";
		}
		return trimmed.substring(index + 1);
	}

	/** Whether the path is that of an architecture file. */
	public static boolean isArchitectureFile(String path) {
		return stripTrailingSeparator(path).endsWith(ARCHITECTURE_EXTENSION);
	}

	/** Whether the path denotes a top-level component of an architecture, i.e. a direct child of an architecture file. */
	public static boolean isArchitectureRootComponent(String path) {
		String trimmed = stripTrailingSeparator(path);
		return trimmed.startsWith(ARCHITECTURES_ROOT + SEPARATOR) && isArchitectureFile(getParentPath(trimmed));
	}

	/** Returns the path without trailing separators. */
	private static String stripTrailingSeparator(String path) {
		String result = path;
		while (result.endsWith(SEPARATOR)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Returns the path without leading separators. */
	private static String stripLeadingSeparator(String path) {
		String result = path;
		while (result.startsWith(SEPARATOR)) {
			result = result.substring(1);
		}
		return result;
	}
}
