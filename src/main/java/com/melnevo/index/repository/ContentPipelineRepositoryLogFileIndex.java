package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A {@link RepositoryLogFileIndex} holding the file log entries as the content pipeline (the content updaters) sees
 * them, kept apart from the entries of the repository log.
 */
@Index(name = ContentPipelineRepositoryLogFileIndex.INDEX_NAME,
		options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.ABBREVIATE_STRINGS },
		valueClasses = { RepositoryLogFileEntry.class })
public class ContentPipelineRepositoryLogFileIndex extends RepositoryLogFileIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "content-pipeline-repository-log-file";

	/** Constructor. */
	public ContentPipelineRepositoryLogFileIndex(IStore store) {
		super(store);
	}
}
