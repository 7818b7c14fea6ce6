package com.melnevo.index.ai.tool;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A read-only tool exposing the Melnevo findings Melnevo already reports for a file, so a model can check for
 * known quality issues and understand the existing quality of the code it is reviewing.
 *
 * <p>
 * Backed by a {@link TrackedFindingsIndex} opened at the commit under review.
 * </p>
 */
@NullMarked
public class FindingsTool {

	/** The canonical instruction describing this tool. */
	public static final String USAGE_INSTRUCTION = "To find out which code quality findings Melnevo already reports "
			+ "for a file, call the findings tool with the file's uniform path. You can restrict the result to a line "
			+ "range or request all Melnevo findings in the file. Use it to check whether a finding you are about "
			+ "to report is already known and to understand the existing quality of the code the merge request "
			+ "touches.";

	private final TrackedFindingsIndex trackedFindingsIndex;

	/**
	 * Private so that instances are created only through forCommit, which fixes the index to one
	 * commit.
	 */
	private FindingsTool(TrackedFindingsIndex trackedFindingsIndex) {
		this.trackedFindingsIndex = trackedFindingsIndex;
	}

	/**
	 * Creates a {@link FindingsTool} backed by the {@link TrackedFindingsIndex} opened at the given commit.
	 *
	 * @throws StorageException if the index cannot be opened
	 */
	public static FindingsTool forCommit(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException {
		// The index is read at the given commit, so results show that commit's findings and not
		// the latest state.
		return new FindingsTool(projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readCommit(commit)));
	}

	/**
	 * Returns the findings Melnevo has for a file, optionally restricted to a 1-based inclusive line range.
	 * <p>
	 * A {@code startLine}/{@code endLine} of {@code 0} (or negative) means "the whole file": all of the file's
	 * tracked findings are returned. A positive value restricts the result to findings that touch that line range
	 * (findings without a text region location, which carry no line information, are excluded).
	 *
	 * @param uniformPath the uniform path of the file
	 * @param startLine   1-based start line of the range, or {@code 0} for the start of the file
	 * @param endLine     1-based end line (inclusive) of the range, or {@code 0} for the end of the file
	 * @return the findings, with their type id (usable for {@code getFindingDescription}) and line range
	 */
	@Tool("Return the code quality findings Melnevo has for a file or line range. Pass startLine/endLine to "
			+ "restrict to a range, or leave them at 0 to get all Melnevo findings in the file. The returned "
			+ "findingTypeId can be passed to getFindingDescription.")
	public List<FindingInfo> getFindings(@P("Uniform path of the file.") String uniformPath,
			@P("1-based start line of the range to restrict to. 0 or negative to start at the beginning of the "
					+ "file.") int startLine,
			@P("1-based end line (inclusive) of the range. 0 or negative to extend to the end of the file.")
			int endLine) throws StorageException {
		List<List<TrackedFinding>> findingsPerPath =
				trackedFindingsIndex.getFindings(List.of(UniformPath.parse(uniformPath)));
		// getFindings was handed exactly one path, so the outer list is expected to hold one
		// entry; a null or empty entry means Melnevo has nothing for the file and yields an
		// empty list.
		List<TrackedFinding> findings = findingsPerPath.getFirst();
		if (CollectionUtils.isNullOrEmpty(findings)) {
			return List.of();
		}

		// Whole-file mode needs both bounds non-positive. If only one is positive, the other side
		// stays open, e.g. startLine 40 and endLine 0 gives the range 40 to Integer.MAX_VALUE.
		boolean wholeFile = startLine <= 0 && endLine <= 0;
		// The open ends become 1 and Integer.MAX_VALUE, so one overlap test covers half-open
		// ranges without special cases.
		int rangeStart = startLine > 0 ? startLine : 1;
		int rangeEnd = endLine > 0 ? endLine : Integer.MAX_VALUE;

		List<FindingInfo> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// Classify on the finding's location type: only text region locations carry line information.
			ElementLocation location = finding.getLocation();
			if (location instanceof TextRegionLocation textRegion) {
				// In whole-file mode every line-located finding is kept, even one whose lines
				// would fall outside any range.
				if (wholeFile || overlaps(textRegion, rangeStart, rangeEnd)) {
					result.add(toFindingInfo(finding, textRegion.getRawStartLine(), textRegion.getRawEndLine()));
				}
			} else if (wholeFile) {
				// Findings without line information are only included when the whole file is requested.
				result.add(toFindingInfo(finding, null, null));
			}
		}
		return result;
	}

	/** Whether the located finding's line range overlaps the requested range. */
	private static boolean overlaps(TextRegionLocation textRegion, int rangeStart, int rangeEnd) {
		int findingStart = textRegion.getRawStartLine();
		int findingEnd = textRegion.getRawEndLine();
		// This is an inclusive interval test. A finding on lines 10-12 overlaps a request for
		// 12-20 but not one for 13-20. A request with start greater than end matches nothing.
		return findingStart <= rangeEnd && findingEnd >= rangeStart;
	}

	/**
	 * Builds the {@link FindingInfo} for a finding, carrying the given line range. A {@code null} line range leaves
	 * both start and end line unset.
	 */
	static FindingInfo toFindingInfo(TrackedFinding finding, @Nullable Integer startLine, @Nullable Integer endLine) {
		ETrafficLightColor assessment = finding.getAssessment();
		// The uniform path is read from the finding's own location, not from the requested path.
		return new FindingInfo(finding.getId(), finding.getLocation().getUniformPath(), finding.getTypeId(),
				finding.getMessage(), assessment == null ? null : assessment.name(), startLine, endLine);
	}

	/**
	 * A code quality finding as reported to the model. {@code assessment} is the name of the finding's
	 * {@link ETrafficLightColor}, or {@code null} if the finding has none. {@code startLine}/{@code endLine} are the
	 * finding's line range, or {@code null} for findings without line information.
	 */
	public record FindingInfo(String id, String uniformPath, String findingTypeId, String message,
							  @Nullable String assessment, @Nullable Integer startLine, @Nullable Integer endLine) {
	}
}
