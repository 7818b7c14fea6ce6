package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;

/**
 * Computes the change metrics of the added or changed elements of a content delta: the timestamp of the last change
 * (from the element history) and the number of changes (the value at the previous revision, plus one if the element
 * changed in the current commit). Deleted elements lose both values. As the count builds on the previous revision,
 * computing it again for the same commit gives the same value.
 */
public class ChangeMetricsSynchronizer {

	/** The metric partition holding the last change date (as in the repository configuration's schema). */
	private static final String LAST_CHANGED_PARTITION = "last-changed";

	/** The metric partition holding the number of changes (as in the repository configuration's schema). */
	private static final String CHANGE_COUNT_PARTITION = "change-count";

	/** The commit being analyzed. */
	private final CommitDescriptor commit;

	/** The metrics written. */
	private final MetricsIndex metricsIndex;

	/** The metrics at the previous revision. */
	private final MetricsIndex previousMetricsIndex;

	/** The last change of each element. */
	private final ElementHistoryIndex elementHistoryIndex;

	/** The changed elements. */
	private final KeyDelta contentDelta;

	/** Constructor. */
	public ChangeMetricsSynchronizer(CommitDescriptor commit, MetricsIndex metricsIndex,
			MetricsIndex previousMetricsIndex, ElementHistoryIndex elementHistoryIndex, KeyDelta contentDelta) {
		this.commit = commit;
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
		this.elementHistoryIndex = elementHistoryIndex;
		this.contentDelta = contentDelta;
	}

	/** Computes and stores the change metrics. */
	public void synchronize() throws StorageException {
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<@Nullable ElementHistoryEntry> historyEntries = elementHistoryIndex.getHistoryEntries(paths);
		PairList<String, Long> lastChanged = new PairList<>();
		PairList<String, Double> changeCounts = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			ElementHistoryEntry entry = historyEntries.get(i);
			CommitDescriptor lastChange = commit;
			if (entry != null) {
				lastChange = entry.getCommit();
			}
			double count = 0;
			if (previousMetricsIndex.getMetricValue(CHANGE_COUNT_PARTITION, path) instanceof Number previousCount) {
				count = previousCount.doubleValue();
			}
			if (lastChange.equals(commit) || count == 0) {
				count++;
			}
			lastChanged.add(path, lastChange.getTimestamp());
			changeCounts.add(path, count);
		}
		metricsIndex.setMetricValues(lastChanged, LAST_CHANGED_PARTITION);
		metricsIndex.setMetricValues(changeCounts, CHANGE_COUNT_PARTITION);
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), LAST_CHANGED_PARTITION,
				CHANGE_COUNT_PARTITION);
	}
}
