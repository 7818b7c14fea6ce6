package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** The project indexes the test gap data retrievers read, opened at the commit of a request. */
public class TgaDataRetrieverIndexes {

	private final SchemaAwareStorageSystem projectStorageSystem;

	private final @Nullable HistoryAccessOption historyAccessOption;

	/** Constructor. */
	public TgaDataRetrieverIndexes(SchemaAwareStorageSystem projectStorageSystem,
			@Nullable HistoryAccessOption historyAccessOption) {
		this.projectStorageSystem = projectStorageSystem;
		this.historyAccessOption = historyAccessOption;
	}

	/** Returns the index of the methods. */
	public MethodInfoIndex getMethodInfoIndex() throws StorageException {
		return open(MethodInfoIndex.class);
	}

	/** Returns the index of the last tests of the methods. */
	public MethodLastTestedIndex getMethodLastTestedIndex() throws StorageException {
		return open(MethodLastTestedIndex.class);
	}

	/** Returns the index of the methods changed per issue. */
	public MethodIssueIndex getMethodIssueIndex() throws StorageException {
		return open(MethodIssueIndex.class);
	}

	/** Returns the index of the last updates of the coverage partitions. */
	public ExternalResultsPartitionLastUpdateIndex getPartitionLastUpdateIndex() throws StorageException {
		return open(ExternalResultsPartitionLastUpdateIndex.class);
	}

	/** Returns the index of the extended resource types (e.g. test code). */
	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() throws StorageException {
		return open(ExtendedResourceTypeIndex.class);
	}

	/** Returns the index of the code scopes of the files. */
	public CodeScopesMappingIndex getCodeScopesMappingIndex() throws StorageException {
		return open(CodeScopesMappingIndex.class);
	}

	private <T extends IProjectIndex> T open(Class<T> indexClass) throws StorageException {
		return projectStorageSystem.openProjectIndex(indexClass, historyAccessOption);
	}
}
