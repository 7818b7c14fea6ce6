package com.melnevo.index.repository.git.labeling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.IBranchRenameHandler;

import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;

/**
 * Labels the commits of a commit graph with branch names by building paths: starting at each branch head (most
 * important branches first, see {@link GitBranchPrioritizer}) it follows the first parents and labels all commits that
 * have no label yet. Commits fixed to a branch (already scheduled or processed) keep their label, as do commits whose
 * label was stored in a previous run.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	/** The stored labels by commit name; updated with the labels set by this labeler. */
	private final Map<String, String> branchByCommit;

	private final Map<String, String> fixedCommitsToBranchName;

	private final Map<String, CommitGraphNode> nodesByName;

	private final Collection<BranchHeadRef> branchHeadRefs;

	private final GitBranchPrioritizer prioritizer;

	private final Predicate<String> isBranchIncluded;

	private final @Nullable IBranchRenameHandler branchRenameHandler;

	/** Constructor for repositories without branch transformation. */
	public PathBuildingBranchLabeler(Map<String, String> branchByCommit, Map<String, String> fixedCommitsToBranchName,
			Map<String, CommitGraphNode> nodesByName, Collection<BranchHeadRef> branchHeadRefs,
			GitBranchPrioritizer prioritizer, Predicate<String> isBranchIncluded) {
		this(branchByCommit, fixedCommitsToBranchName, nodesByName, branchHeadRefs, prioritizer, isBranchIncluded,
				null);
	}

	/** Constructor; branch names of the heads are translated with the given rename handler. */
	public PathBuildingBranchLabeler(Map<String, String> branchByCommit, Map<String, String> fixedCommitsToBranchName,
			Map<String, CommitGraphNode> nodesByName, Collection<BranchHeadRef> branchHeadRefs,
			GitBranchPrioritizer prioritizer, Predicate<String> isBranchIncluded,
			@Nullable IBranchRenameHandler branchRenameHandler) {
		this.branchByCommit = branchByCommit;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		this.nodesByName = nodesByName;
		this.branchHeadRefs = branchHeadRefs;
		this.prioritizer = prioritizer;
		this.isBranchIncluded = isBranchIncluded;
		this.branchRenameHandler = branchRenameHandler;
	}

	@Override
	public String lookupBranchName(String branchName) {
		if (branchRenameHandler == null) {
			return branchName;
		}
		return branchRenameHandler.renameBranch(branchName);
	}

	@Override
	public void setBranchLabelsForCommits() {
		for (CommitGraphNode node : nodesByName.values()) {
			String fixedBranch = fixedCommitsToBranchName.get(node.getName());
			if (fixedBranch == null) {
				fixedBranch = branchByCommit.get(node.getName());
			}
			node.setBranchName(fixedBranch);
		}

		List<BranchHeadRef> heads = new ArrayList<>(branchHeadRefs);
		heads.sort((first, second) -> prioritizer.compare(lookupBranchName(first.branchName()),
				lookupBranchName(second.branchName())));
		for (BranchHeadRef head : heads) {
			String branchName = lookupBranchName(head.branchName());
			if (!isBranchIncluded.test(branchName)) {
				continue;
			}
			CommitGraphNode node = nodesByName.get(head.headRevision());
			while (node != null && !node.hasBranchNameSet()) {
				node.setBranchName(branchName);
				branchByCommit.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Returns the branches whose head commit is part of the graph, mapped from the name of the head ref to the
	 * (renamed) branch name.
	 */
	public Map<String, String> extractBranchesWithHeadCommit() {
		Map<String, String> result = new HashMap<>();
		for (BranchHeadRef head : branchHeadRefs) {
			if (nodesByName.containsKey(head.headRevision())) {
				result.put(head.branchName(), lookupBranchName(head.branchName()));
			}
		}
		return result;
	}

	/** Returns the prioritizer deciding which branch label wins. */
	public GitBranchPrioritizer getSuggestions() {
		return prioritizer;
	}
}
