package com.melnevo.index.ai.tool;

import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestFindingChurnList;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * A read-only tool exposing the Melnevo code quality findings introduced by the source side of the analysed merge
 * request (those added between the merge base and the merge request head).
 *
 * <p>
 * Backed by the {@link MergeRequestFindingChurnList} of the merge request, maintained by the
 * {@link MergeRequestDeltaIndex}.
 * </p>
 */
@NullMarked
public class MergeRequestAddedFindingsTool {

	/** The canonical instruction describing this tool. */
	public static final String USAGE_INSTRUCTION = "To see the Melnevo findings this merge request newly introduces "
			+ "(those added between the merge base and the merge request's source head), call the added-findings "
			+ "tool. Use it to focus your review on the quality problems the change itself brings in.";

	private final MergeRequestDeltaIndex mergeRequestDeltaIndex;
	private final MergeRequestIdentifier mergeRequestIdentifier;

	/**
	 * Package-private so that an index and identifier can be injected directly, without opening
	 * storage.
	 */
	MergeRequestAddedFindingsTool(MergeRequestDeltaIndex mergeRequestDeltaIndex,
								  MergeRequestIdentifier mergeRequestIdentifier) {
		this.mergeRequestDeltaIndex = mergeRequestDeltaIndex;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	/**
	 * Creates a {@link MergeRequestAddedFindingsTool} for the given merge request.
	 *
	 * @throws StorageException if the {@link MergeRequestDeltaIndex} cannot be opened
	 */
	public static MergeRequestAddedFindingsTool forMergeRequest(ProjectStorageSystem projectStorageSystem,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// The delta index is opened with a null history option, unlike FindingsTool, which pins a
		// commit. Delta lookup is keyed only by the merge request identifier.
		return new MergeRequestAddedFindingsTool(
				projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null), mergeRequestIdentifier);
	}

	/**
	 * Returns the findings this merge request adds, with line information where the finding has a text region
	 * location.
	 */
	@Tool("Return the Melnevo code quality findings this merge request newly introduces (those added between the "
			+ "merge base and the merge request's source head).")
	public List<FindingsTool.FindingInfo> getAddedFindings() throws StorageException {
		MergeRequestFindingChurnList churnList = loadFindingChurnList();

		List<FindingsTool.FindingInfo> result = new ArrayList<>();
		// Every added finding is returned without path or line filtering. Its size is bounded only
		// by what the churn list holds.
		for (TrackedFinding finding : churnList.getAddedFindings()) {
			result.add(toFindingInfo(finding));
		}
		return result;
	}

	/** Loads the finding churn list for this merge request. */
	private MergeRequestFindingChurnList loadFindingChurnList() throws StorageException {
		// A missing delta means the merge request has not been analysed yet. The
		// IllegalStateException carries a message meant to be read by the tool caller.
		MergeRequestDeltaIndex.MergeRequestDelta delta =
				mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier).orElseThrow(
						() -> new IllegalStateException("No merge request analysis data is available for "
								+ mergeRequestIdentifier + " yet."));
		MergeRequestFindingChurnList result = delta.findingChurnList();
		// A delta can exist without finding data. This case is reported separately so the message
		// says which piece is absent.
		if (result == null) {
			throw new IllegalStateException("Finding analysis data is not available for merge request "
					+ mergeRequestIdentifier + ".");
		}
		return result;
	}

	/**
	 * Builds the {@link FindingsTool.FindingInfo} for an added finding. Line-located findings expose their raw start
	 * and end line.
	 */
	private static FindingsTool.FindingInfo toFindingInfo(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		// This applies the same location rule as FindingsTool: only text region locations supply
		// lines, and everything else gets null lines.
		if (location instanceof TextRegionLocation textRegionLocation) {
			return FindingsTool.toFindingInfo(finding, textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		}
		return FindingsTool.toFindingInfo(finding, null, null);
	}
}
