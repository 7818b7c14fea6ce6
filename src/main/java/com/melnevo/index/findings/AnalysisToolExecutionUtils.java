package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

/** Utilities for running external analysis tools. */
public final class AnalysisToolExecutionUtils {

	private AnalysisToolExecutionUtils() {
		// utility class
	}

	/**
	 * Returns the executable to run: the configured path (or, if it is a directory, the default executable in it),
	 * or the default executable name (looked up on the PATH) if no path is configured.
	 *
	 * @param mustBeConfigured whether a missing configured path is an error
	 * @throws SolmeRioException if the configured executable does not exist or no path is configured although one
	 *                           must be
	 */
	public static String getExecutablePath(@Nullable String configuredPath, String defaultExecutableName,
			boolean mustBeConfigured) throws SolmeRioException {
		if (StringUtils.isEmpty(configuredPath)) {
			if (mustBeConfigured) {
				throw new SolmeRioException("No path to " + defaultExecutableName + " is configured.");
			}
			return defaultExecutableName;
		}
		File file = new File(configuredPath);
		if (file.isDirectory()) {
			file = new File(file, defaultExecutableName);
		}
		if (!file.isFile()) {
			throw new SolmeRioException("The executable " + file + " does not exist.");
		}
		return file.getAbsolutePath();
	}

	/** Creates a new temporary directory (deleted when closed). */
	public static TemporaryDirectory createTemporaryDirectory(TempFileFactory tempFileFactory, String prefix)
			throws IOException {
		CanonicalFile directory = tempFileFactory.getTempFile(prefix, "");
		Files.createDirectories(directory.toPath());
		return new TemporaryDirectory(directory.toPath());
	}

	/** Groups the (non-null) elements of the given languages by their code scopes. */
	public static <T extends BasicTokenElementInfo> Map<CodeScopeName, List<T>> groupByCodeScope(
			Collection<@Nullable T> elements, Set<ELanguage> languages) {
		Map<CodeScopeName, List<T>> result = new LinkedHashMap<>();
		for (T element : elements) {
			if (element != null && languages.contains(element.getLanguage())) {
				result.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
						scope -> new ArrayList<>()).add(element);
			}
		}
		return result;
	}

	/**
	 * Writes the elements (UTF-8) into the directory, each at the relative path given by its uniform path, and
	 * returns the written files.
	 */
	public static List<Path> writeElements(Path directory, Collection<? extends BasicTokenElementInfo> elements)
			throws IOException {
		List<Path> files = new ArrayList<>();
		for (BasicTokenElementInfo element : elements) {
			Path file = resolveUniformPath(directory, element.getUniformPath());
			Files.createDirectories(file.getParent());
			FileSystemUtils.writeFileUTF8(file, element.getText());
			files.add(file);
		}
		return files;
	}

	/** Returns the file at which the element with the uniform path is written into the directory. */
	public static Path resolveUniformPath(Path directory, String uniformPath) {
		String relativePath = uniformPath;
		while (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		return directory.resolve(relativePath);
	}

	/**
	 * Returns the uniform path of a file a tool reported (absolute or relative to the directory), or nothing if it
	 * lies outside the directory.
	 */
	public static Optional<String> toUniformPath(Path directory, String reportedPath) {
		Path base = directory.toAbsolutePath().normalize();
		Path path = Path.of(reportedPath);
		if (!path.isAbsolute()) {
			path = base.resolve(path);
		}
		path = path.normalize();
		if (!path.startsWith(base)) {
			// tools may report canonical paths (e.g. resolved symbolic links of the temp directory)
			try {
				Path canonicalBase = base.toFile().getCanonicalFile().toPath();
				Path canonicalPath = path.toFile().getCanonicalFile().toPath();
				if (!canonicalPath.startsWith(canonicalBase)) {
					return Optional.empty();
				}
				base = canonicalBase;
				path = canonicalPath;
			} catch (IOException e) {
				return Optional.empty();
			}
		}
		return Optional.of(base.relativize(path).toString().replace(File.separatorChar, '/'));
	}
}
