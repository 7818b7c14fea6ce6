package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;

/**
 * Resolves the files named by C/C++ include directives to the uniform paths of the project (or, for system include
 * files, to their absolute path on this machine). Two kinds of lookup are offered: the standard lookup of a
 * compiler, which searches the directory of the including file and the include search paths, and a heuristic lookup
 * for projects without known search paths, which takes the known file whose path ends with the included name and
 * that lies nearest to the including file.
 */
public class FileIncludeLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Finds known paths matching a path; null if the known paths are given as a collection. */
	private final @Nullable IMatchingPathsLookup pathLookup;

	/** The known uniform paths by their lower-case file name; null if {@link #pathLookup} is used. */
	private final @Nullable Map<String, List<String>> knownPathsByFileName;

	/** The lookup of system include files; null if system include files are not resolved. */
	private final @Nullable SystemIncludeFileLookup systemIncludeFileLookup;

	/** Creates a lookup over the given known uniform paths, without system include files. */
	public FileIncludeLookup(Collection<String> knownUniformPaths) {
		this.pathLookup = null;
		this.systemIncludeFileLookup = null;
		this.knownPathsByFileName = new HashMap<>();
		for (String path : knownUniformPaths) {
			knownPathsByFileName.computeIfAbsent(fileNameKey(path), key -> new ArrayList<>()).add(path);
		}
	}

	/**
	 * Creates a lookup over the paths of the path lookup (e.g. the project's path lookup index). Without a system
	 * include file lookup, no system include files are resolved.
	 */
	public FileIncludeLookup(IMatchingPathsLookup pathLookup,
			@Nullable SystemIncludeFileLookup systemIncludeFileLookup) {
		this.pathLookup = pathLookup;
		this.systemIncludeFileLookup = systemIncludeFileLookup;
		this.knownPathsByFileName = null;
	}

	private static String fileNameKey(String path) {
		return UniformPathUtils.getElementName(path).toLowerCase();
	}

	/**
	 * Returns the uniform path of the known file whose path ends with the included name and that lies nearest to the
	 * including file, or {@code null} if there is none. Leading {@code ./} and {@code ../} segments of the included
	 * name are ignored.
	 */
	public @Nullable String heuristicallyResolveInclude(String includingUniformPath, String includedName) {
		String suffix = stripLeadingRelativeSegments(UniformPathUtils.cleanPath(includedName));
		if (suffix.isEmpty()) {
			return null;
		}
		List<String> candidates = new ArrayList<>();
		for (String path : findPathsWithFileName(suffix)) {
			if (path.equals(suffix) || path.endsWith(UniformPathUtils.SEPARATOR + suffix)) {
				candidates.add(path);
			}
		}
		String includingDirectory = UniformPathUtils.getParentPath(includingUniformPath);
		return candidates.stream()
				.min(Comparator.comparingInt((String path) -> -commonSegmentCount(includingDirectory, path))
						.thenComparingInt(String::length).thenComparing(Comparator.naturalOrder()))
				.orElse(null);
	}

	/** Resolves the include directive with {@link #heuristicallyResolveInclude(String, String)}. */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(IncludeDirective includeDirective,
			String includingUniformPath) {
		return Optional.ofNullable(
				heuristicallyResolveInclude(includingUniformPath, includeDirective.getIncludedFilePath()));
	}

	/**
	 * Resolves the include directive as a compiler does: a quoted include is first searched relative to the directory
	 * of the including file, then (as an include in angle brackets) in the include search paths in their order. An
	 * {@code #include_next} searches only the search paths after the one in which the including file lies. Absolute
	 * search paths denote directories of this machine; files there are only found if
	 * {@code resolveSystemIncludeFiles} is set and they lie in a system include directory.
	 */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(IncludeDirective includeDirective,
			String includingUniformPath, List<String> includeSearchPaths, boolean resolveSystemIncludeFiles) {
		String includedName = UniformPathUtils.normalizeAllSeparators(includeDirective.getIncludedFilePath());
		if (isAbsolute(includedName)) {
			return resolveSystemIncludeFile(includedName, resolveSystemIncludeFiles);
		}
		if (!includeDirective.isSystemInclude() && !includeDirective.isIncludeNext()) {
			Optional<String> relative = findProjectFile(
					UniformPathUtils.resolveRelativePath(includingUniformPath, includedName));
			if (relative.isPresent()) {
				return relative;
			}
		}
		int firstSearchPath = 0;
		if (includeDirective.isIncludeNext()) {
			firstSearchPath = indexOfContainingSearchPath(includingUniformPath, includeSearchPaths) + 1;
		}
		for (int i = firstSearchPath; i < includeSearchPaths.size(); i++) {
			String directory = UniformPathUtils.normalizeAllSeparators(includeSearchPaths.get(i));
			Optional<String> resolved;
			if (isAbsolute(directory)) {
				resolved = resolveSystemIncludeFile(UniformPathUtils.concatenate(directory, includedName),
						resolveSystemIncludeFiles);
			} else {
				resolved = findProjectFile(UniformPathUtils.cleanPath(UniformPathUtils.concatenate(directory,
						includedName)));
			}
			if (resolved.isPresent()) {
				return resolved;
			}
		}
		return Optional.empty();
	}

	/** Returns the index of the search path in which the including file lies, or -1 if it lies in none. */
	private static int indexOfContainingSearchPath(String includingUniformPath, List<String> includeSearchPaths) {
		String includingDirectory = UniformPathUtils.getParentPath(includingUniformPath);
		for (int i = 0; i < includeSearchPaths.size(); i++) {
			String directory = UniformPathUtils.normalizeAllSeparators(includeSearchPaths.get(i));
			if (!isAbsolute(directory) && UniformPathUtils.cleanPath(directory).equals(includingDirectory)) {
				return i;
			}
		}
		return -1;
	}

	private Optional<String> resolveSystemIncludeFile(String path, boolean resolveSystemIncludeFiles) {
		if (!resolveSystemIncludeFiles || systemIncludeFileLookup == null) {
			return Optional.empty();
		}
		String normalized = normalizeAbsolutePath(path);
		if (systemIncludeFileLookup.exists(normalized)) {
			return Optional.of(normalized);
		}
		return Optional.empty();
	}

	/** Cleans an absolute path, keeping its leading separator. */
	private static String normalizeAbsolutePath(String path) {
		String cleaned = UniformPathUtils.cleanPath(path);
		if (path.startsWith(UniformPathUtils.SEPARATOR)) {
			return UniformPathUtils.SEPARATOR + cleaned;
		}
		return cleaned;
	}

	private static boolean isAbsolute(String path) {
		return path.startsWith(UniformPathUtils.SEPARATOR) || UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(path)
				.matches();
	}

	/** Returns the uniform path if a file with exactly this path is known. */
	private Optional<String> findProjectFile(String uniformPath) {
		if (uniformPath.isEmpty() || uniformPath.startsWith("..")) {
			return Optional.empty();
		}
		return findPathsWithFileName(uniformPath).stream().filter(uniformPath::equals).findFirst();
	}

	/** Returns known paths with the file name of the given path (possibly more that match its suffix best). */
	private Collection<String> findPathsWithFileName(String path) {
		if (knownPathsByFileName != null) {
			return knownPathsByFileName.getOrDefault(fileNameKey(path), List.of());
		}
		try {
			Optional<Pair<String, List<String>>> result = pathLookup.lookupPath(path);
			if (result.isEmpty()) {
				return List.of();
			}
			return result.get().getSecond();
		} catch (StorageException e) {
			LOGGER.error("Could not look up include candidates for " + path, e);
			return List.of();
		}
	}

	/** Removes leading {@code ..} segments of a cleaned path. */
	private static String stripLeadingRelativeSegments(String path) {
		String result = path;
		while (result.startsWith("../")) {
			result = result.substring(3);
		}
		return result.equals("..") ? "" : result;
	}

	/** Returns the number of leading path segments the directory and the path have in common. */
	private static int commonSegmentCount(String directory, String path) {
		String[] directorySegments = UniformPathUtils.splitPath(directory);
		String[] pathSegments = UniformPathUtils.splitPath(path);
		int count = 0;
		while (count < directorySegments.length && count < pathSegments.length - 1
				&& directorySegments[count].equals(pathSegments[count])) {
			count++;
		}
		return count;
	}
}
