package com.melnevo.index.resource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Looks up system include files, i.e. files in the C/C++ system include directories configured for the code scopes
 * of a project, on the file system of this machine. Only files below these directories are read. Contents are taken
 * from the {@link SystemIncludeFileCacheIndex} where present; files read from disk are kept in a local cache and
 * written to the index by {@link #syncIndexWithLocalCache()}. The lookup is thread-safe.
 */
public class SystemIncludeFileLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The normalized system include directories, each ending with a separator. */
	private final Set<String> systemIncludeDirectories;

	private final SystemIncludeFileCacheIndex cacheIndex;

	/** The contents of the files looked up so far (empty for files that do not exist). */
	private final Map<String, Optional<String>> contentsByPath = new ConcurrentHashMap<>();

	/** The contents read from disk that are not yet in the {@link #cacheIndex}. */
	private final Map<String, String> contentsReadFromDisk = new ConcurrentHashMap<>();

	private SystemIncludeFileLookup(Set<String> systemIncludeDirectories, SystemIncludeFileCacheIndex cacheIndex) {
		this.systemIncludeDirectories = systemIncludeDirectories;
		this.cacheIndex = cacheIndex;
	}

	/** Creates a lookup for the system include directories of all code scopes stored in the meta index. */
	public static SystemIncludeFileLookup create(MetaIndex metaIndex, SystemIncludeFileCacheIndex cacheIndex)
			throws StorageException {
		Set<String> directories = new TreeSet<>();
		CppSystemIncludeDirectories includeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		if (includeDirectories != null) {
			for (List<String> scopeDirectories : includeDirectories.getDirectoriesForAllCodeScopes().getValues()) {
				for (String directory : scopeDirectories) {
					directories.add(normalizeDirectory(directory));
				}
			}
		}
		return new SystemIncludeFileLookup(directories, cacheIndex);
	}

	private static String normalizeDirectory(String directory) {
		String normalized = UniformPathUtils.normalizeAllSeparators(directory);
		return normalized.endsWith(UniformPathUtils.SEPARATOR) ? normalized : normalized + UniformPathUtils.SEPARATOR;
	}

	/** Returns whether the path lies in one of the system include directories. */
	public boolean isInSystemIncludeDirectory(String path) {
		String normalized;
		try {
			normalized = UniformPathUtils.normalizeAllSeparators(
					Paths.get(UniformPathUtils.normalizeAllSeparators(path)).normalize().toString());
		} catch (InvalidPathException e) {
			return false;
		}
		return systemIncludeDirectories.stream().anyMatch(normalized::startsWith);
	}

	/** Returns whether the path denotes an existing system include file. */
	public boolean exists(String path) {
		return getContent(path) != null;
	}

	/**
	 * Returns the content of the system include file with the given path, or {@code null} if the path is not in a
	 * system include directory or the file does not exist.
	 */
	public @Nullable String getContent(String path) {
		if (!isInSystemIncludeDirectory(path)) {
			return null;
		}
		String normalized = UniformPathUtils.normalizeAllSeparators(path);
		return contentsByPath.computeIfAbsent(normalized, this::loadContent).orElse(null);
	}

	private Optional<String> loadContent(String path) {
		try {
			String cached = cacheIndex.getValue(path);
			if (cached != null) {
				return Optional.of(cached);
			}
		} catch (StorageException e) {
			LOGGER.warn("Could not read the system include file cache for " + path, e);
		}
		try {
			Path file = Paths.get(path);
			if (!Files.isRegularFile(file)) {
				return Optional.empty();
			}
			String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			contentsReadFromDisk.put(path, content);
			return Optional.of(content);
		} catch (IOException | InvalidPathException e) {
			LOGGER.debug("Could not read system include file " + path, e);
			return Optional.empty();
		}
	}

	/** Writes the contents read from disk since the last call to the {@link SystemIncludeFileCacheIndex}. */
	public void syncIndexWithLocalCache() throws StorageException {
		PairList<String, String> newEntries = new PairList<>();
		for (String path : new ArrayList<>(contentsReadFromDisk.keySet())) {
			String content = contentsReadFromDisk.remove(path);
			if (content != null) {
				newEntries.add(path, content);
			}
		}
		if (!newEntries.isEmpty()) {
			cacheIndex.setValues(newEntries);
		}
	}
}
