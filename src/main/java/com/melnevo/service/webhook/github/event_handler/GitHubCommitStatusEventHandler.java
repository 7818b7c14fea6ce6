package com.melnevo.service.webhook.github.event_handler;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.service.webhook.github.data.CommitStatusPayload;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Event handler for the status event.
 * <p>
 * The web hook service will schedule merge request update triggers for the pull request(s) that are associated with a
 * specific commit.
 */
class GitHubCommitStatusEventHandler extends GitHubWebhookEventHandlerBase {

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;

	/**
	 * @param indexLayer The corresponding index layer.
	 */
	GitHubCommitStatusEventHandler(IndexLayer indexLayer, IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * This methods checks for the affected merge requests (pull request) of the given commit within the status event
	 * payload and schedules a merge request update trigger for each of the affected merge requests.
	 *
	 * @param eventPayload The GitHub event payload in JSON format.
	 * @throws StorageException           If any interaction with the underlying persistence layer failed.
	 * @throws JsonSerializationException If payload serialization fails.
	 */
	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		// Every status event is forwarded regardless of state; deciding which merge requests the
		// SHA belongs to is left to the helper.
		CommitStatusPayload commitStatusPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, CommitStatusPayload.class);
		schedulingHelper.scheduleMergeRequestUpdateTriggersForCommit(commitStatusPayload.repository().cloneUrl(),
				commitStatusPayload.repository().fullName(), commitStatusPayload.sha());
	}
}
