/*
 * Maps a GitHub webhook event name to a newly constructed handler and passes each handler only the
 * dependencies it uses. Because every call creates a fresh instance, state a handler caches, such
 * as the pull request handler's check run reporter, lasts for one event only. Unrecognized event
 * names get a no-op handler instead of an error. The push and pull request names are public, and
 * the pull request handler uses the latter in its scheduling reason.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** This class is responsible for choosing the right web hook event handler to handle a given event. */
public class GitHubWebhookEventHandlerFactory {

	private static final String GITHUB_INSTALLATION_EVENT = "installation";
	private static final String GITHUB_INSTALLATION_REPOSITORIES_EVENT = "installation_repositories";
	private static final String GITHUB_APP_AUTHORIZATION_EVENT = "github_app_authorization";
	public static final String GITHUB_PUSH_EVENT = "push";
	public static final String GITHUB_PULL_REQUEST_EVENT = "pull_request";
	private static final String GITHUB_CHECK_RUN_EVENT = "check_run";
	private static final String GITHUB_COMMIT_STATUS_EVENT = "status";
	private static final String GITHUB_ISSUE_COMMENT_EVENT = "issue_comment";

	public static GitHubWebhookEventHandlerBase create(String event, IndexLayer indexLayer,
													   GlobalStorageSystem globalStorageSystem,
													   MergeRequestAiReviewService ccpAiReviewService,
													   String gitHubServerUrl,
													   IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		// Matching is exact and case-sensitive, and a null event throws NullPointerException from
		// the switch.
		return switch (event) {
			case GITHUB_INSTALLATION_EVENT -> new GitHubAppInstallationEventHandler(indexLayer, gitHubServerUrl);
			case GITHUB_INSTALLATION_REPOSITORIES_EVENT -> new GitHubRepositoriesInstallationEventHandler(indexLayer);
			case GITHUB_APP_AUTHORIZATION_EVENT -> new GitHubAppAuthorizationEventHandler(indexLayer);
			case GITHUB_PUSH_EVENT -> new GitHubPushEventHandler(indexLayer);
			case GITHUB_PULL_REQUEST_EVENT -> new GitHubPullRequestEventHandler(indexLayer, schedulingHelper);
			case GITHUB_CHECK_RUN_EVENT -> new GitHubCheckRunEventHandler(indexLayer, schedulingHelper);
			case GITHUB_COMMIT_STATUS_EVENT -> new GitHubCommitStatusEventHandler(indexLayer, schedulingHelper);
			case GITHUB_ISSUE_COMMENT_EVENT ->
					new GitHubIssueCommentEventHandler(indexLayer, globalStorageSystem, ccpAiReviewService);
			// Any unlisted event name gets a no-op handler, so callers never receive null.
			default -> new GitHubNoOpWebhookEventHandler(indexLayer);
		};
	}
}
