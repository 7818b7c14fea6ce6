package com.melnevo.index.merge_request.webhook_health;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;

/**
 * Records per repository when webhook events of each type arrived last and when the change retriever last found new
 * commits. Commits found without a preceding push event point at missing webhooks.
 */
@Index(name = "webhook-health-monitoring", options = EStorageOption.NO_ROLLBACK, valueClasses = Long.class)
public class WebhookHealthMonitoringIndex extends IndexBase implements IProjectIndex {

	/** Maps repository path and event type to the time the last such event arrived. */
	private final ValueIndex<Long> lastWebhookEventIndex;

	/** Maps repository path to the time the change retriever last found new commits. */
	private final ValueIndex<Long> lastChangeRetrieverRunWithCommitsIndex;

	/** Constructor. */
	public WebhookHealthMonitoringIndex(IStore store) {
		super(store);
		lastWebhookEventIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "we"));
		lastChangeRetrieverRunWithCommitsIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "cr"));
	}

	/** Records the arrival of the given webhook event for its repository. */
	public void recordWebhookEvent(WebhookEvent event) throws StorageException {
		if (event.repositoryPath() != null) {
			lastWebhookEventIndex.setValue(createKey(event.repositoryPath()) + "#" + event.type().name(),
					event.receivedAt());
		}
	}

	/** Records that the change retriever of the given repository found new commits at the given time. */
	public void recordChangeRetrieverRunWithCommits(String repositoryPath, long timestamp) throws StorageException {
		lastChangeRetrieverRunWithCommitsIndex.setValue(createKey(repositoryPath), timestamp);
	}

	private static String createKey(String repositoryPath) {
		return repositoryPath.toLowerCase();
	}
}
