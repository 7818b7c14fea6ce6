package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.concurrency.IParallelTaskExecutor;

/**
 * The storage access a {@link GerritAnalysisResultUploader} needs.
 *
 * @param projectStorageSystem
 *            the storage of the analyzed project
 * @param globalStorageSystem
 *            the global storage
 * @param historyAccessOption
 *            the history access at the voted commit
 * @param parallelTaskExecutor
 *            the executor for parallel work
 */
public record GerritIndexParameters(ProjectStorageSystem projectStorageSystem,
		GlobalStorageSystem globalStorageSystem, HistoryAccessOption historyAccessOption,
		IParallelTaskExecutor parallelTaskExecutor) {
}
