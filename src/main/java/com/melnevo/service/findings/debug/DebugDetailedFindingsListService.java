/*
 * Serves a CSV of every finding in the project index at the requested commit, one row per finding.
 * `getAsCsv` writes a header row and opens `TrackedFindingsByIdIndex` at an exact history point.
 * It then runs each finding through `createFindingWithDiffInfo`, and `appendFinding` formats the
 * row. The two cause helpers turn a finding's creation and removal flags and diffs into short text
 * labels.
 */
package com.melnevo.service.findings.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.FindingsIntroductionRemovalServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to create a very verbose list of all findings in a project.
 */
@Path("api/projects/{project}/findings/debug/list.csv")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	/**
	 * Used between header names and between row values, so every row splits into the same columns.
	 */
	private static final String SEPARATOR = ";";
	/**
	 * The order here must match the order in which `appendFinding` writes the values, because
	 * columns are matched only by position.
	 */
	private static final String[] HEADERS =
			{ "id", "partition", "category", "group", "birth", "birth cause", "death", "death cause", "location",
					"message" };

	@GET
	@Produces({ "text/csv" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Findings list", description = "Returns a CSV for all findings in a project. This is "
			+ "potentially very slow and should only be used for testing/debugging purposes. One application is to find "
			+ "interesting findings for demos and case studies.",
			tags = { "Findings", "Debugging" })
	public String getAsCsv(@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The header row comes first and ends with a newline, like every data row.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR)).append("\n");

		// The index is opened at the exact history option taken from the `t` query parameter, so
		// the list reflects that commit.
		TrackedFindingsByIdIndex index = openProjectIndex(
				TrackedFindingsByIdIndex.class,
				determineHistoryOptionExact(commit));

		for (TrackedFinding finding : index.getAllFindings()) {
			// Each finding gets its diff information first, because the birth and death causes are
			// read from the creation and removal diffs.
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		// The whole CSV is built in memory and returned as one string.
		return builder.toString();
	}

	/** Appends the finding to the builder as a single CSV row. */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		// The ten values are joined by nine separators and end with a newline.
		// `StringBuilder.append` writes a null value as the text "null".
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/**
	 * Checks run in order, and the first match wins. For example, a finding created by another
	 * change that also has a null creation diff is reported as "change in other file".
	 */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		}

		if (finding.getCreationDiff() == null) {
			return "created with file";
		}

		return "change in affected file";
	}

	/**
	 * Liveness is checked first, so a finding that is still alive never shows a removal cause,
	 * even though its removal diff may be null.
	 */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isAlive()) {
			return "still alive";
		}

		if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		}

		if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		}

		return "change to affected file";
	}
}
