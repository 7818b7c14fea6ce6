package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.StoredQueryMetricRetrievalStrategyBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

import com.melnevo.core.user.User;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.wia.SpecItem;

/**
 * {@link StoredQueryMetricRetrievalStrategyBase} implementation for spec item queries: the entry of a query has the
 * metric entries of the matching items (of the given type) as children, with the metrics of the strategy for the items.
 * The values of the query itself are left to be aggregated from the children, see
 * {@link DynamicMetricRecalculatingMetricRetrievalStrategy}.
 */
public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/** The type of the items whose metrics are shown. */
	private final EType itemType;

	/** The strategy for the metrics of the items. */
	private final IMetricRetrievalStrategy itemMetrics;

	/** Constructor. */
	public SpecItemQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, EType itemType,
			IMetricRetrievalStrategy itemMetrics) {
		super(projectStorageSystem, globalStorageSystem, currentUser, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
		this.itemType = itemType;
		this.itemMetrics = itemMetrics;
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		WorkItemHistoryIndexAggregation<SpecItem> specItems = WorkItemHistoryIndexAggregation
				.forSpecItems(projectStorageSystem, historyAccessOption);
		List<String> ids = getIssueIds(uniformPath, specItems, historyAccessOption);
		if (ids == null) {
			return null;
		}
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(),
				getMetricDirectorySchema(historyAccessOption));
		for (SpecItem specItem : specItems.getByIds(ids)) {
			if (specItem == null || specItem.getUniformPath().getType() != itemType) {
				continue;
			}
			MetricDirectoryEntry itemEntry = itemMetrics.getMetricDirectoryEntry(specItem.getUniformPath(),
					historyAccessOption);
			if (itemEntry != null) {
				entry.setChildMetrics(itemEntry.getUniformPath(), itemEntry.getValues());
			}
		}
		return entry;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(@Nullable HistoryAccessOption historyAccess)
			throws StorageException {
		return itemMetrics.getMetricDirectorySchema(historyAccess);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return itemMetrics.getMetricDirectorySchema();
	}

	@Override
	protected String getBasicMetricName() {
		return "Spec Items";
	}

	@Override
	protected IKeyedObjectIndex<?> getHistoryIndex(CommitDescriptor commit) throws StorageException {
		return WorkItemHistoryIndexAggregation.forSpecItems(projectStorageSystem, commit);
	}
}
