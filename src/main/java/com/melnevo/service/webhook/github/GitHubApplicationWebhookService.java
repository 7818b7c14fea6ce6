/*
 * Receives webhook POSTs from GitHub apps, checks each one against the app configured on this
 * server, and hands the payload to an event handler chosen by the event name. The endpoint turns
 * the body into a string, rejects a missing event header and acknowledges ping events at once. For
 * every other event it looks up the app from the installation target id and the server URL found
 * in the payload, verifies the HMAC signature, and only then calls the handler. The handler gets a
 * scheduling helper tied to that server URL, whose callbacks schedule merge request update
 * triggers, store pull requests, check runs and commit statuses in each project's payload index,
 * and update the cross-repository source branch index.
 */
package com.melnevo.service.webhook.github;

import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.github.GitHubChangeSynchronizer;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.webhook.GitManagementPlatformWebhookServiceBase;
import com.melnevo.service.webhook.github.event_handler.GitHubWebhookEventHandlerFactory;
import com.melnevo.service.webhook.github.event_handler.IMergeRequestUpdateTriggerSchedulingHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Receives and processes GitHub web-hook requests, this class can be set as the
 * URL for the webhooks of GitHub applications.
 */
@Path("api/github/web-hook")
public class GitHubApplicationWebhookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Pattern used to find the URL encoded in the GitHub payloads.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("\"html_url\":\"(https?://[-a-zA-Z0-9+.]+(?::\\d+)?/)");

	/** GitHub identifies which event occurred with this header. */
	public static final String GITHUB_EVENT_HEADER_NAME = "X-GitHub-Event";

	/** GitHub authenticates the event with this header. */
	public static final String GITHUB_SHA256_SIGNATURE_HEADER_NAME = "X-Hub-Signature-256";

	/**
	 * Specific header for data type <I>Integration</I>, which should identify
	 * the id of the app triggering the hook.
	 */
	public static final String GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME = "X-GitHub-Hook-Installation-Target-ID";

	/**
	 * Field-injected review service that processEvent passes to every handler built by the
	 * factory.
	 */
	@Inject
	private MergeRequestAiReviewService ccpAiReviewService;

	public GitHubApplicationWebhookService() {
		// Gives the shared webhook base class the GitHub change synchronizer type.
		super(GitHubChangeSynchronizer.class);
	}

	/**
	 * POST Endpoint used by GitHub to dispatch the events occurred on an
	 * instance of GitHub. The main events that are processed includes:
	 * Pull/Merge Requests changes, branch creation/deletion pushes.
	 *
	 * @return HTTP 200 if the request was acknowledged.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = "Handles the incoming "
			+ "requests from the GitHub app and processes the request body depending on the event. The events which "
			+ "are handled by the service are: 'ping', 'installation', 'installation_repositories', 'pull_request', "
			+ "'push', 'github_app_authorization', 'check_run', 'status' and 'issue_comment'.", tags = { "Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processGitHubApplicationWebHook(@HeaderParam(GITHUB_EVENT_HEADER_NAME) String event,
			@HeaderParam(GITHUB_SHA256_SIGNATURE_HEADER_NAME) String signature,
			@HeaderParam(GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME) String appId,
			@RequestBody byte[] requestBody) throws StorageException {
		// The same decoded string is used for logging, finding the server URL, the signature check
		// and the handler, so all of them see identical content.
		String queryContent = StringUtils.bytesToString(requestBody);

		LOGGER.debug("Received a web hook request from GitHub with event \"{}\" and payload: {}", event, queryContent);

		// A missing event header is refused with 400 before any index is opened.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		// Ping events get 200 before the app lookup or the signature check, so they need no
		// configured app.
		if (event.equals("ping")) {
			return Response.ok().build();
		}

		// Throws BadRequestException when the app or the signature doesn't match, so no event is
		// processed past this point without passing it.
		GitHubApplicationDescription applicationDescription = checkSignature(queryContent, event, signature, appId);

		// Handler failures of type SolmeRioException become 400 responses with their message;
		// StorageException is not caught here and leaves the method unchanged.
		try {
			return processEvent(event, queryContent, applicationDescription.serverUrl);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	private GitHubApplicationDescription checkSignature(String queryContent, String event, String signature,
														String appId) throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Only the first html_url in the payload is used to tell which GitHub server sent the
		// event.
		Matcher matcher = URL_PATTERN.matcher(queryContent);

		String gitHubServerUrl;
		if (matcher.find()) {
			gitHubServerUrl = matcher.group(1);
		} else {
			// With no match the lookup runs with an empty server URL.
			gitHubServerUrl = "";
		}

		// The app is found by its id and server URL; the exception factory is handed to the lookup
		// for its own failures.
		GitHubApplicationDescription description = GitHubAppUtils.loadConfiguredApplication(appId, gitHubServerUrl,
				optionIndex, InternalServerErrorException::new);
		// An unknown app is logged with both keys and refused with 400.
		if (description == null) {
			LOGGER.error("Could not load app description for app ID: {} and GitHub Server URL {}.", appId,
					gitHubServerUrl);
			throw new BadRequestException("Missing app description!");
		} else if (StringUtils.isEmpty(description.webhookSecret)) {
			return description;
		}

		// Once the app has a webhook secret, a request without the signature header is refused.
		if (StringUtils.isEmpty(signature)) {
			LOGGER.error("Received GitHub request without signature: {}", event);
			throw new BadRequestException("Missing signature!");
		}

		// The HMAC is computed over the trimmed payload, so whitespace around the JSON body does
		// not change the result.
		String sha256 = generateWebhookSignature(queryContent.trim(), description.webhookSecret);
		// MessageDigest.isEqual compares the two byte arrays without stopping at the first
		// differing byte, and both sides are full "sha256=<hex>" strings.
		if (!MessageDigest.isEqual(sha256.getBytes(StandardCharsets.UTF_8),
				signature.getBytes(StandardCharsets.UTF_8))) {
			LOGGER.error("Received GitHub request with invalid signature: {}", event);
			throw new BadRequestException("Invalid signature!");
		}
		return description;
	}

	/**
	 * Generates a webhook IntegrationSignature from a GitHub JSON payload and secret.
	 */
	@VisibleForTesting
	public static String generateWebhookSignature(String jsonPayload, String webhookSecret) {
		// HmacUtils keys HMAC-SHA256 with the secret and returns the digest as lowercase hex.
		String digestedQueryContent = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, webhookSecret).hmacHex(jsonPayload);
		// The prefix matches the form of the X-Hub-Signature-256 header, so the result can be
		// compared with it as a whole string.
		return "sha256=" + digestedQueryContent;
	}

	private Response processEvent(String event, @Language("JSON") String payload, 
			String appGitHubServerUrl) throws SolmeRioException {
		// The helper is built per request so its callbacks use the server URL of the app that sent
		// this event.
		IMergeRequestUpdateTriggerSchedulingHelper mergeRequestUpdateTriggerSchedulingHelper = createIMergeRequestUpdateTriggerSchedulingHelper(
				appGitHubServerUrl);

		// The factory picks a handler by event name, and handle runs before the response is built,
		// so GitHub gets 200 only after handling has finished.
		GitHubWebhookEventHandlerFactory.create(event, getIndexLayer(), getGlobalStorageSystem(), ccpAiReviewService,
				appGitHubServerUrl, mergeRequestUpdateTriggerSchedulingHelper)
				.handle(payload);

		return Response.ok().build();
	}

	private @NonNull IMergeRequestUpdateTriggerSchedulingHelper createIMergeRequestUpdateTriggerSchedulingHelper(
			String appGitHubServerUrl) {
		// Each callback closes over appGitHubServerUrl and the service's index layer.
		return new IMergeRequestUpdateTriggerSchedulingHelper() {
			@Override
			public void scheduleMergeRequestUpdateTriggersForPullRequest(String cloneUrl, String repositoryPath,
					long pullRequestNumber) throws StorageException {
				// Pull request events pass the pull request number, the GitHub trigger type and a
				// trailing null.
				scheduleMergeRequestUpdateTriggers(cloneUrl, repositoryPath, pullRequestNumber, appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class, null);
			}

			@Override
			public void scheduleMergeRequestUpdateTriggersForCommit(String cloneUrl, String repositoryPath,
					String commitSha) throws StorageException {
				// Commit events use the overload keyed by commit SHA instead of a pull request
				// number.
				scheduleMergeRequestUpdateTriggers(cloneUrl, repositoryPath, commitSha, appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class);
			}

			@Override
			public void addPullRequestToWebhookPayloadIndex(String cloneUrl, String repositoryPath,
					long pullRequestNumber, GitHubPullRequest pullRequest) throws StorageException {
				// With the feature toggle off, pull request data from webhooks is dropped and
				// nothing is written.
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				// Stores the pull request in every project that uses this repository path;
				// failures are logged per project inside the store method, so one project's
				// failure does not stop the others.
				runForEachProjectWithRepository(repositoryPath, (projectInformation, projectStorageSystem) -> addPullRequestToPayloadIndex(
								repositoryPath,
								pullRequestNumber, pullRequest, projectStorageSystem), null);
			}

			@Override
			public void addCheckRunToWebhookPayloadIndex(String cloneUrl, String repositoryPath, String commitSha,
														 CheckRun checkRun) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				// Same toggle check and per-project loop as for pull requests, keyed by commit
				// SHA.
				runForEachProjectWithRepository(repositoryPath, (projectInformation, projectStorageSystem) -> addCheckRunToPayloadIndex(repositoryPath, commitSha, checkRun, projectStorageSystem), null);
			}

			@Override
			public void addCommitStatusToWebhookPayLoadIndex(String cloneUrl, String repositoryPath, String commitSha, GitHubCommitStatus commitStatus) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				// Commit statuses follow the same pattern as check runs.
				runForEachProjectWithRepository(repositoryPath, (projectInformation, projectStorageSystem) -> addCommitStatusToPayloadIndex(repositoryPath, commitSha, commitStatus, projectStorageSystem), null);
			}

			@Override
			public void handleCrossRepositorySourceBranchIndexUpdate(String cloneUrl, String repositoryName,
																	 GitHubPullRequest pullRequest) {
				// The source branch is taken from the pull request and recorded under the
				// repository name for merge requests coming from another repository.
				updateCrossRepositorySourceBranchIndex(repositoryName,
						new GitHubCrossRepositoryMergeRequestHandler().getSourceBranch(pullRequest));
			}

			@Override
			public void scheduleChangeSynchronizerForRepository(String cloneUrl, SchedulingReason schedulingReason) throws StorageException {
				// Schedules the triggers that the clone URL affects, with the reason given by the
				// handler.
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl, getIndexLayer(), schedulingReason);
			}
		};
	}

	private static void addPullRequestToPayloadIndex(String gitRepositoryName, long pullRequestId,
													 GitHubPullRequest pullRequest,
													 ProjectStorageSystem projectStorageSystem) {
		try {
			// Opened with a null history option; the pull request is stored under repository name
			// plus pull request number.
			GitHubWebhookPayloadIndex webhookPayloadIndex = projectStorageSystem
					.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(gitRepositoryName,
					pullRequestId);
			webhookPayloadIndex.storePullRequest(mergeRequestIdentifier, pullRequest);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e).log("Failed to store pull request '{}' for repository '{}'",
					() -> pullRequestId, () -> gitRepositoryName);
		}
	}

	private static void addCheckRunToPayloadIndex(String gitRepositoryName, String commitSha, CheckRun checkRun,
												  ProjectStorageSystem projectStorageSystem) {
		try {
			// Check runs are keyed by commit SHA only; the repository name is used just in the
			// error message.
			GitHubWebhookPayloadIndex webhookPayloadIndex = projectStorageSystem
					.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			webhookPayloadIndex.addCheckRun(commitSha, checkRun);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e).log("Failed to store check run '{}' for repository '{}'",
					() -> checkRun, () -> gitRepositoryName);
		}
	}


	/**
	 * Adds a commit status to the payload index.
	 */
	private static void addCommitStatusToPayloadIndex(String gitRepositoryName, String commitSha,
													  GitHubCommitStatus commitStatus,
													  ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex webhookPayloadIndex = projectStorageSystem
					.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			// Like check runs, statuses are stored by commit SHA and failures are only logged.
			webhookPayloadIndex.addCommitStatus(commitSha, commitStatus);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e).log("Failed to store commit status '{}' for repository '{}'",
					() -> commitStatus, () -> gitRepositoryName);
		}
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		// Only push and pull_request map to known types; every other event name, including
		// check_run and status, is reported as unsupported.
		return switch (webhookName) {
			case "push" -> ECcpWebhookEventType.PUSH_EVENT;
			case "pull_request" -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}

}
