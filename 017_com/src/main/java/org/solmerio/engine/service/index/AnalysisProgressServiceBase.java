package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * Base class for REST services providing access to {@link ProjectAnalysisProgressIndex} data.
 */
public abstract class AnalysisProgressServiceBase extends ApiBase {

	/**
	 * Creates {@link AnalysisProgressDescriptor}s for each progress entry in the given project index that has a
	 * repository log entry.
	 */
	protected static List<AnalysisProgressDescriptor> createProgressDescriptors(ProjectAnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {

		List<AnalysisProgressDescriptor> result = new ArrayList<>();
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// Progress entries whose commit has no repository log entry are skipped, so the result
			// can be shorter than the progress list and is empty if no commit resolves.
			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(progress.getCommit());
			if (logEntry == null) {
				continue;
			}
			// Each descriptor pairs the progress with the aggregate log entry reduced to its
			// primary repository; result order follows the progress index order.
			result.add(new AnalysisProgressDescriptor(progress, logEntry.toAggregateLogEntryWithPrimaryRepository()));
		}
		return result;
	}

}
