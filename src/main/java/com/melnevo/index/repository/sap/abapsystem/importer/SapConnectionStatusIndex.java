package com.melnevo.index.repository.sap.abapsystem.importer;

import org.solmerio.engine.index.project.ProjectConnectorStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index that stores the most recent {@link ESapConnectionState} for each connection ID. Also provides access to some
 * additional metadata, such as when the last full retrieval attempt was made and what message is associated with the
 * status.
 */
@Index(name = "sap-connection-state")
public class SapConnectionStatusIndex implements IGlobalIndex {

	/** The current {@link ESapConnectionState} for the SAP connection */
	private static final String CONNECTOR_STATE_KEY_PREFIX = "S";

	/** Additional message associated with the state */
	private static final String CONNECTOR_STATE_MESSAGE_KEY_PREFIX = "M";

	/** Timestamp when the last full synchronization attempt was made */
	private static final String LAST_ATTEMPT_KEY_PREFIX = "A";

	/** Timestamp when a full import was last successfully completed */
	private static final String LAST_SUCCESS_KEY_PREFIX = "L";

	/**
	 * Every entry is stored under a one-character prefix followed by the connection ID, which
	 * removeDeletedSapConnections relies on.
	 */
	private final ValueIndex<String> delegate;

	public SapConnectionStatusIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/** Called by the repository connector to change the status of the SAP connection during import. */
	public void setStatus(String sapConnectionId, ESapConnectionState status, String message) throws StorageException {
		// One timestamp is used for both attempt and success, so after a HEALTHY status both
		// values are equal.
		String now = String.valueOf(DateTimeUtils.now().toEpochMilli());

		PairList<String, String> values = new PairList<>();
		values.add(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId, status.name());
		values.add(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId, message);
		// INITIAL leaves the attempt and success timestamps as they were, since no synchronization
		// was tried.
		if (status != ESapConnectionState.INITIAL) {
			values.add(LAST_ATTEMPT_KEY_PREFIX + sapConnectionId, now);
		}
		// Only HEALTHY updates the success time; ERROR records an attempt but keeps the previous
		// success.
		if (status == ESapConnectionState.HEALTHY) {
			values.add(LAST_SUCCESS_KEY_PREFIX + sapConnectionId, now);
		}
		// All keys are written in one call, so state, message and timestamps are set together.
		delegate.setValues(values);
	}

	/**
	 * Cleans up any old values for SAP connection IDs that no longer exist since no corresponding repository is
	 * associated with any project.
	 */
	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// all key prefixes are one character long
		Set<String> storedIds = delegate.getAllKeys().stream().map(key -> key.substring(1))
				.collect(Collectors.toSet());
		// The IDs left are those with stored values but no longer retained; an empty retain set
		// removes every connection.
		storedIds.removeAll(connectionIdsToRetain);
		List<String> keysToRemove = new ArrayList<>();
		// All four keys are removed even if some were never written, for example the success key
		// of a connection that never became HEALTHY.
		for (String sapConnectionId : storedIds) {
			keysToRemove.add(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId);
			keysToRemove.add(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId);
			keysToRemove.add(LAST_ATTEMPT_KEY_PREFIX + sapConnectionId);
			keysToRemove.add(LAST_SUCCESS_KEY_PREFIX + sapConnectionId);
		}
		delegate.removeValues(keysToRemove);
	}

	/**
	 * Returns a pair of the {@link ESapConnectionState} and the message associated with it or {@code null} if the SAP
	 * connection is unknown.
	 */
	public @Nullable Pair<ESapConnectionState, @Nullable String> getStatus(String sapConnectionId)
			throws StorageException {
		// The state key decides whether the connection is known; a message or timestamp without a
		// state is ignored here.
		String value = delegate.getValue(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId);
		if (value == null) {
			return null;
		}

		String message = delegate.getValue(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId);

		// valueOf throws if the stored name is not a current enum constant, for example after a
		// constant is renamed.
		return Pair.createPair(ESapConnectionState.valueOf(value), message);
	}

	/** The timestamp in ms since the epoch when an attempt for full synchronization was made. */
	public @Nullable Long getLastAttempt(String sapConnectionId) throws StorageException {
		return getTimestamp(LAST_ATTEMPT_KEY_PREFIX + sapConnectionId);
	}

	/** The timestamp in ms since the epoch when an attempt for full synchronization was successfully made. */
	public @Nullable Long getLastSuccess(String sapConnectionId) throws StorageException {
		return getTimestamp(LAST_SUCCESS_KEY_PREFIX + sapConnectionId);
	}

	private @Nullable Long getTimestamp(String key) throws StorageException {
		String value = delegate.getValue(key);
		if (value == null) {
			return null;
		}

		// Values are written as epoch milliseconds by setStatus; a non-numeric value would throw
		// NumberFormatException.
		return Long.valueOf(value);
	}

	/**
	 * The state an SAP connection can be in currently. These values are used internally and correspond to
	 * {@link ProjectConnectorStatus.EConnectorStatus} values as follows:
	 * <ul>
	 * <li>{@link #INITIAL} - {@link ProjectConnectorStatus.EConnectorStatus#INIT}</li>
	 * <li>{@link #HEALTHY} - {@link ProjectConnectorStatus.EConnectorStatus#HEALTHY}</li>
	 * <li>{@link #ERROR} - {@link ProjectConnectorStatus.EConnectorStatus#ERROR}</li>
	 * </ul>
	 */
	public enum ESapConnectionState {
		/** The state right after a certain SAP connection was created. */
		INITIAL,

		/** The state if we successfully imported abapgit data from an SAP connection. */
		HEALTHY,

		/** The state if we failed to fetch files and need to disable dependent projects. */
		ERROR;

		/** Converts this state to a {@link ProjectConnectorStatus.EConnectorStatus}. */
		public ProjectConnectorStatus.@NonNull EConnectorStatus convertToProjectConnectorStatus() {
			// The switch is exhaustive, so adding a state without a mapping fails to compile.
			return switch (this) {
			case INITIAL -> ProjectConnectorStatus.EConnectorStatus.INIT;
			case HEALTHY -> ProjectConnectorStatus.EConnectorStatus.HEALTHY;
			case ERROR -> ProjectConnectorStatus.EConnectorStatus.ERROR;
			};
		}
	}
}
