/*
 * Two read-only endpoints render the project's Bitbucket Server webhook payload index as plain
 * text, restricted to callers with the administrative-services global permission. Each request
 * opens the index from the project storage system, looks up cached pull request entries and builds
 * its report in a StringBuilder. The list endpoint can filter by repository path and writes one
 * summary block per entry through appendEntrySummary. The by-id endpoint prints one entry's header
 * and, when a payload is present, its pretty-printed JSON. The static timestamp formatter is the
 * only state shared between requests.
 */
package com.melnevo.service.webhook.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.index.CachedPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerBranch;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * A service to get debugging data about the Bitbucket Server webhook payload
 * index.
 */
@Path("api/projects/{project}/webhook/debug/bitbucket-server-payload-index")
public class BitbucketServerWebhookPayloadIndexDebugService extends ApiBase {

	/**
	 * Uses the server JVM's default time zone, so rendered timestamps depend on where the service
	 * runs. DateTimeFormatter is immutable, so one static instance can serve concurrent requests.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	@GET
	@Operation(summary = "Lists cached Bitbucket Server pull requests for the project", description = "Returns a text dump of all "
			+ "entries in the Bitbucket Server webhook payload cache, including tombstones for deleted PRs. "
			+ "Use the by-id endpoint for the full payload of a specific PR. "
			+ "Repository paths are stored lowercased.", tags = { "Debugging", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllCachedPullRequests(
			@Parameter(description = "Optional repository path to filter cached pull requests") @QueryParam("repository-path") @Nullable String repositoryPath)
			throws StorageException {
		BitbucketServerWebhookPayloadIndex index = getProjectStorageSystem()
				.openProjectIndex(BitbucketServerWebhookPayloadIndex.class, null);
		PairList<MergeRequestIdentifier, CachedPullRequest> entries;
		// An absent query parameter is injected as null, which lists the whole index rather than
		// one repository.
		if (repositoryPath != null) {
			entries = index.getCachedEntriesForRepository(repositoryPath);
		} else {
			entries = index.getAllCachedEntries();
		}

		// An empty result returns a single line instead of a header with zero entries. For
		// example, the path PROJ/repo yields "No cached Bitbucket Server pull requests found for
		// repository 'PROJ/repo'."
		if (entries.isEmpty()) {
			String repositorySuffix = "";
			if (repositoryPath != null) {
				repositorySuffix = " for repository '" + repositoryPath + "'";
			}
			return "No cached Bitbucket Server pull requests found" + repositorySuffix + ".";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Cached Bitbucket Server Pull Requests");
		if (repositoryPath != null) {
			builder.append(" for repository '").append(repositoryPath).append("'");
		}
		builder.append("\n");
		// Appends '=' 80 times to underline the title.
		builder.repeat("=", 80).append("\n\n");
		builder.append("Total entries: ").append(entries.size()).append("\n\n");

		// Entries are written in the order the index returned them, each followed by a blank line.
		entries.forEach((identifier, cached) -> appendEntrySummary(builder, identifier, cached));

		return builder.toString();
	}

	@GET
	@Path("{repositoryPath}/{pullRequestId}")
	@Operation(summary = "Gets full details of a specific cached Bitbucket Server pull request", description = "Returns the cache "
			+ "entry header (version, tombstone state) and, for non-tombstone entries, the pretty-printed "
			+ "pull request payload. The repository path must be URL-encoded if it contains slashes "
			+ "(e.g. PROJ%2Frepo).", tags = { "Debugging", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getCachedPullRequestById(
			@Parameter(description = "Repository path of the pull request (e.g. PROJ/repo), URL-encoded") @PathParam("repositoryPath") String repositoryPath,
			@Parameter(description = "Pull request ID") @PathParam("pullRequestId") long pullRequestId)
			throws StorageException, JsonSerializationException {
		BitbucketServerWebhookPayloadIndex index = getProjectStorageSystem()
				.openProjectIndex(BitbucketServerWebhookPayloadIndex.class, null);
		// @PathParam values arrive decoded, so PROJ%2Frepo reaches this line as PROJ/repo. The
		// identifier uses the path exactly as received.
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryPath, pullRequestId);
		CachedPullRequest cached = index.getCachedPullRequest(identifier);

		// A null lookup result means nothing is cached under this path and id. The message echoes
		// both inputs so a mismatch can be spotted.
		if (cached == null) {
			return String.format("No cached pull request found for repository '%s', id %d.",
					repositoryPath, pullRequestId);
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Cached Bitbucket Server Pull Request\n");
		builder.repeat("=", 80).append("\n\n");
		builder.append("Repository: ").append(repositoryPath).append("\n");
		builder.append("Pull Request ID: ").append(pullRequestId).append("\n");
		builder.append("Last Seen Version: ").append(cached.lastSeenVersion()).append("\n");
		builder.append("Tombstone: ").append(cached.isTombstone()).append("\n");

		BitbucketServerPullRequest pullRequest = cached.pullRequest();
		// The header lines above are always printed. The payload section is added only when a
		// payload exists, so an entry without one ends after its Tombstone line.
		if (pullRequest != null) {
			builder.append("\nPayload:\n");
			builder.repeat("-", 80).append("\n");
			// A serialization failure throws JsonSerializationException, which propagates out of
			// the endpoint instead of returning partial text.
			builder.append(JsonUtils.serializeToJSONPrettyPrinted(pullRequest)).append("\n");
		}

		return builder.toString();
	}

	/**
	 * Writes one entry as a Repository line followed by two-space-indented detail lines. A
	 * trailing blank line separates it from the next entry.
	 */
	private static void appendEntrySummary(StringBuilder builder, MergeRequestIdentifier identifier,
			CachedPullRequest cached) {
		builder.append("Repository: ").append(identifier.repositoryPath()).append("\n");
		builder.append("  Pull Request ID: ").append(identifier.id()).append("\n");
		builder.append("  Last Seen Version: ").append(cached.lastSeenVersion()).append("\n");
		builder.append("  Tombstone: ").append(cached.isTombstone()).append("\n");

		BitbucketServerPullRequest pullRequest = cached.pullRequest();
		if (pullRequest != null) {
			builder.append("  State: ").append(pullRequest.state()).append("\n");
			builder.append("  Source Branch: ").append(displayId(pullRequest.sourceBranch())).append("\n");
			builder.append("  Target Branch: ").append(displayId(pullRequest.targetBranch())).append("\n");
			// updatedDate is read as epoch milliseconds. For example, a value of 0 renders as
			// 1970-01-01 00:00:00.000 when the default zone is UTC.
			builder.append("  Updated: ")
					.append(TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(pullRequest.updatedDate()))).append("\n");
		}
		builder.append("\n");
	}

	/**
	 * Substitutes "<unknown>" for a missing branch, so a payload with no source or target branch
	 * still produces a summary line.
	 */
	private static String displayId(@Nullable BitbucketServerBranch branch) {
		if (branch == null) {
			return "<unknown>";
		}
		return branch.displayId();
	}
}
