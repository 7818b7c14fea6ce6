package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Finds the files below a directory whose relative paths match ANT include patterns and no exclude pattern. */
public final class AntPatternDirectoryScanner {

	private AntPatternDirectoryScanner() {
		// utility class
	}

	/**
	 * Scans the directory for files.
	 *
	 * @param baseDirectory
	 *            the directory to scan.
	 * @param caseSensitive
	 *            whether the patterns are matched case-sensitively.
	 * @param includePatterns
	 *            ANT patterns of which a file's relative path must match one; no patterns include every file.
	 * @param excludePatterns
	 *            ANT patterns of which a file's relative path must match none.
	 * @return the relative paths (with the platform's separator) of the matching files, sorted.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		Path base = Paths.get(baseDirectory);
		if (!Files.isDirectory(base)) {
			throw new IOException("Not a directory: " + baseDirectory);
		}
		List<Pattern> includes = compile(includePatterns, caseSensitive);
		List<Pattern> excludes = compile(excludePatterns, caseSensitive);
		List<String> result = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(base)) {
			for (Path file : paths.filter(Files::isRegularFile).sorted().toList()) {
				String relativePath = base.relativize(file).toString();
				String normalized = FileSystemUtils.normalizeSeparators(relativePath);
				if ((includes.isEmpty() || matchesAny(includes, normalized)) && !matchesAny(excludes, normalized)) {
					result.add(relativePath);
				}
			}
		}
		return result.toArray(String[]::new);
	}

	private static List<Pattern> compile(String[] antPatterns, boolean caseSensitive) {
		return Stream.of(antPatterns).map(pattern -> AntPatternUtils.convertPattern(pattern, caseSensitive)).toList();
	}

	private static boolean matchesAny(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}
}
