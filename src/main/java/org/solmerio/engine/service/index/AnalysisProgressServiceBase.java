package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.system.AnalysisProgressDescriptor;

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
			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(progress.commit());
			if (logEntry == null) {
				continue;
			}
			// Each descriptor pairs the progress with the aggregate log entry reduced to its
			// primary repository; result order follows the progress index order.
			result.add(new AnalysisProgressDescriptor(progress, logEntry.toAggregateLogEntryWithPrimaryConnector()));
		}
		return result;
	}

}
