package com.melnevo.index.gitbridge.abap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.function.BiPredicateWithException;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

/**
 * Knows the path of the file of each ABAP element in the work tree of the Git repository and keeps it up to date
 * when exports are extracted and elements or packages are moved or deleted.
 */
class AbapWorkTreeManager {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ZipToGitImporter zipImporter;

	/**
	 * Whether extracted files are checked against the known paths: in delta exports an element extracted to another
	 * path than its known file has changed its package, so the old file is removed.
	 */
	private final boolean checkConsistencyPerRecord;

	private final Map<UniqueAbapElementName, String> elementPaths = new HashMap<>();

	AbapWorkTreeManager(ZipToGitImporter zipImporter, boolean checkConsistencyPerRecord) throws GitBridgeException {
		this.zipImporter = zipImporter;
		this.checkConsistencyPerRecord = checkConsistencyPerRecord;
		for (String duplicate : readWorkTree()) {
			LOGGER.warn("Work tree contains several files for the ABAP element of {}.", duplicate);
		}
	}

	/**
	 * Reads the paths of all ABAP files anew.
	 *
	 * @throws InconsistentAbapRepositoryException if several files belong to the same element
	 */
	void reset() throws GitBridgeException, InconsistentAbapRepositoryException {
		List<String> duplicates = readWorkTree();
		if (!duplicates.isEmpty()) {
			throw new InconsistentAbapRepositoryException(
					"Several files in the work tree belong to the same ABAP element: " + duplicates);
		}
	}

	/** Fills the map from the work tree and returns the paths of files whose element already had a file. */
	private List<String> readWorkTree() throws GitBridgeException {
		elementPaths.clear();
		List<String> duplicates = new ArrayList<>();
		for (String path : zipImporter.findPathsInWorkTree("**/*.abap", "**/*.abap_ddic", "**/*.abap_cds")) {
			if (elementPaths.putIfAbsent(AbapUtils.createElementNameFromPath(path), path) != null) {
				duplicates.add(path);
			}
		}
		return duplicates;
	}

	/**
	 * Extracts the ABAP sources of the export into the work tree and records their paths.
	 *
	 * @return the extracted paths
	 */
	List<String> extractZipAndUpdateWorkTreeMap(ZipFile zipFile) throws GitBridgeException {
		List<String> extractedPaths = zipImporter.extractZipToWorkTree(zipFile,
				AbapGitImporterUtils.ABAP_SOURCES_PREFIX);
		for (String path : extractedPaths) {
			if (!AbapUtils.isAbapRepositoryObjectFile(path)) {
				continue;
			}
			String previousPath = elementPaths.put(AbapUtils.createElementNameFromPath(path), path);
			if (checkConsistencyPerRecord && previousPath != null && !previousPath.equals(path)) {
				LOGGER.debug("ABAP file {} moved to {}.", previousPath, path);
				zipImporter.delete(List.of(previousPath), true);
			}
		}
		return extractedPaths;
	}

	/** Returns the path of the file of the element the given path names, or null if it has no file. */
	@Nullable
	String getWorkTreePathOfAbapFile(String abapPath) {
		return elementPaths.get(AbapUtils.createElementNameFromPath(abapPath));
	}

	/** Returns the paths of the files of those of the elements that have one. */
	List<String> getWorkTreePaths(Collection<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			String path = elementPaths.get(element);
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}

	/** Returns the elements whose file matches the filter. */
	Set<UniqueAbapElementName> getElementsFromWorkTree(
			BiPredicateWithException<UniqueAbapElementName, String, GitBridgeException> filter)
			throws GitBridgeException {
		Set<UniqueAbapElementName> elements = new HashSet<>();
		for (Map.Entry<UniqueAbapElementName, String> entry : elementPaths.entrySet()) {
			if (filter.test(entry.getKey(), entry.getValue())) {
				elements.add(entry.getKey());
			}
		}
		return elements;
	}

	/**
	 * Deletes the files of the elements from the work tree.
	 *
	 * @return whether any file was deleted
	 */
	boolean removeElementsFromWorkTree(List<UniqueAbapElementName> elements) throws GitBridgeException {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			String path = elementPaths.remove(element);
			if (path != null) {
				paths.add(path);
			}
		}
		zipImporter.delete(paths, true);
		return !paths.isEmpty();
	}

	/**
	 * Moves the file of the element into the new package of the move, keeping its object directories.
	 *
	 * @return the old and the new path, or null if the element has no file or is already there
	 */
	@Nullable
	Pair<String, String> moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		String oldPath = elementPaths.get(element);
		if (oldPath == null) {
			return null;
		}
		String[] segments = oldPath.split("/");
		int objectStart = segments.length - 1;
		for (int i = segments.length - 2; i >= 0; i--) {
			if (segments[i].equals(element.getObjectType().name())) {
				objectStart = i;
				break;
			}
		}
		String newPath = join(move.getNewPackagePath(),
				String.join("/", List.of(segments).subList(objectStart, segments.length)));
		if (newPath.equals(oldPath)) {
			return null;
		}
		zipImporter.move(oldPath, newPath, true);
		elementPaths.put(element, newPath);
		return new Pair<>(oldPath, newPath);
	}

	/** Moves a package directory and the files in it. */
	void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		zipImporter.move(sourcePath, destinationPath, true);
		String sourcePrefix = join(sourcePath, "");
		elementPaths.replaceAll((element, path) -> path.startsWith(sourcePrefix)
				? join(destinationPath, path.substring(sourcePrefix.length()))
				: path);
	}

	/** Joins a directory and a relative path with exactly one slash. */
	private static String join(String directory, String path) {
		if (directory.isEmpty()) {
			return path;
		}
		return (directory.endsWith("/") ? directory : directory + "/") + path;
	}
}
