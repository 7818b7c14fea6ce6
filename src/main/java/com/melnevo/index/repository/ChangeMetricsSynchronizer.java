package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.metrics.MetricsIndex;

/**
 * Maintains the timestamp of the last change of the files ({@value #LAST_CHANGED_PARTITION}). Deleted files lose it and
 * their number of changes ({@value #CHANGE_COUNT_PARTITION}), which the structuring analysis counts once per commit.
 */
public class ChangeMetricsSynchronizer extends ProjectRepositoryChangesProcessorBase {

	/** The metric partition holding the last change date. */
	public static final String LAST_CHANGED_PARTITION = "last-changed";

	/** The metric partition holding the number of changes. */
	public static final String CHANGE_COUNT_PARTITION = "change-count";

	/** The metrics written. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = MetricsIndex.INDEX_NAME)
	private MetricsIndex metricsIndex;

	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries) throws StorageException {
		PairList<String, Long> lastChanged = new PairList<>();
		List<String> deletedPaths = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String path = entry.getRepositoryPath().toString();
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				deletedPaths.add(path);
				continue;
			}
			deletedPaths.removeIf(path::equals);
			lastChanged.add(path, entry.getCommit().getTimestamp());
		}
		metricsIndex.setMetricValues(lastChanged, LAST_CHANGED_PARTITION);
		metricsIndex.removeEntries(deletedPaths, LAST_CHANGED_PARTITION, CHANGE_COUNT_PARTITION);
	}
}
