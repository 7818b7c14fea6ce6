package com.melnevo.commons.links;

import com.melnevo.commons.service.client.ServiceClientUris;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.jspecify.annotations.Nullable;

/**
 * Use this class to create links related to a specific commit.
 */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * Null means no commit scope, so links that can omit the "t" parameter do, and the server
	 * falls back to its default; the test gap methods dereference it unconditionally and need it
	 * set.
	 */
	private final @Nullable UnresolvedCommitDescriptor commit;

	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/** Creates a link to the finding with the given id for the configured scope. */
	public String createFindingsDetailLink(String findingId) {
		return baseUrl + "findings/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createFindingIdOptionString(findingId);
	}

	/** Creates a link to the commit details view for the configured scope. */
	public String createCommitDetailsLink() {
		return baseUrl + "activity/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString();
	}

	/** Creates a link to the commit details view for the given commit. */
	public String createCommitAlertDetailsLink(UnresolvedCommitDescriptor commit) {
		return baseUrl + "activity/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString(commit);
	}

	/**
	 * Creates a link to the detail information of the test gap coverage inside
	 * a merge request in Melnevo.
	 */
	public String createMergeRequestTestGapDetailsLink(String uniformPath, int methodStartOffset, int methodEndOffset,
			MergeRequestIdentifier mergeRequestIdentifier) {
		// Pins the time to the latest commit on the branch rather than the configured commit, so
		// the link keeps pointing at the branch head as the merge request moves; throws if no
		// commit is configured.
		String queryParameters = ServiceClientUris.createOptionString(
				"coverage-mode", "test-gap",
				"t", UnresolvedCommitDescriptor.latestOnBranch(commit.getBranchName()).toString(),
				"selection", "char-" + methodStartOffset + "-" + methodEndOffset,
				"merge-request", mergeRequestIdentifier.toString());

		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/"
				+ UrlUtils.encodePathSegment(uniformPath) + queryParameters;
	}

	/**
	 * Creates a link to the detail information of the test gap coverage method
	 * in Melnevo.
	 */
	public String createTestGapDetailsLink(String uniformPath, int methodStartOffset, int methodEndOffset,
			List<String> partitions, long baselineTimestamp) {
		// A StringBuilder is used because the partition parameter is only appended when partitions
		// exist.
		StringBuilder queryParameters = new StringBuilder(ServiceClientUris.createOptionString(
				"coverage-mode", "test-gap",
				"t", commit.toString(),
				"selection", "char-" + methodStartOffset + "-" + methodEndOffset,
				"tga-baseline", "TIMESTAMP+" + baselineTimestamp));
		// An empty list adds no partition parameter, so the view uses its default partitions
		// instead of an empty selection.
		if (!partitions.isEmpty()) {
			// Appended with "&" because the option string already starts the query; the partition
			// list goes as one JSON array, e.g. ["Unit","UI"], URL-encoded into a single value.
			queryParameters.append("&partition=").append(
					UrlUtils.encodeQueryParameter(JsonUtils.serializeToJSON(partitions)));
		}

		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/"
				+ UrlUtils.encodePathSegment(uniformPath) + queryParameters;
	}

	/**
	 * Creates a link to the detail information of the merge request and test
	 * coverage line (if the optional parameter is supplied) in Melnevo.
	 */
	public String createMergeRequestTestCoverageDetailsLink(String mergeRequestId, String uniformPath,
			@Nullable String originPath) {
		// Without a separate origin, the file is compared against itself at the same path.
		if (originPath == null) {
			originPath = uniformPath;
		}
		String[] parameters = new String[]{"merge-request", mergeRequestId, "path", uniformPath,
				"origin-path", originPath,
				"show-coverage", "true", "compare-mode", "1"};
		// The "t" parameter is optional here: without a commit the comparison runs on the server's
		// default scope.
		if (commit != null) {
			parameters = ArrayUtils.addAll(parameters,
					"t", CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat());
		}
		return baseUrl + "compare/coverage/" + UrlUtils.encodePathSegment(projectId.toString())
				+ ServiceClientUris.createOptionString(parameters);
	}

	/** Creates a link to the configured scope pointing to the given file. */
	public String createLinkToFile(String uniformPath, LineBasedRegion lineBasedRegion) {
		// The selection is "start-end" in lines, e.g. region 10..20 gives "10-20", unlike the
		// "char-" offsets used by the test gap links.
		return createLinkToFile(uniformPath, lineBasedRegion.getStart() + "-" + lineBasedRegion.getEnd());
	}

	/** Creates a link to the configured scope pointing to the given file. */
	private String createLinkToFile(String uniformPath, String selection) {
		String optionString;
		if (commit == null) {
			optionString = ServiceClientUris.createOptionString("selection", selection);
		} else {
			optionString = ServiceClientUris.createOptionString(
					"t", commit.toString(),
					"selection", selection);
		}

		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/"
				+ UrlUtils.encodePathSegment(uniformPath) + optionString;
	}

	private String createCommitOptionString() {
		return createCommitOptionString(commit);
	}

	/**
	 * Static and taking the commit as argument so both the configured commit and an explicitly
	 * passed one share the same formatting; null yields an empty string, giving a link with no
	 * query.
	 */
	private static String createCommitOptionString(UnresolvedCommitDescriptor commit) {
		if (commit == null) {
			return "";
		}

		return ServiceClientUris.createOptionString("t", commit.toString());
	}

	private String createFindingIdOptionString(String findingId) {
		if (commit == null) {
			return ServiceClientUris.createOptionString("id", findingId);
		}
		// The finding is shown on the branch head rather than on the configured commit.
		return ServiceClientUris.createOptionString("id", findingId,
				"t", CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat());
	}

}
