/*
 * Turns a GitHub push event into scheduled work. The payload is deserialized, and the clone URL of
 * its repository goes to the repository update utilities, which schedule the affected triggers
 * with a reason naming the push webhook event.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.webhook.github.data.PushEventPayload;

/** Schedules the change synchronizers of all projects that analyze the repository commits were pushed to. */
class GitHubPushEventHandler extends GitHubWebhookEventHandlerBase {

	GitHubPushEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(String eventPayload) throws StorageException, JsonSerializationException {
		PushEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, PushEventPayload.class);
		// Only the clone URL of the pushed repository is read; the branch and commit data of the
		// payload play no part here.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(payload.repository().cloneUrl(), indexLayer,
				SchedulingReason.forWebhook(GitHubWebhookEventHandlerFactory.GITHUB_PUSH_EVENT));
	}
}
