package com.melnevo.index.reviews;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.index.ICommitDescriptorSerializer;
import org.solmerio.engine.persistence.index.ISerializer;

/** Stages the uploaded element reviews by their commit until the analysis processes them. */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = ElementReviewCommit.class)
public class ElementReviewUploadIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "element-review-uploads";

	private final SimpleCrudIndex<CommitDescriptor, ElementReviewCommit> uploads;

	/** Constructor. */
	public ElementReviewUploadIndex(IStore store) {
		uploads = new SimpleCrudIndex<>(store, ICommitDescriptorSerializer.BranchTimestamp.COMPACT,
				ISerializer.forSerializable());
	}

	/** Returns the commits of all staged reviews. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return new HashSet<>(uploads.getKeys());
	}

	/** Returns the review staged for the commit, if any. */
	public Optional<ElementReviewCommit> tryGetExternalUpload(CommitDescriptor commit) throws StorageException {
		return uploads.get(commit);
	}

	/** Stages the review under its commit. */
	public void setExternalUpload(ElementReviewCommit review) throws StorageException {
		uploads.put(review.getCommit(), review);
	}
}
