package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the contents of files extracted from archives of file system external storages by their hash. */
@Index(name = FileSystemGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class FileSystemGlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "file-system-global-archive-content";

	/** Constructor. */
	public FileSystemGlobalArchiveContentIndex(IStore store) {
		super(store);
	}
}
