/*
 * Command-line tool that reports the merge base of a source and a target branch in a Git
 * repository. The branch options are set before run, which falls back to the inherited default
 * branch for a missing target. run expands the commit tree from a Git connection and copies every
 * node, oldest first, into an in-memory commit descriptor index. It then resolves the latest
 * commit of each branch, computes their merge base and prints it with its revision and the time
 * taken. A missing branch or merge base ends the run with a RepositoryException.
 */
package com.melnevo.index.merge_request;

import com.google.common.base.Stopwatch;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.git.GitCommandLineToolBase;
import com.melnevo.index.repository.git.GitRepositoryConnection;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.options.Option;
import org.jspecify.annotations.NonNull;

/** A Tool to calculate and print the merge base between two branches */
public class MergeBaseResolverTool extends GitCommandLineToolBase {

	/* Options */
	private String sourceBranch = null;
	/**
	 * Stays null until the target option is given; run then replaces it with defaultBranchName.
	 */
	private String targetBranch = null;

	@Option(longName = "source", description = "merge source branch (from)")
	public void setSourceBranch(String branch) {
		sourceBranch = branch;
	}

	@Option(longName = "target", description = "optional merge target branch (to)")
	public void setTargetBranch(String branch) {
		targetBranch = branch;
	}

	@SuppressWarnings("java:S106")
	@Override
	protected void run() throws Exception {
		if (targetBranch == null) {
			targetBranch = defaultBranchName;
		}

		GitRepositoryConnection connection = createGitRepositoryConnection();

		CommitTree commitTreeIndex = expandCommitTree(connection, true);
		CommitDescriptorIndex commitDescriptorIndex = createCommitDescriptorIndex(commitTreeIndex);

		// Throws before anything is printed about the base if either branch is missing or no merge
		// base exists.
		MergeBaseInfo mergeBase = calculateMergeBase(commitDescriptorIndex);

		CommitDescriptor mergeBaseCommit = mergeBase.getMergeBase();
		// The descriptor is mapped back to its tree node by branch and adjusted timestamp to
		// obtain the revision id for output; this lookup matches because the index was filled with
		// adjusted-timestamp descriptors.
		ICommitTreeNode node = commitTreeIndex
				.getNodeByBranchAndAdjustedTimestamp(mergeBaseCommit.getBranchName(), mergeBaseCommit.getTimestamp());

		printInfo("Merge base: " + mergeBaseCommit + " " + node.getRevision().getRevision());
	}

	private MergeBaseInfo calculateMergeBase(CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException, RepositoryException, CommitResolutionException {
		Stopwatch stopwatch = Stopwatch.createStarted();

		// Each branch resolves to its latest commit in the index; an unknown branch raises a
		// RepositoryException naming it.
		CommitDescriptor firstCommit = commitDescriptorIndex.getLatestCommitForBranch(sourceBranch)
				.orElseThrow(() -> new RepositoryException("Source branch not found: " + sourceBranch));
		CommitDescriptor secondCommit = commitDescriptorIndex.getLatestCommitForBranch(targetBranch)
				.orElseThrow(() -> new RepositoryException("Target branch not found: " + targetBranch));

		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(firstCommit, secondCommit,
				commitDescriptorIndex);

		// Milliseconds are divided by 1000 as a double, e.g. 1234 ms prints "1.234 sec"; this line
		// runs even when no merge base was found, since the Optional is only unwrapped afterwards.
		printInfo("Merge base calculation took " + ((double) stopwatch.elapsed().toMillis()) / 1000 + " sec");
		return mergeBaseInfo
				.orElseThrow(() -> new RepositoryException("No merge base found"));
	}

	private @NonNull CommitDescriptorIndex createCommitDescriptorIndex(CommitTree commitTreeIndex)
			throws StorageException {
		// Backed by an InMemoryStore, so the index exists only for this run.
		CommitDescriptorIndex commitDescriptorIndex = new CommitDescriptorIndex(new InMemoryStore());

		// Nodes are inserted in ascending order of adjusted timestamp, oldest first.
		for (CommitTreeNode node : CollectionUtils.sort(commitTreeIndex.getAllNodes(),
				Comparator.comparingLong(node -> node.getCommitDescriptorWithAdjustedTimestamp().getTimestamp()))) {
			commitDescriptorIndex.insertCommit(nodeToParentedCommitDescriptor(node));
		}
		return commitDescriptorIndex;
	}

	private static ParentedCommitDescriptor nodeToParentedCommitDescriptor(CommitTreeNode node) {
		// Parents go through the same conversion as the node itself, so parent descriptors carry
		// adjusted timestamps like the inserted commits.
		List<CommitDescriptor> parentCommits = CollectionUtils.map(node.getParents(),
				MergeBaseResolverTool::nodeToCommitDescriptor);
		// When present, the injected parent is appended after the node's real parents.
		if (node.getInjectedParent() != null) {
			parentCommits.add(node.getInjectedParent());
		}
		return new ParentedCommitDescriptor(nodeToCommitDescriptor(node), parentCommits);
	}

	private static CommitDescriptor nodeToCommitDescriptor(CommitTreeNode node) {
		return node.getCommitDescriptorWithAdjustedTimestamp();
	}

	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		// Logging is set up first, then the constructor reference and arguments are handed to
		// execute.
		execute(MergeBaseResolverTool::new, args);
	}
}
