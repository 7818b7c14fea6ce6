package com.melnevo.index.repository.tfs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * This index stores various information about the TFS repository.
 */
@Index(name = TfsRepositoryInfoIndex.PLACEHOLDER, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { String.class, Integer.class })
public class TfsRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase {

	/** The index name to be dynamically replaced with the actual index name. */
	public static final String PLACEHOLDER = "tfs-repository-infos-placeholder";

	/** The last revision that has been scanned */
	private static final String LAST_SCAN_KEY = "last-scan";
	/** The first revision in the current data set */
	private static final String START_REVISION_KEY = "start-revision";
	/** The last revision in the current data set */
	private static final String END_REVISION_KEY = "end-revision";
	/** Known branches. */
	private static final String KNOWN_BRANCHES_KEY = "branches";
	/**
	 * Live branches. Live branches are those that currently exist in the
	 * upstream repository.
	 */
	private static final String LIVE_BRANCHES_KEY = "live-branches";
	/** Mapping from trunk revisions to branch this revision is contained in. */
	private static final String BRANCH_REVISIONS_KEY = "branch-revisions";

	private static final Logger LOGGER = LogManager.getLogger();

	/** @see IProjectIndexWithDynamicName#createIndexName(String, String) */
	public static String createIndexName(String connectorId) {
		// The result combines the connector id with the placeholder, giving one index per
		// connector.
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts the given entries into the mapping of trunk revisions to
	 * branches.
	 */
	public void addBranchRevisions(Map<Integer, String> revisionToBranch) throws StorageException {
		// Read-modify-write: the whole map is loaded, merged and stored again, so new entries
		// overwrite existing ones for the same revision. Concurrent callers can lose each other's
		// updates.
		SortedMap<Integer, String> branchRevisions = getBranchRevisions();
		branchRevisions.putAll(revisionToBranch);
		// Stored as one serialized value under a single key, so the map's full size is rewritten
		// on every call.
		store.putWithString(BRANCH_REVISIONS_KEY, StorageUtils.serialize((Serializable) branchRevisions));
	}

	/**
	 * Returns a mapping from all revisions that appeared on trunk to the branch
	 * this revision belonged to.
	 */
	public SortedMap<Integer, String> getBranchRevisions() throws StorageException {
		// Missing entries deserialize to null; the caller then gets an empty, mutable TreeMap.
		SortedMap<Integer, String> deserialized = (SortedMap<Integer, String>) StorageUtils
				.deserialize(store.getWithString(BRANCH_REVISIONS_KEY));
		if (deserialized == null) {
			return new TreeMap<>();
		}

		return deserialized;
	}

	/** Stores the known branches. */
	public void setKnownBranches(Collection<String> branches) throws StorageException {
		// Branches are sorted before storing, so equal sets always produce the same stored bytes.
		store.putWithString(KNOWN_BRANCHES_KEY, StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(branches))));
	}

	/** Returns the known branches. */
	public Set<String> getKnownBranches() throws StorageException {
		Set<String> result = new HashSet<>();

		// A missing key yields an empty set rather than null.
		ArrayList<String> values = StorageUtils.deserializeStringList(store.getWithString(KNOWN_BRANCHES_KEY));
		if (values != null) {
			result.addAll(values);
		}
		return result;
	}

	/** Stores the live branches. */
	public void setLiveBranches(Collection<String> liveBranches) throws StorageException {
		// Live branches use the set serializer, unlike known branches which use Java serialization
		// of a list; the two keys cannot be read with each other's format.
		store.putWithString(LIVE_BRANCHES_KEY,
				ISerializer.forSet(ISerializer.forString()).serialize(CollectionUtils.asSet(liveBranches)));
	}

	/** Returns the live branches. Defaults to an empty set if not set. */
	public Set<String> getLiveBranches() throws StorageException {
		byte[] value = store.getWithString(LIVE_BRANCHES_KEY);
		if (value == null) {
			// The returned empty set is immutable, unlike the set deserialized from storage.
			return Collections.emptySet();
		}

		return ISerializer.forSet(ISerializer.forString()).deserialize(value);
	}

	/** Returns the last scanned revision. */
	public OptionalInt getLastScanRevision() throws StorageException {
		return getOptionalIntValue(LAST_SCAN_KEY);
	}

	/** Sets the last scanned revision. */
	public void setLastScanRevision(int revision) throws StorageException {
		// Logged at info level because this value decides where the next scan resumes.
		LOGGER.info("Setting last scan revision to " + revision);
		store.putWithString(LAST_SCAN_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Sets the start revision. */
	public void setStartRevision(int revision) throws StorageException {
		store.putWithString(START_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Sets the end revision. */
	public void setEndRevision(int revision) throws StorageException {
		store.putWithString(END_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Returns the start revision. */
	public OptionalInt getStartRevision() throws StorageException {
		return getOptionalIntValue(START_REVISION_KEY);
	}

	/** Returns the end revision. */
	public OptionalInt getEndRevision() throws StorageException {
		return getOptionalIntValue(END_REVISION_KEY);
	}

	// Shared by all integer keys; the value is the byte encoding written by intToByteArray.
	private OptionalInt getOptionalIntValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value != null) {

			// Any stored bytes are decoded as an int, including zero or negative revisions.
			return OptionalInt.of(ByteArrayUtils.byteArrayToInt(value));
		}

		// Empty means the key was never written, e.g. before the first scan.
		return OptionalInt.empty();
	}
}
