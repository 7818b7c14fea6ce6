package com.melnevo.index.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

/**
 * Stores the values that the {@link IGlobalExtractionPhase}s extracted from each file, as pairs of value and
 * additional information (from which the phase recreates the values, see
 * {@link IGlobalExtractionPhase#createValue(String, String, Serializable)}). The key of an entry is the class name of
 * the phase and the uniform path of the file, separated by {@value #SEPARATOR}.
 */
@Index(name = CheckPhaseResultIndex.INDEX_NAME, valueClasses = PairList.class, options = EStorageOption.BRANCHED)
public class CheckPhaseResultIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-phase-results";

	/** Separates the phase name from the uniform path in a key (class names contain no such character). */
	private static final String SEPARATOR = "|";

	/** Constructor. */
	public CheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the results of the phase for the file. */
	private static String buildKey(String phaseName, String uniformPath) {
		return phaseName + SEPARATOR + uniformPath;
	}

	/** Returns the phase name and the uniform path of a key of this index. */
	public static Pair<String, String> parseKey(String key) {
		return StringUtils.splitAtFirst(key, SEPARATOR.charAt(0));
	}

	/** Stores the values extracted by the phase from the file; no values remove the entry. */
	public void setResults(String phaseName, String uniformPath, List<? extends IExtractedValue<?>> values)
			throws StorageException {
		if (values.isEmpty()) {
			store.removeWithString(buildKey(phaseName, uniformPath));
			return;
		}
		PairList<String, Serializable> entries = new PairList<>(values.size());
		for (IExtractedValue<?> value : values) {
			entries.add(value.getValue(), value.getAdditionalInformation());
		}
		store.putWithString(buildKey(phaseName, uniformPath), StorageUtils.serialize(entries));
	}

	/** Returns the values (with their additional information) that the phase extracted from the file. */
	public PairList<String, Serializable> getResults(String phaseName, String uniformPath) throws StorageException {
		PairList<String, Serializable> entries = StorageUtils
				.deserialize(store.getWithString(buildKey(phaseName, uniformPath)));
		if (entries == null) {
			return new PairList<>();
		}
		return entries;
	}

	/** Returns the values that the phase extracted from all files. */
	public List<String> getAllValues(String phaseName) throws StorageException {
		List<String> values = new ArrayList<>();
		for (byte[] entry : store.getEntriesStartingWith(phaseName + SEPARATOR).getSecondList()) {
			PairList<String, Serializable> entries = StorageUtils.deserialize(entry);
			values.addAll(entries.getFirstList());
		}
		return values;
	}

	/** Removes the results of the phase for the files. */
	public void removeResults(String phaseName, Collection<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(buildKey(phaseName, uniformPath));
		}
		store.removeWithStrings(keys);
	}
}
