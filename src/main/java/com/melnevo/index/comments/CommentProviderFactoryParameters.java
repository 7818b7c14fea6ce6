package com.melnevo.index.comments;

import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** The data the {@link ReviewCommentEngine} and its comment provider factories need. */
public class CommentProviderFactoryParameters {

	/** The commit that is commented on. */
	public final CommitDescriptor commentedCommit;

	/** The tracked findings by ID at the commented commit. */
	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The tracked findings by path at the commented commit. */
	public final TrackedFindingsIndex trackedFindingsIndex;

	/** The methods of the files at the commented commit. */
	public final MethodInfoIndex methodInfoIndex;

	/** Maps uniform paths to the paths in the repository. */
	public final RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView;

	/** Creates links to Melnevo for the commented commit. */
	public final MelnevoCommitLinkProvider linkProvider;

	/** Constructor. */
	public CommentProviderFactoryParameters(CommitDescriptor commentedCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, TrackedFindingsIndex trackedFindingsIndex,
			MethodInfoIndex methodInfoIndex, RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			MelnevoCommitLinkProvider linkProvider) {
		this.commentedCommit = commentedCommit;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.originalPathView = originalPathView;
		this.linkProvider = linkProvider;
	}
}
