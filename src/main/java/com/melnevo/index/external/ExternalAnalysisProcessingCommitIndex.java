package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Holds the external analysis upload commits that are processed at a commit of the project's history. The content
 * updater writes them, and the results processor reads them at the same commit.
 */
@Index(name = ExternalAnalysisProcessingCommitIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ExternalAnalysisCommitInfo.class)
public class ExternalAnalysisProcessingCommitIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-processing-commits";

	/** The key of the list of commits. */
	private static final String COMMITS_KEY = "processing-commits";

	/** Constructor. */
	public ExternalAnalysisProcessingCommitIndex(IStore store) {
		super(store);
	}

	/** Stores the upload commits processed at the current commit. */
	public void setProcessingCommits(Collection<ExternalAnalysisCommitInfo> commits) throws StorageException {
		store.putWithString(COMMITS_KEY, StorageUtils.serialize(new ArrayList<>(commits)));
	}

	/** Returns the upload commits processed at the current commit (empty if none were stored). */
	public List<ExternalAnalysisCommitInfo> getProcessingCommits() throws StorageException {
		ArrayList<ExternalAnalysisCommitInfo> commits = StorageUtils.deserialize(store.getWithString(COMMITS_KEY));
		if (commits == null) {
			return new ArrayList<>();
		}
		return commits;
	}
}
