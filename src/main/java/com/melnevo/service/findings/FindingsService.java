/*
 * Looks up one finding by ID at an exact commit and optionally adds diff information or its
 * sibling findings. findFinding reads TrackedFindingsByIdIndex at that commit and throws
 * NotFoundException when the ID is absent, so every public method fails the same way for unknown
 * IDs. For diff information the finding is read a second time at the branch head, the inherited
 * creation and removal diffs are computed from that head version, and they are merged onto the
 * finding from the requested commit. Siblings are gathered by loading all findings on the distinct
 * sibling paths, grouping them by exact location and choosing one per location through
 * findSibling.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/** REST endpoint to fetch findings. See {@link IFindingsServiceApi}. */
@Path("api/projects/{project}/findings/{id}")
public class FindingsService extends FindingsIntroductionRemovalServiceBase implements IFindingsServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public TrackedFinding getFinding(String findingId, UnresolvedCommitDescriptor commit) throws StorageException {
		return findFinding(findingId, resolveExact(commit));
	}

	@Override
	public TrackedFindingWithDiffInfo getFindingWithDiffInfo(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitDescriptor resolvedCommit = resolveExact(commit);
		TrackedFinding finding = findFinding(findingId, resolvedCommit);

		String branchName = resolvedCommit.getBranchName();
		// The finding at the requested commit may still look alive even though it died later on
		// the branch; reading it at the head gives the latest death commit, which the removal diff
		// depends on. If the ID is missing at the head, findFinding throws here.
		CommitDescriptor branchHead = CommitDescriptor.latestOnBranch(branchName);
		TrackedFinding headFinding = findFinding(findingId, branchHead);

		TrackedFindingWithDiffInfo findingWithDiff = createFindingWithDiffInfo(headFinding);
		// The result keeps the requested commit's data but takes the death commit and both
		// diff/flag pairs from the head version.
		return mergeFindingsWithDiffInfo(findingWithDiff, finding);
	}

	@Override
	public List<TrackedFinding> getFindingSiblings(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitDescriptor resolvedCommit = resolveExact(commit);
		TrackedFinding finding = findFinding(findingId, resolvedCommit);
		// A null or empty sibling list returns an empty list without opening any index.
		if (finding.getSiblingLocations() != null && !finding.getSiblingLocations().isEmpty()) {
			return getSiblings(finding, resolvedCommit);
		}
		return Collections.emptyList();
	}

	private TrackedFinding findFinding(String findingId, CommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFinding finding = index.getFinding(findingId);
		if (finding == null) {
			throw new NotFoundException("No finding with ID %s at %s".formatted(findingId, commit));
		}
		return finding;
	}

	private static TrackedFindingWithDiffInfo mergeFindingsWithDiffInfo(TrackedFindingWithDiffInfo findingWithDiff,
			TrackedFinding finding) {
		// Only the death commit is replaced in the copied finding; the creation and removal pairs
		// are rebuilt from the head version's getters.
		return new TrackedFindingWithDiffInfo(
				TrackedFinding.Builder.from(finding).withDeathCommit(findingWithDiff.getDeathCommit()).build(),
				new Pair<>(findingWithDiff.getCreationDiff(), findingWithDiff.isCreatedByOtherChange()),
				new Pair<>(findingWithDiff.getRemovalDiff(), findingWithDiff.isRemovedByOtherChange()));
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding, CommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);

		// Find all siblings at the current commit and group them by their location,
		// we only care about the location and not about the specific finding in case multiple findings are at the same location.
		List<String> distinctSiblingUniformPaths = mainFinding.getSiblingLocations().stream()
				.map(ElementLocation::getUniformPath).distinct().toList();
		// One index query covers all distinct sibling paths, returning one list of findings per
		// path.
		List<List<TrackedFinding>> findingsByUniformPaths = openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption).getFindings(
				UniformPathCompatibilityUtil.convertCollection(distinctSiblingUniformPaths));
		// Grouping by the full ElementLocation rather than the path keeps findings in different
		// regions of the same file in separate buckets.
		ListMap<ElementLocation, TrackedFinding> findingsByLocation = new ListMap<>();
		findingsByUniformPaths.stream().flatMap(Collection::stream)
				.forEach(finding -> findingsByLocation.add(finding.getLocation(), finding));

		List<TrackedFinding> siblings = new ArrayList<>();
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			// A location with no findings yields an empty list, which findSibling turns into null.
			TrackedFinding sibling = findSibling(
					findingsByLocation.getCollectionOrEmpty(siblingLocation), mainFinding);
			// Unmatched locations are logged and skipped, so the result can hold fewer entries
			// than there are sibling locations.
			if (sibling == null) {
				LOGGER.warn("Could not find sibling of {} at {}", mainFinding.getId(), siblingLocation);
			} else {
				siblings.add(sibling);
			}
		}
		// The result is ordered by location path string using NumbersAwareStringComparator,
		// independent of the order of sibling locations.
		return CollectionUtils.sort(siblings, Comparator.comparing(DetachedFinding::getLocationPathString,
				NumbersAwareStringComparator.INSTANCE));
	}

	/** Tries to find the correct sibling finding among all findings at the sibling location. */
	@VisibleForTesting
	static TrackedFinding findSibling(List<TrackedFinding> findings, TrackedFinding originalFinding) {
		// A candidate qualifies when either finding lies in the simulink-generated-code partition,
		// or otherwise when both partitions are equal.
		List<TrackedFinding> potentialMatches = CollectionUtils.filter(findings, finding -> {
			// Simulink-generated code findings sometimes lack the finding index partition, so we just assume
			// that all findings at the sibling location also belong to the code.
			return "simulink-generated-code".equals(originalFinding.getFindingIndexPartition()) || "simulink-generated-code".equals(finding.getFindingIndexPartition()) || finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition());
		});
		if (potentialMatches.isEmpty()) {
			return null;
		}

		// Choose the finding whose message is most similar to the original finding.
		return Collections.min(potentialMatches, Comparator.comparingInt(
				finding -> StringUtils.editDistance(originalFinding.getMessage(), finding.getMessage())));
	}

}
