package com.melnevo.index.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records which phase results the checks queried while analyzing a file, so the file is analyzed again when these
 * results change (see {@link CheckPhaseInverter}). A query is the results of a phase for a file, the occurrences of a
 * value of a phase, or all values of a phase.
 */
@Index(name = CheckPhaseResultDependencyIndex.INDEX_NAME, valueClasses = ArrayList.class, options = EStorageOption.BRANCHED)
public class CheckPhaseResultDependencyIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-phase-dependencies";

	/** Separates the parts of keys and queries; it occurs neither in class names nor in values or paths. */
	private static final String SEPARATOR = "\u0000";

	/** Prefix of the keys that map a query and a dependent file to nothing. */
	private static final String QUERY_PREFIX = "Q" + SEPARATOR;

	/** Prefix of the keys that map a dependent file to its queries. */
	private static final String FILE_PREFIX = "F" + SEPARATOR;

	/** Constructor. */
	public CheckPhaseResultDependencyIndex(IStore store) {
		super(store);
	}

	/** Returns the query of the results of the phase for the file. */
	public static String pathQuery(String phaseName, String uniformPath) {
		return phaseName + SEPARATOR + "P" + SEPARATOR + uniformPath;
	}

	/** Returns the query of the occurrences of the value of the phase. */
	public static String valueQuery(String phaseName, String value) {
		return phaseName + SEPARATOR + "V" + SEPARATOR + value;
	}

	/** Returns the query of all values of the phase. */
	public static String allValuesQuery(String phaseName) {
		return phaseName + SEPARATOR + "A";
	}

	private static String buildQueryPrefix(String query) {
		return QUERY_PREFIX + query + SEPARATOR;
	}

	/** Replaces the queries the file depends on. */
	public void setDependencies(String uniformPath, Collection<String> queries) throws StorageException {
		removeDependenciesOfFiles(List.of(uniformPath));
		if (queries.isEmpty()) {
			return;
		}
		PairList<String, byte[]> entries = new PairList<>();
		for (String query : queries) {
			entries.add(buildQueryPrefix(query) + uniformPath, new byte[0]);
		}
		entries.add(FILE_PREFIX + uniformPath, StorageUtils.serialize(new ArrayList<>(queries)));
		store.putWithStrings(entries);
	}

	/** Removes the dependencies of the files. */
	public void removeDependenciesOfFiles(Collection<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			String fileKey = FILE_PREFIX + uniformPath;
			for (String query : StorageUtils.deserializeStringList(store.getWithString(fileKey))) {
				keys.add(buildQueryPrefix(query) + uniformPath);
			}
			keys.add(fileKey);
		}
		store.removeWithStrings(keys);
	}

	/** Returns the uniform paths of the files that depend on the query. */
	public Set<String> getDependentFiles(String query) throws StorageException {
		String prefix = buildQueryPrefix(query);
		Set<String> files = new HashSet<>();
		store.scanKeys(prefix, (key, value) -> files.add(StringUtils.bytesToString(key).substring(prefix.length())));
		return files;
	}
}
