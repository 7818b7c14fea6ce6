package com.melnevo.index.architecture.external;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tracks the architecture uploads the analysis has not processed yet: for each architecture path the commit of its
 * latest upload and whether it was added (or changed) or deleted.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = ArchitectureUploadAnalysisStateIndex.PendingUpload.class)
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.PendingUpload>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-upload-analysis-state";

	/** Constructor. */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** Records an upload of the architecture at the commit. */
	public void setArchitectureUpload(String uniformPath, CommitDescriptor uploadCommit,
			EArchitectureUploadType uploadType) throws StorageException {
		setValue(uniformPath, new PendingUpload(uploadCommit, uploadType));
	}

	/** Records the uploads of the architectures at their commits. */
	public void setArchitectureUploads(PairList<CommitDescriptor, List<String>> uploads,
			EArchitectureUploadType uploadType) throws StorageException {
		PairList<String, PendingUpload> values = new PairList<>();
		for (ImmutablePair<CommitDescriptor, List<String>> upload : uploads) {
			for (String uniformPath : upload.getSecond()) {
				values.add(uniformPath, new PendingUpload(upload.getFirst(), uploadType));
			}
		}
		setValues(values);
	}

	/** Returns the pending uploads by architecture path. */
	public Map<String, PendingUpload> getPendingUploads() throws StorageException {
		Map<String, PendingUpload> result = new LinkedHashMap<>();
		for (ImmutablePair<String, PendingUpload> entry : getAllEntries()) {
			result.put(entry.getFirst(), entry.getSecond());
		}
		return result;
	}

	/** Removes the pending uploads of the branch up to (and including) the analyzed commit. */
	public void removeAnalyzedUploads(CommitDescriptor analyzedCommit) throws StorageException {
		List<String> analyzed = new ArrayList<>();
		getPendingUploads().forEach((uniformPath, upload) -> {
			if (upload.commit().getBranchName().equals(analyzedCommit.getBranchName())
					&& upload.commit().getTimestamp() <= analyzedCommit.getTimestamp()) {
				analyzed.add(uniformPath);
			}
		});
		removeValues(analyzed);
	}

	/** Removes the pending uploads of the given architectures. */
	public void removePendingUploads(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** The kinds of architecture uploads. */
	public enum EArchitectureUploadType {

		/** The architecture was added or changed. */
		ADD,

		/** The architecture was deleted. */
		DELETE
	}

	/**
	 * An upload the analysis has not processed yet.
	 *
	 * @param commit
	 *            the commit of the upload
	 * @param uploadType
	 *            the kind of upload
	 */
	public record PendingUpload(CommitDescriptor commit, EArchitectureUploadType uploadType) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
