/*
 * Keeps a set of webhook event strings per repository path. Adding an event reads the stored set,
 * adds to it and writes the whole set back. Lookups use the same read helper, so an unknown path
 * acts as an empty set.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores received webhook events per repository.
 */
@Index(name = "bitbucket-server-webhook-events", options = {EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED}, valueClasses = {byte[].class})
public class BitbucketServerWebhookEventIndex implements IProjectIndex {

	/**
	 * Internal index used to persist values.
	 */
	private final ValueIndex<HashSet<String>> delegateIndex;

	/**
	 * Session factory constructor
	 */
	public BitbucketServerWebhookEventIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	public void addWebhookEvent(String repositoryPath, String event) throws StorageException {
		HashSet<String> values = getWebhookEvents(repositoryPath);
		values.add(event);
		// The whole set replaces the stored value; adding a duplicate leaves the set unchanged but
		// still writes it.
		delegateIndex.setValue(repositoryPath, values);
	}

	private HashSet<String> getWebhookEvents(String repositoryPath) throws StorageException {
		HashSet<String> value = delegateIndex.getValue(repositoryPath);
		// A null means the path has no entry yet; the new empty set is stored only when
		// addWebhookEvent writes it.
		if (value == null) {
			return new HashSet<>();
		}
		return value;
	}

	public boolean containsWebhookEvent(String repositoryPath, String event) throws StorageException {
		HashSet<String> values = getWebhookEvents(repositoryPath);
		// For a path never added to, this checks an empty set and returns false.
		return values.contains(event);
	}

	public PairList<String, HashSet<String>> getAllRepositoriesToWebhookEvents() throws StorageException {
		// Lists only paths that have had at least one event added.
		return delegateIndex.getAllEntries();
	}

}
