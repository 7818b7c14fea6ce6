package com.melnevo.index.external;

import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Optional;

import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Finds the staged upload of an {@link IExternalUploadIndex} for a node of the upload commit tree or for an analysis
 * commit. Uploads are staged under their original commit, whereas analysis commits carry the adjusted timestamp of
 * their commit tree node.
 *
 * @param <T> the type of the staged uploads
 */
public class ExternalUploadIndexValueRetriever<T> {

	/** The index holding the uploads. */
	private final IExternalUploadIndex<T> uploadIndex;

	/** The commit tree of the upload commits. */
	private final CommitTreeIndex commitTreeIndex;

	/** Constructor. */
	public ExternalUploadIndexValueRetriever(IExternalUploadIndex<T> uploadIndex, CommitTreeIndex commitTreeIndex) {
		this.uploadIndex = uploadIndex;
		this.commitTreeIndex = commitTreeIndex;
	}

	/** Returns the upload of the given commit tree node, if any. */
	public Optional<T> getForCommitTreeNode(ICommitTreeNode node) throws StorageException {
		return uploadIndex.tryGetExternalUpload(node.getCommitDescriptorWithOriginalTimestamp());
	}

	/**
	 * Returns the upload processed at the given analysis commit, i.e. the upload of the commit tree node with this
	 * adjusted commit, if any.
	 */
	public Optional<T> getForAnalysisCommit(CommitDescriptor analysisCommit) throws StorageException {
		ICommitTreeNode node = commitTreeIndex.loadTree().getNodeByBranchAndAdjustedTimestamp(
				analysisCommit.getBranchName(), analysisCommit.getTimestamp());
		if (node == null) {
			return Optional.empty();
		}
		return getForCommitTreeNode(node);
	}
}
