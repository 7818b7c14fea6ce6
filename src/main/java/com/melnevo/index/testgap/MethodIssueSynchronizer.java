/*
 * Keeps the method-to-issue index in step with each processed commit. The methods stored for the
 * delta's paths are loaded once, and two things are read from them: the methods whose last change
 * is this commit, and a map from first-parent predecessor keys to current keys. The parent
 * revision's method keys for the same paths are then moved along that map. After that, the changed
 * methods, stamped with the commit timestamp, are added under each usable issue id linked to the
 * commit, or under NO_ISSUE.
 */
package com.melnevo.index.testgap;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Records the methods changed by the processed commit for the issues the commit is linked to (or for
 * {@link MethodIssueIndex#NO_ISSUE} if it is linked to none). The methods recorded before move along with the methods
 * of the changed files (their predecessors in the first parent commit); deleted methods are dropped.
 */
public class MethodIssueSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndexes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex commitIssueMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIssueIndex methodIssueIndex;

	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = getSchedulingCommit();
		CommitDescriptor firstParent = getParentedSchedulingCommit().getFirstParentCommit();
		List<UniformPath> paths = CollectionUtils.map(methodInfoDelta.getAllKeysAsStrings(), UniformPath::parse);
		Map<MethodLocation, Long> changedMethods = new HashMap<>();
		Map<String, String> successors = new HashMap<>();
		for (AssociatedMethodInfo method : methodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				paths)) {
			// Exact timestamp equality selects only methods last changed by this very commit; with
			// a commit timestamp of 1000, a method last changed at 1000 is recorded and one at 900
			// is not.
			if (method.getLastChangedTimestamp() == commit.getTimestamp()) {
				changedMethods.put(method.getLocation(), commit.getTimestamp());
			}
			for (MethodInfo.MethodPredecessor predecessor : method.getPredecessors()) {
				// Predecessors from other parents of a merge are ignored, so successors only maps
				// first-parent keys to the key each method has now.
				if (predecessor.parentCommit().equals(firstParent)) {
					successors.put(predecessor.methodKey(), method.getKey());
				}
			}
		}
		// The first parent index can be absent or null, as for a commit without parents; then no
		// entries are moved.
		if (!parentMethodInfoIndexes.isEmpty() && parentMethodInfoIndexes.getFirst() != null) {
			List<AssociatedMethodInfo> parentMethods = parentMethodInfoIndexes.getFirst()
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(paths);
			methodIssueIndex.moveMethods(CollectionUtils.map(parentMethods, AssociatedMethodInfo::getKey), successors);
		}
		// The move above runs before this return, so renamed or shifted methods are carried along
		// even when no method changed in this commit.
		if (changedMethods.isEmpty()) {
			return;
		}
		List<MelnevoIssueId> issueIds = new ArrayList<>();
		// A null issue list counts as empty.
		for (String issueId : Objects.requireNonNullElse(commitIssueMappingIndex.getIssuesForCommit(commit), List.<String>of())) {
			// Ids must be valid internal ids and must not begin or end with the separator;
			// anything else is skipped rather than failing the step.
			if (MelnevoIssueId.isValidInternalId(issueId) && !issueId.startsWith(MelnevoIssueId.SEPARATOR)
					&& !issueId.endsWith(MelnevoIssueId.SEPARATOR)) {
				issueIds.add(MelnevoIssueId.fromInternalId(issueId));
			}
		}
		if (issueIds.isEmpty()) {
			issueIds.add(MethodIssueIndex.NO_ISSUE);
		}
		Map<MelnevoIssueId, Map<MethodLocation, Long>> changesByIssue = new HashMap<>();
		for (MelnevoIssueId issueId : issueIds) {
			// Every issue is given the same map instance of changed methods.
			changesByIssue.put(issueId, changedMethods);
		}
		methodIssueIndex.addChanges(changesByIssue);
	}
}
