/*
 * Stores webhook events globally in a single serialized value index keyed by each event's uuid, so
 * adding an event with an existing uuid replaces the earlier one. Reads return events newest
 * first, using the comparator from WebhookEventIndex. The per-repository query loads every stored
 * event and filters them in memory instead of doing a key lookup.
 */
package com.melnevo.index.merge_request.webhook_health;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

@Index(name = "unmapped-webhook-events", options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED }, valueClasses = { WebhookEvent.class })
public class UnmappedWebhookEventIndex extends IndexBase implements IGlobalIndex {

	private final ValueIndex<WebhookEvent> delegateIndex;

	public UnmappedWebhookEventIndex(IStore store) {
		super(store);
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	public void addUnmappedWebhookEvent(WebhookEvent webhookEvent) throws StorageException {
		delegateIndex.setValue(webhookEvent.uuid(), webhookEvent);
	}

	public @Nullable WebhookEvent getUnmappedWebhookEvent(String uuid) throws StorageException {
		return delegateIndex.getValue(uuid);
	}

	public List<WebhookEvent> getAllUnmappedWebhookEventsForRepository(String repositoryPath) throws StorageException {
		List<WebhookEvent> events = getAllUnmappedWebhookEvents();
		// Matching ignores case and skips events without a repository path, so "Group/Repo" and
		// "group/repo" select the same events.
		return CollectionUtils.filter(events,
				event -> event.repositoryPath() != null && event.repositoryPath().equalsIgnoreCase(repositoryPath));
	}

	public List<WebhookEvent> getAllUnmappedWebhookEvents() throws StorageException {
		// Takes the values of all stored entries and sorts that list in place before returning it.
		List<WebhookEvent> events = delegateIndex.getAllEntries().extractSecondList();
		events.sort(WebhookEventIndex.NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR);
		return events;
	}

}
