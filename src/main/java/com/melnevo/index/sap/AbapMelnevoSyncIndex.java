package com.melnevo.index.sap;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Keeps the synchronizations of the ABAP projects of SAP connections (identified by their configuration ID), each
 * with a synchronization ID by which clients poll their state.
 */
@Index(name = AbapMelnevoSyncIndex.INDEX_NAME, valueClasses = AbapMelnevoSync.class)
public class AbapMelnevoSyncIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-melnevo-sync";

	/** Separates configuration ID and synchronization ID in keys. */
	private static final String SEPARATOR = "/";

	/** Constructor. */
	public AbapMelnevoSyncIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the ID of the synchronization of the SAP connection that was initiated (e.g. by an update request) and
	 * waits for its run; registers a new one only if none is waiting.
	 */
	public String registerAbapMelnevoSync(String configurationId) throws StorageException {
		Optional<String> initiatedId = getSynchronizationId(configurationId,
				EnumSet.of(AbapMelnevoSync.EState.INITIATED));
		if (initiatedId.isPresent()) {
			return initiatedId.get();
		}
		String synchronizationId = UUID.randomUUID().toString();
		setState(configurationId, synchronizationId, new AbapMelnevoSync(AbapMelnevoSync.EState.INITIATED, null));
		return synchronizationId;
	}

	/** Returns the ID of a running (initiated or updating) synchronization of the SAP connection, if any. */
	public Optional<String> getSynchronizationId(String configurationId) throws StorageException {
		return getSynchronizationId(configurationId,
				EnumSet.of(AbapMelnevoSync.EState.INITIATED, AbapMelnevoSync.EState.UPDATING));
	}

	/** Returns the ID of a synchronization of the SAP connection in one of the states, if any. */
	private Optional<String> getSynchronizationId(String configurationId, Set<AbapMelnevoSync.EState> states)
			throws StorageException {
		String prefix = configurationId + SEPARATOR;
		List<String> runningIds = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		List<byte[]> keys = new ArrayList<>();
		store.scan(prefix, (key, value) -> {
			keys.add(key);
			values.add(value);
		});
		for (int i = 0; i < keys.size(); i++) {
			AbapMelnevoSync sync = StorageUtils.deserialize(values.get(i));
			if (states.contains(sync.getState())) {
				runningIds.add(new String(keys.get(i), StandardCharsets.UTF_8)
						.substring(prefix.length()));
			}
		}
		return runningIds.stream().findFirst();
	}

	/** Returns the state of the given synchronization, if it exists. */
	public Optional<AbapMelnevoSync> getSynchronizationState(String configurationId, String synchronizationId)
			throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(key(configurationId,
				synchronizationId))));
	}

	/** Marks the synchronization as updating the projects with the commit of the given time. */
	public void setStateToUpdating(String configurationId, String synchronizationId, Instant commitTime)
			throws StorageException {
		setState(configurationId, synchronizationId, new AbapMelnevoSync(AbapMelnevoSync.EState.UPDATING, commitTime));
	}

	/** Marks the synchronization as done, keeping its commit time. */
	public void setStateToDone(String configurationId, String synchronizationId) throws StorageException {
		Optional<AbapMelnevoSync> sync = getSynchronizationState(configurationId, synchronizationId);
		setState(configurationId, synchronizationId, new AbapMelnevoSync(AbapMelnevoSync.EState.DONE,
				sync.flatMap(AbapMelnevoSync::getCommitTime).orElse(null)));
	}

	/** Marks the synchronization as canceled. */
	public void setStateToCanceled(String configurationId, String synchronizationId) throws StorageException {
		setState(configurationId, synchronizationId, new AbapMelnevoSync(AbapMelnevoSync.EState.CANCELED, null));
	}

	/** Removes all synchronizations (e.g. at startup, since no synchronization survives a restart). */
	public void removeAllStates() throws StorageException {
		StorageUtils.clearStore(store);
	}

	private void setState(String configurationId, String synchronizationId, AbapMelnevoSync state)
			throws StorageException {
		store.putWithString(key(configurationId, synchronizationId), StorageUtils.serialize(state));
	}

	private static String key(String configurationId, String synchronizationId) {
		return configurationId + SEPARATOR + synchronizationId;
	}
}
