/*
 * Captures the metric schema and the metric entry of the project's code root and passes them to
 * the contribution with the project's public id. Both are read with one history access option at
 * the end timestamp on the snapshot branch.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Collects the metrics of the code root of the project. */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Metrics";

	/** Constructor. */
	public MetricsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		UniformPath codeRoot = UniformPath.codeRoot();
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(codeRoot,
				getProjectStorageSystem(), context.indexLayer().openGlobalStorageSystem(), null);
		// The schema and the entry share this option, so the entry's value positions line up with
		// the schema's columns.
		HistoryAccessOption historyAccessOption = readAtEnd();
		return new MetricsComparisonContribution(CONTRIBUTOR_NAME, getProject(),
				strategy.getMetricDirectorySchema(historyAccessOption),
				strategy.getMetricDirectoryEntry(codeRoot, historyAccessOption));
	}
}
