package com.melnevo.index.architecture.external;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.update.EExternalUploadType;

/**
 * Stages the architecture uploads by the commit they were uploaded for, until the analysis processes them. With the
 * commit tree of architecture uploads, analysis commits can be traced back to their upload commits.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED, EStorageOption.MOUNTABLE }, valueClasses = ArchitectureUploadInfo.class)
public class ExternalArchitectureUploadIndex implements IMountableStorageIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** The uploads by commit. */
	private final SimpleCrudIndex<CommitDescriptor, ArchitectureUploadInfo> uploads;

	/** The commit tree of architecture uploads, if set for tracing commits. */
	private @Nullable CommitTreeIndex commitTreeIndex;

	/** Constructor. */
	public ExternalArchitectureUploadIndex(IStore store) {
		uploads = new SimpleCrudIndex<>(store, ICommitDescriptorSerializer.BranchTimestamp.COMPACT,
				ISerializer.forSerializable());
	}

	/** Opens the index of the project with the commit tree of architecture uploads, for tracing commits. */
	public static ExternalArchitectureUploadIndex valueRetriever(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		ExternalArchitectureUploadIndex index = projectStorageSystem
				.openProjectIndex(ExternalArchitectureUploadIndex.class, null);
		index.commitTreeIndex = projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
				EExternalUploadType.ARCHITECTURE.getCommitTreeName(), null);
		return index;
	}

	/** Returns the commits of all staged uploads. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return new HashSet<>(uploads.getKeys());
	}

	/** Returns the upload for the commit, if any. */
	public Optional<ArchitectureUploadInfo> tryGetExternalUpload(CommitDescriptor commit) throws StorageException {
		return uploads.get(commit);
	}

	/** Returns the upload for the commit or {@code null}. */
	public @Nullable ArchitectureUploadInfo getExternalUpload(CommitDescriptor commit) throws StorageException {
		return uploads.get(commit).orElse(null);
	}

	/** Stages the upload for the commit. */
	public void setExternalUpload(CommitDescriptor commit, ArchitectureUploadInfo upload) throws StorageException {
		uploads.put(commit, upload);
	}

	/** Stages the uploads for their commits. */
	public void setExternalUploads(PairList<CommitDescriptor, ArchitectureUploadInfo> newUploads)
			throws StorageException {
		uploads.put(newUploads);
	}

	/** Removes the uploads of the commits. */
	public void deleteExternalUploads(List<CommitDescriptor> commits) throws StorageException {
		uploads.remove(commits);
	}

	/** Returns the upload of the latest commit or {@code null}. */
	public @Nullable ArchitectureUploadInfo getCommitInfo() throws StorageException {
		Optional<CommitDescriptor> latest = getCommits().stream().max(CommitDescriptor::compareTo);
		if (latest.isEmpty()) {
			return null;
		}
		return getExternalUpload(latest.get());
	}

	/** Returns the paths of all architectures uploaded and not deleted by the latest upload of each. */
	public Set<String> getAllArchitecturePaths() throws StorageException {
		Set<String> result = new TreeSet<>();
		for (CommitDescriptor commit : new TreeSet<>(getCommits())) {
			ArchitectureUploadInfo upload = getExternalUpload(commit);
			if (upload != null) {
				result.addAll(upload.getUniformPaths());
				upload.getDeletedArchitectures().forEach(result::remove);
			}
		}
		return result;
	}

	/**
	 * Returns the upload commit that the given (analysis) commit stands for, if it is a commit of the commit tree of
	 * architecture uploads. Requires the index to be opened with {@link #valueRetriever(ProjectStorageSystem)}.
	 */
	public Optional<CommitDescriptor> getOriginalCommit(CommitDescriptor commit) throws StorageException {
		if (commitTreeIndex == null) {
			return Optional.empty();
		}
		var node = commitTreeIndex.loadTree().getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (node == null) {
			return Optional.empty();
		}
		return Optional.of(new CommitDescriptor(commit.getBranchName(), node.getOriginalTimestamp()));
	}

	@Override
	public Lock obtainStoreLock(String name) {
		return uploads.getWrappedStore().obtainLock(name);
	}
}
