package com.melnevo.commons.links;

import com.melnevo.commons.service.client.ServiceClientUris;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.jspecify.annotations.Nullable;

/**
 * Provides links for Melnevo commits.
 */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {
	
	/**
	 * Null means the links carry no "t" revision parameter; some methods below still dereference
	 * it and need a non-null commit.
	 */
	private final @Nullable CommitDescriptor commit;
	
	/**
	 * Create a Melnevo Link Provider with a specific source code revision in a project using the given base URL and
	 * project ID.
	 */
	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId,
									   @Nullable CommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}
	
	/**
	 * Creates a link to a finding in Melnevo.
	 */
	public String createFindingsDetailLink(String findingId) {
		return baseUrl + "findings/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createFindingIdOptionString(findingId);
	}
	
	/**
	 * Creates a link to the commit details page.
	 */
	public String createCommitDetailsLink() {
		return baseUrl + "activity/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString();
	}
	
	/**
	 * Creates a link to the commit details page for the given commit.
	 */
	public String createCommitAlertDetailsLink(CommitDescriptor commit) {
		return baseUrl + "activity/details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString(commit);
	}
	
	/**
	 * Creates a link to a code portion in the Code View showing the test gap in the context of the given merge
	 * request.
	 */
	public String createMergeRequestTestGapDetailsLink(String uniformPath, int methodStartOffset,
													   int methodEndOffset, MergeRequestIdentifier mergeRequestIdentifier) {
		// Requires a non-null commit, as only its branch is used; the link always points to the
		// latest state of that branch, not the stored revision.
		String queryParameters = ServiceClientUris.createOptionString(
				"coverage-mode", "test-gap",
				"t", CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat(),
				"selection", "char-" + methodStartOffset + "-" + methodEndOffset,
				"merge-request", mergeRequestIdentifier.toString());
		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/" +
				UrlUtils.encodePathSegment(uniformPath) + queryParameters;
	}
	
	/**
	 * Creates a link to a code portion in the Code View where the test gap occurred.
	 */
	public String createTestGapDetailsLink(String uniformPath, int methodStartOffset, int methodEndOffset,
										   List<String> partitions, long baselineTimestamp) {
		// Requires a non-null commit. Built with a StringBuilder because the partition parameter
		// is appended only when partitions exist.
		StringBuilder queryParameters = new StringBuilder(
				ServiceClientUris.createOptionString(
						"coverage-mode", "test-gap",
						"t", commit.toServiceCallFormat(),
						"selection", "char-" + methodStartOffset + "-" + methodEndOffset,
						"tga-baseline", "TIMESTAMP+" + baselineTimestamp));
		
		// An empty list adds no partition parameter at all, rather than an empty JSON array.
		if (!partitions.isEmpty()) {
			queryParameters.append("&partition=");
			// The partitions travel as one JSON array, encoded as a single query value, e.g.
			// ["a","b"] becomes one encoded partition parameter.
			queryParameters.append(UrlUtils.encodeQueryParameter(JsonUtils.serializeToJSON(partitions)));
		}
		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/" +
				UrlUtils.encodePathSegment(uniformPath) + queryParameters;
	}
	
	/**
	 * Creates a link into the coverage comparison view of the merge request. The origin path falls back to the
	 * uniform path if it is not given.
	 */
	public String createMergeRequestTestCoverageDetailsLink(String mergeRequestId, String uniformPath,
															@Nullable String originPath) {
		// Reassigning the parameter keeps the origin path equal to the uniform path when none is
		// given, so the comparison shows the same file on both sides.
		if (originPath == null) {
			originPath = uniformPath;
		}
		String[] parameters = new String[]{"merge-request", mergeRequestId, "path", uniformPath, "origin-path",
				originPath, "show-coverage", "true"};
		// Without a commit the revision parameter is simply omitted; with one, only its branch is
		// used, pointing to the latest commit on that branch.
		if (commit != null) {
			parameters = ArrayUtils.addAll(parameters,
					"t", CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat());
		}
		return baseUrl + "compare/coverage/" + UrlUtils.encodePathSegment(projectId.toString())
				+ ServiceClientUris.createOptionString(parameters);
	}
	
	/**
	 * Creates a link to a code portion in the Code View.
	 */
	public String createLinkToFile(String uniformPath, LineBasedRegion lineBasedRegion) {
		// Selection is the line range "start-end", e.g. lines 10 to 20 give "10-20".
		return createLinkToFile(uniformPath, lineBasedRegion.getStart() + "-" + lineBasedRegion.getEnd());
	}
	
	private String createLinkToFile(String uniformPath, String selection) {
		String optionString;
		// Without a commit the Code View is opened with the selection only and no revision
		// parameter.
		if (commit == null) {
			optionString = ServiceClientUris.createOptionString("selection", selection);
		} else {
			optionString = ServiceClientUris.createOptionString("t", commit.toServiceCallFormat(),
					"selection", selection);
		}
		return baseUrl + "metrics/code/" + UrlUtils.encodePathSegment(projectId.toString()) + "/" +
				UrlUtils.encodePathSegment(uniformPath) + optionString;
	}
	
	/**
	 * Creates the option string for the commit.
	 */
	private String createCommitOptionString() {
		return createCommitOptionString(commit);
	}
	
	/**
	 * Static, so callers can pass a commit other than the field; null yields an empty string, and
	 * the link then has no query part.
	 */
	private static String createCommitOptionString(CommitDescriptor commit) {
		if (commit == null) {
			return "";
		}
		return ServiceClientUris.createOptionString("t", commit.toServiceCallFormat());
	}
	
	/**
	 * With a commit, the finding is shown on the latest state of the commit's branch rather than
	 * at the exact revision.
	 */
	private String createFindingIdOptionString(String findingId) {
		if (commit == null) {
			return ServiceClientUris.createOptionString("id", findingId);
		}
		return ServiceClientUris.createOptionString("id", findingId, "t",
				CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat());
	}
}
