/*
 * Serves issue metrics for stored issue queries and single issues. For a directory lookup it
 * builds an issue history index aggregation for the given history option. It resolves the issue
 * ids behind the path from that aggregation and passes them to the stored-query base class to
 * build the entry. The base class can also request an aggregation for a specific commit through
 * getHistoryIndex. Metrics here carry the basic name "Issues".
 */
package com.melnevo.index.resource.retrieval_strategy;

import org.solmerio.engine.service.resource.retrieval_strategy.StoredQueryMetricRetrievalStrategyBase;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * {@link StoredQueryMetricRetrievalStrategyBase} implementation for issue queries.
 */
public class IssueQueryMetricRetrievalStrategy
		extends StoredQueryMetricRetrievalStrategyBase {

    public IssueQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
                                             GlobalStorageSystem globalStorageSystem, @Nullable User currentUser) {
        // Fixes the stored query type to ISSUE, so only issue queries are looked up by the base
        // class.
        super(projectStorageSystem, globalStorageSystem, currentUser, StoredQueryIndex.EStoredQueryType.ISSUE);
    }

    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {

        // A new aggregation is built on every call and is shared by the id lookup for this request
        // only.
        WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation = WorkItemHistoryIndexAggregation.forIssues(
                projectStorageSystem, historyAccessOption);

        List<String> issueIds = getIssueIds(uniformPath, indexAggregation, historyAccessOption);
        // A null id list becomes a null entry, whereas an empty list still goes on to build an
        // entry.
        if (issueIds == null) {
            return null;
        }

        return getMetricDirectoryEntry(issueIds, uniformPath, 1);
    }

    @Override
    protected String getBasicMetricName() {
        // The base class uses this name for the basic metric it reports.
        return "Issues";
    }

    @Override
    protected WorkItemHistoryIndexAggregation<MelnevoIssue> getHistoryIndex(CommitDescriptor commit) throws StorageException {
        // Reads issue history at the given commit instead of at a history access option.
        return WorkItemHistoryIndexAggregation.forIssues(this.projectStorageSystem, commit);
    }
}
