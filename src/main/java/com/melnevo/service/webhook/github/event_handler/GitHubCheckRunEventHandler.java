package com.melnevo.service.webhook.github.event_handler;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.service.webhook.github.data.CheckRunEventPayload;
import com.melnevo.index.repository.git.github.data.CheckRunPullRequest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * Event handler for the check_run event.
 * <p>
 * The web hook service will schedule merge request update triggers for the pull request(s) that are associated with a
 * specific check run.
 */
class GitHubCheckRunEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Any other check run action is logged and ignored without scheduling triggers.
	 */
	private static final Set<String> RELEVANT_CHECK_RUN_ACTIONS = Set.of("completed", "created", "rerequested");

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;

	/**
	 * @param indexLayer          The corresponding index layer.
	 */
	GitHubCheckRunEventHandler(IndexLayer indexLayer, IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * This methods checks for the affected merge requests (pull request) within the check run payload and schedules a
	 * merge request update trigger for each of the affected merge requests.
	 *
	 * @param eventPayload The GitHub event payload in JSON format.
	 * @throws StorageException           If any interaction with the underlying persistence layer failed.
	 * @throws JsonSerializationException If payload serialization fails.
	 */
	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		CheckRunEventPayload checkRunPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, CheckRunEventPayload.class);
		String action = checkRunPayload.action();
		// The name is read before the action filter, so a missing check_run object fails even for
		// irrelevant actions.
		String checkRunName = checkRunPayload.checkRun().name();
		if (!RELEVANT_CHECK_RUN_ACTIONS.contains(action)) {
			LOGGER.debug(
					"Not scheduling merge request update triggers for check run '{}' because action '{}' is not relevant.",
					checkRunName,
					action
			);
			return;
		}
		// Melnevo's own check runs are skipped; otherwise each check run it reports would
		// schedule another update and start a loop.
		if (isMelnevoCheckRun(checkRunName)) {
			// check runs of Melnevo itself are ignored
			return;
		}
		// List.of rejects a null array or null elements, so a payload without pull_requests fails
		// here.
		List<CheckRunPullRequest> affectedPullRequests = List.of(checkRunPayload.checkRun().pullRequests());
		LOGGER.debug(
				"Scheduling merge request update triggers for check run '{}' for the following pull requests: {}",
				checkRunName,
				affectedPullRequests.stream()
						.map(pullRequestPayLoad -> String.valueOf(pullRequestPayLoad.number()))
						.collect(Collectors.joining(", "))
		);
		// One trigger set is scheduled per pull request; an empty list schedules nothing.
		for (var pullRequest : affectedPullRequests) {
			schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(checkRunPayload.repository().cloneUrl(),
					checkRunPayload.repository().fullName(), pullRequest.number());
		}
	}

	/**
	 * Whether the check run name starts with "Melnevo" (ignoring case).
	 */
	private static boolean isMelnevoCheckRun(String checkRunName) {
		if (StringUtils.isEmpty(checkRunName)) {
			return false;
		}

		return StringUtils.startsWithIgnoreCase(checkRunName, "Melnevo");
	}
}
