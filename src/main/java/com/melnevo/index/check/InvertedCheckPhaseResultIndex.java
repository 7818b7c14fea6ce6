package com.melnevo.index.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
 * The results of the extraction phases (see {@link CheckPhaseResultIndex}) inverted: for each phase and extracted
 * value, the files it was extracted from with the additional information of each occurrence. For each phase and file,
 * the index also keeps the values inverted last, so they can be removed when the file's results change.
 */
@Index(name = InvertedCheckPhaseResultIndex.INDEX_NAME, valueClasses = ArrayList.class, options = EStorageOption.BRANCHED)
public class InvertedCheckPhaseResultIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "inverted-check-phase-results";

	/** Separates the parts of a key; it occurs neither in class names nor in values or paths. */
	private static final String SEPARATOR = "\u0000";

	/** Prefix of the keys of the occurrences of a value: phase, value and file. */
	private static final String VALUE_PREFIX = "V" + SEPARATOR;

	/** Prefix of the keys of the values inverted for a file: phase and file. */
	private static final String FILE_PREFIX = "F" + SEPARATOR;

	/** Constructor. */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	private static String buildValuePrefix(String phaseName, String value) {
		return VALUE_PREFIX + phaseName + SEPARATOR + value + SEPARATOR;
	}

	private static String buildFileKey(String phaseName, String uniformPath) {
		return FILE_PREFIX + phaseName + SEPARATOR + uniformPath;
	}

	/**
	 * Returns the occurrences of the value extracted by the phase: the uniform path of the file of each occurrence
	 * with its additional information.
	 */
	public PairList<String, Serializable> getOccurrences(String phaseName, String value) throws StorageException {
		String prefix = buildValuePrefix(phaseName, value);
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
		PairList<String, Serializable> occurrences = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			String uniformPath = StringUtils.bytesToString(entries.getFirst(i)).substring(prefix.length());
			ArrayList<Serializable> additionalInformation = StorageUtils.deserialize(entries.getSecond(i));
			for (Serializable information : additionalInformation) {
				occurrences.add(uniformPath, information);
			}
		}
		return occurrences;
	}

	/**
	 * Replaces the occurrences of the file for the phase with the given results (pairs of value and additional
	 * information, see {@link CheckPhaseResultIndex#getResults(String, String)}). Returns the values whose
	 * occurrences changed, i.e. the values the file had before and has now.
	 */
	public Set<String> updateOccurrencesOfFile(String phaseName, String uniformPath,
			PairList<String, Serializable> results) throws StorageException {
		String fileKey = buildFileKey(phaseName, uniformPath);
		Set<String> affectedValues = new LinkedHashSet<>(StorageUtils.deserializeStringList(store.getWithString(fileKey)));
		List<String> obsoleteKeys = new ArrayList<>();
		for (String oldValue : affectedValues) {
			obsoleteKeys.add(buildValuePrefix(phaseName, oldValue) + uniformPath);
		}
		store.removeWithStrings(obsoleteKeys);

		Map<String, ArrayList<Serializable>> informationByValue = new LinkedHashMap<>();
		for (int i = 0; i < results.size(); i++) {
			informationByValue.computeIfAbsent(results.getFirst(i), value -> new ArrayList<>())
					.add(results.getSecond(i));
		}
		PairList<String, byte[]> entries = new PairList<>();
		for (Map.Entry<String, ArrayList<Serializable>> entry : informationByValue.entrySet()) {
			entries.add(buildValuePrefix(phaseName, entry.getKey()) + uniformPath, StorageUtils.serialize(entry.getValue()));
		}
		if (informationByValue.isEmpty()) {
			store.removeWithString(fileKey);
		} else {
			entries.add(fileKey, StorageUtils.serialize(new ArrayList<>(informationByValue.keySet())));
		}
		store.putWithStrings(entries);
		affectedValues.addAll(informationByValue.keySet());
		return affectedValues;
	}
}
