/*
 * Adapts the generic merged-revisions filter to Subversion. The SVN repository connection supplies
 * the merged revisions of a merge commit. Commit tree revisions are reduced to the first part of
 * their composite revision and returned as plain revision strings.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.MergedRevisionsFilter;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.Set;

/**
 * {@link MergedRevisionsFilter} implementation for Subversion.
 */
public class SvnMergedRevisionsFilter extends MergedRevisionsFilter {

	/** Connection to the VCS repository. */
	private final SVNRepositoryConnection repositoryConnection;

	/* package */ SvnMergedRevisionsFilter(SVNRepositoryConnection repositoryConnection,
			BranchRenamingCommitTreeFacade commitTree) {
		super(commitTree);
		this.repositoryConnection = repositoryConnection;
	}

	@Override
	protected Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode mergeCommit) throws RepositoryException {
		return repositoryConnection.getMergedRevisions(mergeCommit);
	}

	@Override
	protected

			String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision) {
		// The parsed composite revision is a pair. Only its first element is kept and converted
		// with toString, so any further part of the revision string is dropped.
		return SvnChangeEntry.parseCompositeRevision(commitTreeRevision.getRevision()).getFirst().toString();
	}
}
