package com.melnevo.index.links;

import com.melnevo.index.merge_request.MergeRequestIdentifier;

import jakarta.ws.rs.core.UriBuilder;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Provider for links that link to a specific commit in Melnevo. */
@SuppressWarnings("MethodMayBeStatic")
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * Query parameter that selects the commit or timestamp a page shows.
	 */
	private static final String TIMESTAMP_PARAMETER_NAME = "t";

	private static final String MERGE_REQUEST_ID_PARAMETER_NAME = "merge-request";

	/**
	 * The commit that scopes the details. This may be null, in which case the commit is omitted, for us to directly
	 * show the current state.
	 */
	private final @Nullable UnresolvedCommitDescriptor commit;

	/** Creates a provider that creates links for the given base url, project and commit. */
	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit) {
		// A null commit is allowed here; links that need one dereference it without a check.
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/**
	 * Creates a link to the details of the finding with the given ID in the
	 * {@link MelnevoProjectLinkProvider#projectId}, at the latest commit on the branch of {@link #commit} if set.
	 *
	 * @param findingId The finding ID.
	 */
	public String createFindingsDetailLink(String findingId) {
		UriBuilder builder = uriBuilder("findings/details/{projectId}").queryParam("id", findingId);
		if (commit != null) {
			// Points to the latest commit on the branch, not to the commit itself, so the link
			// keeps showing the current state of that branch.
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()));
		}
		return builder.build(projectId.toString()).toString();
	}

	/**
	 * Creates a link to a commit details table showing all findings that were added by {@link #commit}.
	 */
	public String createCommitDetailsLink() {
		// Uses the provider's own commit; when it is null the link carries no timestamp.
		return createCommitDetailsLink(commit);
	}

	/**
	 * Creates a link to a commit details table showing all findings that were added by the given commit.
	 */
	public String createCommitAlertDetailsLink(UnresolvedCommitDescriptor commit) {
		return createCommitDetailsLink(commit);
	}

	/**
	 * Creates a link to a commit details table showing all findings that were added by the given commit.
	 */
	public String createCommitAlertDetailsLink(CommitDescriptor commit) {
		return createCommitDetailsLink(commit.toUnresolvedCommitDescriptor());
	}

	/**
	 * Unlike the finding links, this uses the exact commit, so the page shows what that commit
	 * added.
	 */
	private String createCommitDetailsLink(@Nullable UnresolvedCommitDescriptor commit) {
		UriBuilder builder = uriBuilder("activity/details/{projectId}");
		if (commit != null) {
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		return builder.build(projectId.toString()).toString();
	}

	/**
	 * Creates a link pointing to the test gap details table for a test gap in a merge request.
	 *
	 * @param uniformPath The uniform path of the compilation unit in the merge request.
	 * @param methodLineRegion The method line region which should be shown.
	 * @param mergeRequestIdentifier The identifier of the merge request. Required to generate a link pointing to the
	 *                            Uncovered Code Table for a merge request.
	 */
	public String createMergeRequestTestGapDetailsLink(String uniformPath, LineBasedRegion methodLineRegion,
			MergeRequestIdentifier mergeRequestIdentifier) {
		// Dereferences commit without a null check, so this needs a provider built with a commit.
		return uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME, UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()).toString())
				.queryParam("selection", methodLineRegion.getStart() + "-" + methodLineRegion.getEnd())
				.queryParam(MERGE_REQUEST_ID_PARAMETER_NAME, mergeRequestIdentifier.toString())
				.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a link pointing to the test gap details table for a test gap in the given source/test partitions.
	 *
	 * @param uniformPath The uniform path of the compilation unit.
	 * @param methodLineRegion The method line region which should be shown.
	 * @param partitions Specifies which coverages are included in the results.
	 * @param baselineTimestamp specifies which coverage is used as a baseline (timestamp in milliseconds since epoch)
	 */

	public String createTestGapDetailsLink(String uniformPath, LineBasedRegion methodLineRegion, List<String> partitions,
			long baselineTimestamp) {
		// Uses commit without a null check, so this also needs a provider built with a commit.
		UriBuilder builder = uriBuilder("metrics/code/{projectId}/{uniformPath}")
				.queryParam("coverage-mode", "test-gap")
				.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString())
				.queryParam("selection", methodLineRegion.getStart() + "-" + methodLineRegion.getEnd())
				.queryParam("tga-baseline", "TIMESTAMP+" + baselineTimestamp);

		// The partition parameter is left out when the list is empty, instead of sending an empty
		// JSON array.
		if (!partitions.isEmpty()) {
			builder.queryParam("partition", JsonUtils.serializeToJSON(partitions));
		}

		return builder.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a link pointing to the coverage details table for a merge request with baseline.
	 *
	 * @param mergeRequestId The identifier of the merge request. Required to generate a link pointing to the Uncovered
	 *                       Code Table for a merge request.
	 * @param uniformPath The uniform path of the compilation unit in the merge request.
	 * @param originPath The uniform path of the compilation unit in the target branch.
	 */
	public String createMergeRequestTestCoverageDetailsLink(String mergeRequestId, String uniformPath,
			@Nullable String originPath) {
		// Without a separate origin path the file is compared against itself on both sides.
		if (originPath == null) {
			originPath = uniformPath;
		}
		UriBuilder builder = uriBuilder("compare/coverage/{projectId}")
				.queryParam(MERGE_REQUEST_ID_PARAMETER_NAME, mergeRequestId)
				.queryParam("path", uniformPath)
				.queryParam("origin-path", originPath)
				.queryParam("show-coverage", "true")
				.queryParam("compare-mode", "1");
		if (commit != null) {
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()));
		}
		return builder.build(projectId.toString()).toString();
	}


	/**
	 * Creates a link to the Melnevo UX tree view at the commit {@link #commit}, showing a file.
	 * <p>
	 * Only supposed to be used for existing files, not for removed files.
	 *
	 * @param uniformPath The path of the file the link should point to.
	 * @param lineBasedRegion Which lines of the file should be selected.
	 */
	public String createLinkToFile(String uniformPath, LineBasedRegion lineBasedRegion) {
		// The selection is written as start and end line, for example lines 10 to 25 give "10-25".
		return createLinkToFile(uniformPath, lineBasedRegion.getStart() + "-" + lineBasedRegion.getEnd());
	}

	/**
	 * Creates a link to the Melnevo UX tree view at the commit {@link #commit}, showing a file.
	 * <p>
	 * Only supposed to be used for existing files, not for removed files.
	 */
	public String createLinkToFile(String uniformPath) {
		// The cast picks the private overload; a bare null would match both the String and the
		// region overloads and not compile.
		return createLinkToFile(uniformPath, (String) null);
	}

	private String createLinkToFile(String uniformPath, @Nullable String selection) {
		UriBuilder builder = uriBuilder("metrics/code/{projectId}/{uniformPath}");
		if (commit != null) {
			builder.queryParam(TIMESTAMP_PARAMETER_NAME, commit.toString());
		}
		// Without a selection the page opens the file without selected lines.
		if (selection != null) {
			builder.queryParam("selection", selection);
		}

		return builder.build(projectId.toString(), uniformPath).toString();
	}

	/**
	 * Creates a link comparing the file at the given left commit with the file at the latest commit on the branch of
	 * {@link #commit}. The origin path defaults to the uniform path; a right line of -1 selects no line.
	 */
	public String createLinkToFileComparison(@Nullable UniformPath originPath, @NonNull UniformPath uniformPath,
			CommitDescriptor leftCommit, int rightLine) {
		// An unrenamed file uses the same path on both sides.
		if (originPath == null) {
			originPath = uniformPath;
		}
		// Both sides use this project; the right side uses the latest commit on the branch of
		// commit, which must not be null here.
		UriBuilder builder = uriBuilder("compare/code")
				.queryParam("left-project", projectId.toString())
				.queryParam("right-project", projectId.toString())
				.queryParam("left-path", originPath.toString())
				.queryParam("right-path", uniformPath.toString())
				.queryParam("left-commit", leftCommit.toUnresolvedCommitDescriptor())
				.queryParam("right-commit", UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()));
		// A right line of -1 means no line is selected, so the parameter is left out.
		if (rightLine != -1) {
			builder.queryParam("right-line", String.valueOf(rightLine));
		}
		return builder.build().toString();
	}

}
