/*
 * Keeps webhook events for a project in three partitions of one store: events by uuid,
 * per-repository sets of event uuids, and per-repository sets of the actions seen. addWebhookEvent
 * writes the event first. Then, under a lock on the sanitized repository key, it updates both sets
 * by read-modify-write, so concurrent adds for one repository do not overwrite each other's ids or
 * actions. Repository lookups read the id set and then fetch the events by uuid. Lists are
 * returned newest first.
 */
package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.index.merge_request.MergeRequestIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

@Index(name = "webhook-event", options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED }, valueClasses = { byte[].class })
public class WebhookEventIndex extends IndexBase implements IProjectIndex {

	// Compares the arguments in reverse order, so a larger receivedAt sorts first: an event
	// received at 200 comes before one received at 100.
	protected static final Comparator<WebhookEvent> NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR = (e1, e2) -> Long
			.compare(e2.receivedAt(), e1.receivedAt());

	private final ValueIndex<WebhookEvent> webhookDelegateIndex;
	private final ValueIndex<HashSet<String>> repositoryToWebhookIdsDelegateIndex;
	private final ValueIndex<HashSet<String>> repositoryToWebhookEventActionsDelegateIndex;

	public WebhookEventIndex(IStore store) {
		super(store);
		// Distinct partition prefixes keep the three value indexes from clashing on keys inside
		// the shared store.
		webhookDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "we"));
		repositoryToWebhookIdsDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "rwi"));
		repositoryToWebhookEventActionsDelegateIndex =
				ValueIndex.forSerializable(new DelegatingPartitionStore(store, "rwa"));
	}

	public void addWebhookEvent(WebhookEvent webhookEvent) throws StorageException {
		// The repository path must be present because both set updates below are keyed by it.
		CCSMAssert.isNotNull(webhookEvent.repositoryPath());
		webhookDelegateIndex.setValue(webhookEvent.uuid(), webhookEvent);

		String repositoryKey = createRepositoryKey(webhookEvent);
		// Only the set updates run under the lock; the event itself is stored before it, outside
		// the lock.
		runLocked(repositoryKey, () -> {
			// A missing set means this is the first event for the repository, so an empty set is
			// started.
			HashSet<String> existingIds = Objects
					.requireNonNullElseGet(repositoryToWebhookIdsDelegateIndex.getValue(repositoryKey),
							HashSet::new);

			existingIds.add(webhookEvent.uuid());
			// The whole set is written back, which is why it has to be read again under the lock
			// on every add.
			repositoryToWebhookIdsDelegateIndex.setValue(repositoryKey, existingIds);

			HashSet<String> receivedWebhookActions = Objects
					.requireNonNullElseGet(repositoryToWebhookEventActionsDelegateIndex.getValue(repositoryKey),
							HashSet::new);

			receivedWebhookActions.add(webhookEvent.action());
			repositoryToWebhookEventActionsDelegateIndex.setValue(repositoryKey, receivedWebhookActions);
		});
	}

	public @Nullable WebhookEvent getWebhookEvent(String uuid) throws StorageException {
		return webhookDelegateIndex.getValue(uuid);
	}

	// The path is sanitized the same way as on write, so lookups find what addWebhookEvent stored.
	public List<WebhookEvent> getAllWebhookEventsForRepository(String repositoryPath) throws StorageException {
		HashSet<String> webhookIds =
				repositoryToWebhookIdsDelegateIndex.getValue(createRepositoryKey(repositoryPath));

		// A repository with no recorded events yields an empty list rather than null.
		if (webhookIds == null) {
			return Collections.emptyList();
		}
		List<WebhookEvent> webhookEvents = webhookDelegateIndex.getValues(new ArrayList<>(webhookIds));
		webhookEvents.sort(NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR);
		return webhookEvents;
	}

	public List<WebhookEvent> getAllWebhookEvents() throws StorageException {
		List<WebhookEvent> webhookEvents = webhookDelegateIndex.getAllEntries().extractSecondList();
		webhookEvents.sort(NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR);
		return webhookEvents;
	}

	// An unknown repository is treated as an empty action set, so the result is false.
	public boolean containsWebhookEventAction(String repositoryPath, String eventAction) throws StorageException {
		HashSet<String> values = Objects
				.requireNonNullElseGet(
						repositoryToWebhookEventActionsDelegateIndex.getValue(createRepositoryKey(repositoryPath)),
						HashSet::new);
		return values.contains(eventAction);
	}

	private static String createRepositoryKey(WebhookEvent webhookEvent) {
		return createRepositoryKey(webhookEvent.repositoryPath());
	}

	// Every key goes through sanitizeRepositoryPath, so writes and reads agree on one form of the
	// path.
	private static String createRepositoryKey(String repositoryPath) {
		CCSMAssert.isNotNull(repositoryPath);
		return MergeRequestIndex.sanitizeRepositoryPath(repositoryPath);
	}

}
