package com.melnevo.index.repository.git;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.committree.ICommitTreeNode;

/**
 * Keeps commits that lie before the analysis start in the commit graph if they are already part of the commit tree
 * (e.g. because the analysis start was moved) and a branch still reaches them, keeps the head of the default branch
 * whatever its age (it is analysed as the import commit if it lies before the analysis start), and records the root
 * revision of the default branch when the analysis starts afresh.
 */
public class GitPreStartCommitsSupport {

	private final GitRepositoryInfoIndex gitInfoIndex;

	private final String defaultBranchName;

	private final Instant analysisStart;

	/** Constructor. */
	public GitPreStartCommitsSupport(GitRepositoryInfoIndex gitInfoIndex, String defaultBranchName,
			Instant analysisStart) {
		this.gitInfoIndex = gitInfoIndex;
		this.defaultBranchName = defaultBranchName;
		this.analysisStart = analysisStart;
	}

	/**
	 * Adds the commits of the already known nodes before the analysis start that a branch still reaches and the default
	 * branch's head that are missing in the commits. Known nodes that are missing and that no branch reaches (their
	 * objects may be gone) stay out, so the consistency check of the commit tree sees them as removed.
	 */
	public void addPreStartCommits(Set<RevCommit> commits, Repository repository,
			List<? extends ICommitTreeNode> oldNodes) throws RepositoryException {
		Set<String> names = commits.stream().map(RevCommit::getName).collect(Collectors.toSet());
		Set<String> missing = new HashSet<>();
		for (ICommitTreeNode node : oldNodes) {
			String revision = node.getRevision().getRevision();
			if (!names.contains(revision) && GitRefUtils.isCommitHashOrHeadRef(revision)
					&& node.getOriginalTimestamp() < analysisStart.toEpochMilli()) {
				missing.add(revision);
			}
		}
		try (RevWalk revWalk = new RevWalk(repository)) {
			if (!missing.isEmpty()) {
				for (Ref branch : repository.getRefDatabase().getRefsByPrefix(GitRefUtils.BRANCH_HEAD_REF_PREFIX)) {
					revWalk.markStart(revWalk.parseCommit(branch.getObjectId()));
				}
				for (RevCommit commit : revWalk) {
					if (missing.remove(commit.getName())) {
						commits.add(commit);
					}
					if (missing.isEmpty()) {
						break;
					}
				}
			}
			Ref head = repository.exactRef(GitRefUtils.createBranchHeadRefName(defaultBranchName));
			if (head != null && head.getObjectId() != null) {
				commits.add(revWalk.parseCommit(head.getObjectId()));
			}
			if (oldNodes.isEmpty() && gitInfoIndex.getInitialDefaultBranchRootRevision().isEmpty()) {
				storeDefaultBranchRoot(commits, repository, revWalk);
			}
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Stores the oldest commit of the default branch's first-parent chain among the given commits. */
	private void storeDefaultBranchRoot(Set<RevCommit> commits, Repository repository, RevWalk revWalk)
			throws IOException, StorageException {
		Ref head = repository.exactRef(GitRefUtils.createBranchHeadRefName(defaultBranchName));
		if (head == null || head.getObjectId() == null) {
			return;
		}
		RevCommit current = revWalk.parseCommit(head.getObjectId());
		if (!commits.contains(current)) {
			return;
		}
		while (current.getParentCount() > 0) {
			RevCommit parent = revWalk.parseCommit(current.getParent(0));
			if (!commits.contains(parent)) {
				break;
			}
			current = parent;
		}
		gitInfoIndex.storeInitialDefaultBranchRootRevision(current.getName());
	}
}
