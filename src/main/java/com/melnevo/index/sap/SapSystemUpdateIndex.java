package com.melnevo.index.sap;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index maps a (sapSystemId, updateId) combination to the {@link SapSystemUpdate}, which defines the current
 * {@link SapSystemUpdate.State} of such an update.
 *
 * <p>
 * For each SAP system, exactly one update may be stored in the {@link SapSystemUpdate.State#INITIATED} state.
 */
@Index(name = SapSystemUpdateIndex.INDEX_NAME)
public class SapSystemUpdateIndex extends SerializationBasedValueIndexBase<SapSystemUpdate> implements IGlobalIndex {

	public static final String INDEX_NAME = "sap-system-update-index";

	/** Generates a new random updateId. */
	public static String generateUpdateId() {
		// A random UUID string contains only hex digits and hyphens, so it is a safe key suffix.
		return UUID.randomUUID().toString();
	}

	/** Constructor. */
	public SapSystemUpdateIndex(IStore store) {
		super(store);
	}

	/** Registers a new update of the SAP system in state {@link SapSystemUpdate.State#INITIATED} and returns its id. */
	public String registerSapSystemUpdate(String sapSystemId) throws StorageException {
		String updateId = generateUpdateId();
		setStateToInitiated(sapSystemId, updateId);
		return updateId;
	}

	/** Sets the state to {@link SapSystemUpdate.State#INITIATED}. */
	public void setStateToInitiated(String sapSystemId, String updateId) throws StorageException {
		// Overwrites any existing entry for this key regardless of its current state.
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createInitited());
	}

	/** Sets the {@link SapSystemUpdate} to state {@link SapSystemUpdate.State#UPDATING}. */
	public void setStateToUpdating(String sapSystemId, String updateId, Instant lastCommitTime)
			throws StorageException {
		setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createUpdating(lastCommitTime));
	}

	/** Sets the {@link SapSystemUpdate} to state {@link SapSystemUpdate.State#DONE}. */
	public void setStateToDone(String sapSystemId, String updateId) throws StorageException {
		// The stored update is read first because DONE inherits its commit time; a missing key
		// yields null and fails inside createDone.
		SapSystemUpdate sapSystemUpdate = getValue(makeKey(sapSystemId, updateId));
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createDone(sapSystemUpdate));
	}

	/** Sets the {@link SapSystemUpdate} to state {@link SapSystemUpdate.State#CANCELED}. */
	public void setStateToCanceled(String sapSystemId, String updateId) throws StorageException {
		// Canceling does not inspect the stored update, so this also works when no entry exists
		// for the key.
		SapSystemUpdate sapSystemUpdate = getValue(makeKey(sapSystemId, updateId));
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createCanceled(sapSystemUpdate));
	}

	/**
	 * Returns the updateId, which is currently in the state {@link SapSystemUpdate.State#INITIATED}, if existing.
	 *
	 * @return the update from state {@link SapSystemUpdate.State#INITIATED}, if existing.
	 */
	public Optional<String> getUpdateId(String sapSystemId) throws StorageException {
		// The prefix "sapSystemId:" selects all updates of one system, e.g. "sys1:" matches
		// "sys1:abc" but not "sys10:abc".
		List<String> initiatedKeys = getEntriesStartingWith(makeKey(sapSystemId, ""))
				.filter((key, update) -> update.getState() == SapSystemUpdate.State.INITIATED).getFirstList();
		if (initiatedKeys.isEmpty()) {
			return Optional.empty();
		}
		// The index keeps at most one INITIATED entry per system; a second one is treated as a
		// broken invariant rather than picking one.
		CCSMAssert.isTrue(initiatedKeys.size() == 1, "Exactly one initiated update entry must exist.");
		return Optional.of(extractUpdateId(initiatedKeys.get(0)));
	}

	/** See {@link #getValue(Object)}. This method encapsulates index-internal implementation details. */
	public Optional<SapSystemUpdate> getUpdateState(String sapSystemId, String updateId) throws StorageException {
		return Optional.ofNullable(getValue(makeKey(sapSystemId, updateId)));
	}

	/** Generates a key using the updateId. May be used with {@link #getValue(Object)} or {@link #setValue(Object, Object)}. */
	private static String makeKey(String sapSystemId, String updateId) {
		// Keys have the form "sapSystemId:updateId", e.g. "sys1" and "abc" give "sys1:abc".
		return sapSystemId + ':' + updateId;
	}

	/** Returns the updateId part of the given key. */
	private static String extractUpdateId(String key) {
		// The updateId is the text after the last colon, so an updateId containing ':' would be
		// cut short; generated UUIDs contain none.
		return StringUtils.getLastPart(key, ':');
	}

}
