package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress.BranchAnalysisState;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to persistently store progress and analysis state.
 */
public abstract class AnalysisProgressIndexBase extends DurableCollectionIndexBase implements IRollbackableIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Key used to store the current progress. */
	private static final String PROGRESS_KEY = "progress";

	/** Key used to store the current state. */
	private static final String ANALYSIS_STATE_KEY = "state";

	/** Prefix used for storing branch analysis states. */
	private static final String BRANCH_ANALYSIS_STATE_KEY_PREFIX = "bas#";

	/** Key used to store the ETag. */
	private static final String ANALYSIS_STATE_ETAG_KEY = "etag";

	/**
	 * Key used to store the salt for the ETag. The salt is created when first needed and renewed at every rollback.
	 * This is used to invalidate old (pre rollback) ETags.
	 */
	private static final String ANALYSIS_STATE_ETAG_SALT_KEY = "etag-seed";

	/** Constructor. */
	protected AnalysisProgressIndexBase(IStore store) {
		super(store);
	}

	/** Returns the list of analysis progress entries. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// A missing entry deserializes to null, returned as an empty list.
		List<RevisionAnalysisProgress> progress = (List<RevisionAnalysisProgress>) StorageUtils
				.deserialize(store.getWithString(PROGRESS_KEY));
		return CollectionUtils.emptyIfNull(progress);
	}

	/**
	 * Saves the given analysis progress. Also saves an ETag for the given dashboard state (manually passed as a
	 * string).
	 */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Copied into an ArrayList so the stored form is serializable regardless of the given list
		// type.
		store.putWithString(PROGRESS_KEY, StorageUtils.serialize(new ArrayList<>(progress)));

		// The ETag covers the newest log entry, the salt, and each commit with its work done, so
		// any change or rollback alters it.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.getCommit().toString()).append(analysisProgress.getWorkDone());
		}
		String etag = Digester.createMD5Digest(builder.toString());
		store.putWithString(ANALYSIS_STATE_ETAG_KEY, StringUtils.stringToBytes(etag));
	}

	/** Returns the salt used for generation of the analysis-state ETag. */
	private String getETagSalt() throws StorageException {
		byte[] salt = store.getWithString(ANALYSIS_STATE_ETAG_SALT_KEY);
		// The salt is created lazily on first use and then stays until a rollback replaces it.
		if (salt == null) {
			salt = updateETagSalt();
		}
		return StringUtils.bytesToString(salt);
	}

	/** Updates the ETag salt. */
	private byte[] updateETagSalt() throws StorageException {
		byte[] salt = StringUtils.stringToBytes(StringUtils.randomString(20));
		store.putWithString(ANALYSIS_STATE_ETAG_SALT_KEY, salt);
		return salt;
	}

	/**
	 * Returns the current progress state. {@link EAnalysisState#INITIAL_ANALYSIS} implies that there is currently no
	 * progress defined in the database.
	 */
	public EAnalysisState getAnalysisState() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_KEY);
		// No stored state means no progress yet, reported as the initial analysis.
		if (value == null || value.length < 1) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		// The state is stored as its ordinal in one byte, so reordering the enum changes the
		// meaning of stored values.
		return EAnalysisState.values()[value[0]];
	}

	/** Returns the ETag of the analysis state, or an empty string if there is none. */
	public String getAnalysisStateEtag() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_ETAG_KEY);
		return StringUtils.emptyIfNull(StringUtils.bytesToString(value));
	}

	/** Stores the current progress state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		// Stored as a single byte ordinal; read back in getAnalysisState.
		store.putWithString(ANALYSIS_STATE_KEY, new byte[] { (byte) state.ordinal() });
	}

	/** Stores the analysis state for a given branch. */
	public void storeBranchAnalysisState(String branchName, BranchAnalysisState state) throws StorageException {
		store.putWithString(BRANCH_ANALYSIS_STATE_KEY_PREFIX + branchName, StorageUtils.serialize(state));
	}

	/** Loads all branch analysis states from index. */
	public Map<String, BranchAnalysisState> loadAllBranchAnalysisStates() throws StorageException {

		final Map<String, BranchAnalysisState> result = new HashMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Keys are the prefix plus the branch name; stripping the prefix restores the
				// name.
				String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key),
						BRANCH_ANALYSIS_STATE_KEY_PREFIX);
				BranchAnalysisState state = (BranchAnalysisState) StorageUtils.deserialize(value);
				result.put(branchName, state);
			}
		};

		store.scan(BRANCH_ANALYSIS_STATE_KEY_PREFIX, callback);
		// Rethrows any exception the callback caught during the scan.
		callback.throwCaughtException();

		return result;
	}

	/**
	 * Sets the analysis state to {@link EAnalysisState#INITIAL_ANALYSIS} if any of the timestamps is 0 (zero),
	 * otherwise to {@link EAnalysisState#ROLLBACK_ANALYSIS}, and renews the ETag salt.
	 * 
	 * @param timestampByBranch
	 *            timestamps for each branch, to which the index should be rolled-back to. The timestamps can be 0
	 *            (zero), which triggers a complete reset.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// A single zero timestamp for any branch forces a full reset of all branches.
		if (timestampByBranch.values().contains(0L)) {
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			setAnalysisState(EAnalysisState.ROLLBACK_ANALYSIS);
		}

		// A new salt makes every ETag issued before the rollback differ from future ones.
		updateETagSalt();
	}
}
