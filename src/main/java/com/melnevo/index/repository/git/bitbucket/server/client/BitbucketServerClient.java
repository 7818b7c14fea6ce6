/*
 * Wraps the Bitbucket Server REST API behind methods keyed by a PlatformRepositoryIdentifier,
 * sending each call through the IBitbucketServerApi proxy created once in the constructor. The
 * constructor uses bearer authentication when no username is given and basic NTLM otherwise. Every
 * list-returning endpoint goes through executeWithPagination, which keeps requesting pages until
 * the server reports no next page and returns the last page object carrying all collected values.
 * The only mutable state is a lazily filled cache of the authenticated user slug, read from a
 * response header. Static helpers parse Bitbucket error bodies so callers can tell a deleted pull
 * request apart from other 404 responses.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatuses;
import com.melnevo.index.repository.git.bitbucket.server.model.errors.BitbucketServerError;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReports;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.EBitbucketServerCodeInsightReportKey;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequests;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerReviewer;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivities;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivity;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.Headers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Client for the Bitbucket Server REST API.
 */
public class BitbucketServerClient {

	/** Page size requested from Bitbucket for paginated calls. */
	@VisibleForTesting
	public static final int PAGE_LIMIT = 10000;
	/**
	 * Exception class name that Bitbucket reports in the error body; wasPullRequestDeleted
	 * compares it with the first error's exceptionName to tell a missing pull request from other
	 * 404 responses.
	 */
	private static final String NO_SUCH_PULL_REQUEST_EXCEPTION = "com.atlassian.bitbucket.pull.NoSuchPullRequestException";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Response header that contains the (URL-encoded) username of the authenticated user. */
	private static final String AUTHENTICATED_USER_HEADER = "X-AUSERNAME";

	/** Rest API object for Bitbucket server. */
	private final IBitbucketServerApi bitbucketServer;

	/**
	 * Configured username. {@code null} if Melnevo is authenticating with a token rather than a regular
	 * username-password combination.
	 */
	private final @Nullable String configuredUsername;

	/** The user slug associated with the authentication secret, cached for reuse across calls. */
	private @Nullable String resolvedCurrentUserSlug;

	/**
	 * Builds the API proxy once; every instance method sends its request through it, and the
	 * interaction logger is attached to the builder so all calls are logged the same way.
	 */
	public BitbucketServerClient(String bitbucketServerDomain, @Nullable String username, String passwordOrToken,
								 Logger interactionLogger) {
		// An empty username is stored as null, so getMelnevoUserSlug treats it the same as token
		// authentication.
		this.configuredUsername = StringUtils.nullIfEmpty(username);
		// The raw username is passed on here, but configureAuthenticationMode checks it with
		// isEmpty, so both null and "" pick bearer authentication, matching the null stored in
		// configuredUsername.
		bitbucketServer = configureAuthenticationMode(Retrofit.builder(bitbucketServerDomain),
				username, passwordOrToken)
				.withInteractionLogger(interactionLogger)
				.create(IBitbucketServerApi.class);
	}

	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username,
															   String passwordOrToken) {
		// Null or empty username means the secret is a token and goes in a bearer header;
		// otherwise username and password are sent together as basic NTLM credentials.
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(passwordOrToken);
		}
		return builder.withBasicNTLMAuthentication(username, passwordOrToken);
	}

	public BitbucketServerPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier,
													 long pullRequestId) throws ServiceCallException {
		// executeServiceCall returns an Optional, and orElseThrow turns an empty result into a
		// NoSuchElementException rather than a ServiceCallException, so callers catching only the
		// checked exception will not see that case.
		return Retrofit.executeServiceCall(
				bitbucketServer.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
						pullRequestId)).orElseThrow();
	}

	/**
	 * Builds the web URL of the pull request from the URL of the corresponding REST API request by stripping out the
	 * REST API path.
	 */
	public String getHtmlPullRequestUrl(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) {
		// The call object is only built, never executed; its request is read just to get the
		// resolved URL. The owner is upper-cased here, unlike getPullRequest, so the web link
		// carries the key in upper case.
		String url = bitbucketServer.getPullRequest(
				repositoryIdentifier.getOwner().toUpperCase(), repositoryIdentifier.getRepo(), pullRequestId)
				.request().url().toString();
		return url.replace(StringUtils.ensureEndsWith("rest/api/1.0", "/"), "");
	}

	public List<BitbucketServerPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// The two trailing nulls leave the direction and branch filters unset, so every open pull
		// request in the repository is collected across all pages.
		BitbucketServerPullRequests pullRequests = executeWithPagination(start -> bitbucketServer.getOpenPullRequests(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT, start, null, null));
		return pullRequests.getValues();
	}

	public List<BitbucketServerPullRequest> getOpenPullRequestsForSourceBranch(
			PlatformRepositoryIdentifier repositoryIdentifier,
			String sourceBranchRefId) throws ServiceCallException {
		// Direction "outgoing" together with the ref id restricts the result to open pull requests
		// whose source branch is sourceBranchRefId.
		BitbucketServerPullRequests pullRequests = executeWithPagination(start -> bitbucketServer.getOpenPullRequests(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT, start, "outgoing",
				sourceBranchRefId));
		return pullRequests.getValues();
	}

	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// Single unpaginated call; the proxy method returns the repository directly, without
		// executeServiceCall.
		return bitbucketServer.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	public List<BitbucketServerWebHook> getRepositoryWebHooks(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		BitbucketServerWebHooks webHooks = executeWithPagination(
				start -> bitbucketServer.getWebhooks(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
						PAGE_LIMIT, start));
		return webHooks.getValues();
	}

	public List<CommitStatus> getCommitBuildStatuses(String commitHash) throws ServiceCallException {
		// Build statuses are looked up by commit hash alone; no repository is part of this
		// request.
		CommitStatuses commitStatuses = executeWithPagination(
				start -> bitbucketServer.getCommitBuildStatuses(commitHash, PAGE_LIMIT, start));
		return commitStatuses.getValues();
	}

	public String getServerVersion() throws ServiceCallException {
		return bitbucketServer.getServerVersion().version();
	}

	public void createRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, String url,
										String[] events) throws ServiceCallException {
		// New hooks are always named "Melnevo Web Hook" and created active, the trailing true.
		bitbucketServer.postWebHook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				new BitbucketServerWebHook("Melnevo Web Hook", url, events, true));
	}

	public void updateRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, int hookIdToUpdate, String url,
										String[] events) throws ServiceCallException {
		// The hook id goes both into the request path and into the body, so the server replaces
		// that one hook with the given url and events.
		bitbucketServer.putWebHook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), hookIdToUpdate,
				new BitbucketServerWebHook(hookIdToUpdate, "Melnevo Web Hook", url, events, true));
	}

	/**
	 * Creates a new commit status.
	 *
	 * @param status the new status which will be shown for a specific commit in Bitbucket
	 * @param commit the commit hash the new status is created for
	 */
	public void postNewCommitStatus(PlatformRepositoryIdentifier repositoryIdentifier, CommitStatus status,
		String commit) throws ServiceCallException {
		// Repository-scoped variant; postNewLegacyCommitStatus below sends the same status keyed
		// only by commit hash.
		bitbucketServer.postCommitStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit, status);
	}

	public void postNewLegacyCommitStatus(CommitStatus status, String commit) throws ServiceCallException {
		bitbucketServer.postLegacyCommitStatus(commit, status);
	}

	public void putPullRequestDescription(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										  int version, String newDescription,
										  BitbucketServerReviewer[] reviewers) throws ServiceCallException {
		// The version must be the pull request's current version, which Bitbucket uses to reject
		// edits based on stale data; reviewers are sent along with the new description in the same
		// body.
		bitbucketServer.putPullRequestDescription(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId,
				new BitbucketServerPullRequestDescription(pullRequestId, version, newDescription, reviewers));
	}

	public BitBucketServerPullRequestChanges getPullRequestChanges(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// traceEntry and traceExit log arguments and result at trace level, and traceExit returns
		// its argument unchanged, so the method result is the paginated changes object.
		LOGGER.traceEntry(null, repositoryIdentifier, pullRequestId);
		BitBucketServerPullRequestChanges serverPullRequestChanges =
				executeWithPagination(start -> bitbucketServer.getPullRequestChanges(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, start));
		return LOGGER.traceExit(serverPullRequestChanges);
	}

	public BitbucketServerPullRequestDiffs getPullRequestDiff(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// The diff comes back in one unpaginated call.
		return bitbucketServer.getPullRequestDiff(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId);
	}

	public List<BitbucketServerPullRequestComment> getPullRequestCommentsForPath(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
																				 String filePath) throws ServiceCallException {
		// Only comments anchored to filePath are requested, page by page, and merged into one
		// list.
		BitbucketServerPullRequestComments pullRequestCommentsForPath = executeWithPagination(
				start -> bitbucketServer.getPullRequestCommentsForPath(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, start, filePath));
		return pullRequestCommentsForPath.getValues();
	}

	public List<BitbucketServerPullRequestComment> getPullRequestComments(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// General comments are not read from a comment endpoint but derived from the pull
		// request's full activity stream.
		List<BitbucketServerPullRequestActivity> activities = getPullRequestActivities(repositoryIdentifier, pullRequestId);
		// Keeps only activities whose action is "COMMENTED" and that carry a comment; for example
		// [OPENED, COMMENTED(c1), APPROVED, COMMENTED(no comment)] reduces to [c1].
		List<BitbucketServerPullRequestActivity> activitiesWithComments = CollectionUtils.filter(activities,
				bitbucketServerPullRequestActivity -> bitbucketServerPullRequestActivity.action().equals("COMMENTED") && bitbucketServerPullRequestActivity.comment() != null);
		return CollectionUtils.map(activitiesWithComments, BitbucketServerPullRequestActivity::comment);
	}

	private List<BitbucketServerPullRequestActivity> getPullRequestActivities(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// All activity pages are fetched before filtering, so a long-running pull request can cost
		// several requests.
		BitbucketServerPullRequestActivities pullRequestActivities = executeWithPagination(
				start -> bitbucketServer.getPullRequestActivities(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, start));
		return pullRequestActivities.getValues();
	}

	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, long commentId, long version) throws ServiceCallException {
		// Bitbucket expects the comment's current version with a delete and refuses the request if
		// it does not match.
		bitbucketServer.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId, version);
	}

	public void postCodeInsightAnnotation(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										  EBitbucketServerCodeInsightReportKey key,
										  BitbucketServerCodeInsightAnnotation annotation,
										  MergeRequest pullRequest) throws ServiceCallException, UnsupportedEncodingException {
		// The annotation is attached to the merge request's source head commit; pullRequestId is
		// used only in the log message below.
		String commitHash = pullRequest.sourceHead;
		LOGGER.debug("Posting annotation on commit {} for pull request {} in {}: {}", commitHash, pullRequestId,
				repositoryIdentifier, annotation);
		bitbucketServer.postCodeInsightAnnotation(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				commitHash, key.getKey(), new BitbucketServerCodeInsightAnnotations(annotation));
	}

	public void postCodeInsightAnnotations(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash,
										   EBitbucketServerCodeInsightReportKey key,
										   List<BitbucketServerCodeInsightAnnotation> annotation) throws ServiceCallException {
		// The list is copied into an array for the request body; an empty list posts an empty
		// annotations array.
		bitbucketServer.postCodeInsightAnnotation(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				commitHash, key.getKey(), new BitbucketServerCodeInsightAnnotations(
						annotation.toArray(BitbucketServerCodeInsightAnnotation[]::new)));
	}

	public BitbucketServerPullRequestComment postInlinePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
																		  BitbucketServerInlinePullRequestComment inlineComment) throws ServiceCallException, UnsupportedEncodingException {
		return bitbucketServer.postInlinePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, inlineComment);
	}

	public @Nullable BitbucketServerCodeInsightReport getCodeInsightReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash,
																		   EBitbucketServerCodeInsightReportKey key) throws ServiceCallException {
		// May return null, which hasCodeInsightReport reads as no report.
		return bitbucketServer.getCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash, key.getKey());
	}

	public @Nullable BitbucketServerCodeInsightAnnotations getCodeInsightReportAnnotations(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash,
																						   EBitbucketServerCodeInsightReportKey key) throws ServiceCallException {
		return bitbucketServer.getCodeInsightReportAnnotations(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash, key.getKey());
	}

	/**
	 * Returns {@code true} if a code insight report with the given reportKey is found for the given commit hash for the
	 * given repository. Otherwise {@code false} is returned.
	 */
	public boolean hasCodeInsightReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash,
										EBitbucketServerCodeInsightReportKey reportKey) {
		try {
			// Any ServiceCallException, including authentication or network failures and not only
			// a missing report, yields false here.
			return getCodeInsightReport(repositoryIdentifier, commitHash, reportKey) != null;
		} catch (ServiceCallException e) {
			return false;
		}
	}

	public boolean hasForeignReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash) throws ServiceCallException {
		// Any report whose reporter is not exactly "Melnevo" counts as foreign; an empty report
		// list gives false.
		return getCodeInsightReports(repositoryIdentifier, commitHash).stream()
				.anyMatch(report -> !report.reporter().equals("Melnevo"));
	}

	private List<BitbucketServerCodeInsightReport> getCodeInsightReports(PlatformRepositoryIdentifier repositoryIdentifier,
																		 String commitHash) throws ServiceCallException {
		// All reports for the commit are gathered across pages before hasForeignReport inspects
		// them.
		BitbucketServerCodeInsightReports reports = executeWithPagination(nextStart -> bitbucketServer.getCodeInsightReports(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash, PAGE_LIMIT, nextStart));
		return reports.getValues();
	}

	public void postCodeInsightReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash,
									  EBitbucketServerCodeInsightReportKey codeInsightReportKey,
									  BitbucketServerCodeInsightReport report) throws ServiceCallException {
		// Sent as a PUT under the given key, so posting again for the same commit and key replaces
		// the report instead of adding a second one.
		bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				commitHash, codeInsightReportKey.getKey(), report);
	}

	public void deleteCodeInsightReport(PlatformRepositoryIdentifier repositoryIdentifier,
										String commitHash,
										EBitbucketServerCodeInsightReportKey reportKey) throws ServiceCallException {
		bitbucketServer.deleteCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				commitHash, reportKey.getKey());
	}

	public BitbucketServerPullRequestComment postGeneralPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, BitbucketServerPullRequestComment content) throws ServiceCallException {
		// Returns the comment as created by the server, which holds the server-assigned id and
		// version needed for later updates or deletes.
		return bitbucketServer.postPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, content);
	}

	public BitbucketServerPullRequestComment getPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, long commentId) throws ServiceCallException {
		return bitbucketServer.getPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId);
	}

	public void updatePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										 long commentId, BitbucketServerPullRequestComment body) throws ServiceCallException {
		// The body replaces the comment with the given id; Bitbucket checks the version it carries
		// against the stored one.
		bitbucketServer.putPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId, body);
	}

	public void addPullRequestCommentReaction(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
											  long commentId, String likeEmoticon) throws ServiceCallException {
		// Adds a reaction with the given emoticon name for the authenticated user.
		bitbucketServer.putPullRequestCommentReaction(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId, likeEmoticon);
	}

	public void removePullRequestCommentReaction(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
												 long commentId, String likeRemoveEmoticon) throws ServiceCallException {
		// Removes the authenticated user's reaction with the given emoticon name.
		bitbucketServer.deletePullRequestCommentReaction(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId, likeRemoveEmoticon);
	}

	public void putPullRequestReview(PlatformRepositoryIdentifier repositoryName, long pullRequestId, String userSlug,
									 BitbucketServerCodeStatus body) throws ServiceCallException {
		// userSlug goes into the request path; getMelnevoUserSlug supplies the slug of the account
		// this client authenticates as.
		bitbucketServer.putPullRequestReviewStatus(repositoryName.getOwner(), repositoryName.getRepo(), pullRequestId, userSlug, body);
	}

	/**
	 * Returns the user slug our current authentication secret authenticates as. When the slug cannot be determined
	 * (e.g., for Bearer-authenticated Bitbucket server instances), returns an empty {@link Optional}.
	 */
	public Optional<String> getMelnevoUserSlug() throws ServiceCallException {
		// With basic authentication the configured username is returned directly, with no network
		// call.
		if (configuredUsername != null) {
			return Optional.of(configuredUsername);
		}
		// Only a non-null slug stays cached; when the header is missing, as with bearer tokens,
		// every call repeats the request and keeps returning empty.
		if (resolvedCurrentUserSlug == null) {
			resolvedCurrentUserSlug = fetchAuthenticatedUserSlug();
		}
		return Optional.ofNullable(resolvedCurrentUserSlug);
	}

	/**
	 * Calls the lightweight application properties endpoint and reads the authenticated user's slug from the
	 * {@link #AUTHENTICATED_USER_HEADER} header. The header is only set if the authentication data contains a username,
	 * which is not the case for Bearer authentication.
	 *
	 * @return the authenticated user's slug, or {@code null} if the header is missing or empty.
	 */
	private @Nullable String fetchAuthenticatedUserSlug() throws ServiceCallException {
		// The first element of the returned pair holds the response headers; the response body of
		// the application properties call is not used.
		Headers headers = Retrofit.executeServiceCallAndGetHeaders(bitbucketServer.getApplicationProperties())
				.getFirst();
		// OkHttp's Headers.get returns null when the header is absent, which the isEmpty check
		// below handles together with an empty value.
		String encodedUserSlug = headers.get(AUTHENTICATED_USER_HEADER);
		// URLDecoder turns "%40" into "@" and a literal "+" into a space; UTF-8 is given so the
		// result does not depend on the platform charset.
		if (StringUtils.isEmpty(encodedUserSlug)) {
			// Bearer authentication provides no username
			return null;
		}
		// The header value is URL-encoded
		return URLDecoder.decode(encodedUserSlug, StandardCharsets.UTF_8);
	}

	/**
	 * Whether this exception signals a HTTP 404 response caused by a pull request that does not exist (anymore).
	 */
	public static boolean wasPullRequestDeleted(ServiceCallException e) {
		// Non-404 failures are rejected without parsing the body, so the JSON parser below only
		// runs for 404 responses.
		if (!e.isHttp404()) {
			return false;
		}
		// Only the first error in the body is inspected; later errors with the same exception name
		// are not considered.
		Optional<BitbucketServerError> error = getFirstError(e.getResponseBody());
		// An empty Optional, from an unparsable body or no errors, also gives false, so a 404 is
		// only treated as a deleted pull request when Bitbucket names this exception.
		return error.filter(inlinePullRequestCommentError -> NO_SUCH_PULL_REQUEST_EXCEPTION
				.equals(inlinePullRequestCommentError.exceptionName())).isPresent();
	}

	/**
	 * Parses the given {@code responseBody} to find the first error mentioned in the response, or an {@link
	 * Optional#empty()} optional if the response body is {@code null}, contains no errors or cannot be parsed.
	 */
	public static Optional<BitbucketServerError> getFirstError(@Nullable String responseBody) {
		// A null body, such as a failure without a response, is treated as having no errors.
		if (responseBody == null) {
			return Optional.empty();
		}
		try {
			ObjectMapper objectMapper = JsonUtils.getJsonMapper();
			JsonNode jsonNode = objectMapper.readTree(responseBody);
			// path returns a missing node instead of null when "errors" is absent, so the isArray
			// check below covers that case as well.
			JsonNode errors = jsonNode.path("errors");
			// Both a missing or non-array "errors" field and an empty array, e.g. {"errors":[]},
			// yield an empty result.
			if (!errors.isArray() || errors.isEmpty()) {
				return Optional.empty();
			}
			// ofNullable guards against treeToValue returning null, for instance when the first
			// entry is a JSON null.
			return Optional
					.ofNullable(objectMapper.treeToValue(errors.get(0), BitbucketServerError.class));
		} catch (JacksonException e) {
			// The full response body is logged at error level so the unparsable payload can be
			// inspected; the caller still gets an empty Optional.
			LOGGER.error("Could not parse JSON response from Bitbucket. Full response: {}", responseBody, e);
			return Optional.empty();
		}
	}

	/**
	 * <p>
	 * Utility method for executing a function that returns a resolved Bitbucket call for a specific start. After the
	 * function is applied, the result is checked for potential further pages and all values combined into a list that
	 * is added to the result.
	 * </p>
	 */
	private static <T extends BitbucketServerPagination<S>, S> T executeWithPagination(
			FunctionWithException<Long, T, ServiceCallException> call) throws ServiceCallException {
		// A null start requests the first page; each later start comes from the previous page's
		// nextPageStart.
		T result = call.apply(null);
		// Values are copied into a new list so the addAll calls below never modify the first
		// page's own list.
		List<S> values = new ArrayList<>(result.getValues());
		// Loops until the server says there is no further page; if a server returns 1000 items per
		// page despite PAGE_LIMIT, 2500 items take three calls with starts null, 1000 and 2000.
		while (result.hasNextPage()) {
			result = call.apply(result.getNextPageStart());
			values.addAll(result.getValues());
		}
		// The object returned is the last page with all collected values set into it; its other
		// pagination fields still describe that last page only.
		result.setValues(values);
		return result;
	}

}
