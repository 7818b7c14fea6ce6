/*
 * Adapts the generic repository change retriever to artifact stores, whose connector comes from
 * the abstract getConnector supplied by subclasses. Before a connection is built, the project
 * configuration read from projectMetaIndex is handed to the connector's repository info. The
 * connection identifier comes from the connector's base parameters. Commit tree expansion first
 * runs the base expansion, then adds a deferred-scan announcement when the connection reports
 * deferred revisions.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.AnnounceDeferredScan;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex.LockedCommitTreeAccess;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Basic change retriever for repositories that support external data. The connection identifier is set based on the
 * connector parameters.
 */
public abstract class ArtifactStoreChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException {
		// The configuration is set on the repository info before createConnection, so the
		// connection is built with the current project configuration.
		getConnector().getRepositoryInfo()
				.setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));

		return getConnector().createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected ArtifactStoreRepositoryConnectionBase<?, ?> getRepositoryConnection() {
		// This cast holds only if the connector creates an ArtifactStoreRepositoryConnectionBase;
		// any other connection type raises ClassCastException here.
		return (ArtifactStoreRepositoryConnectionBase<?, ?>) super.getRepositoryConnection();
	}

	@Override
	protected void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		try {
			// Always stores an empty set of active revisions for this connection, whatever
			// addedNodes contains; a StorageException is wrapped to fit the declared exception.
			revisionIndex.setActiveRevisions(getConnectionIdentifier(), new HashSet<>());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * In addition to the {@link IChangeRetrieverPostTriggerAction}s retrieved from the base class, this method also
	 * announces a deferred scan for the revisions whose scan has been deferred by the repository connection.
	 */
	@Override
	protected Collection<IChangeRetrieverPostTriggerAction> expandCommitTree(
			LockedCommitTreeAccess commitTreeAccess) throws RepositoryException, StorageException, RescheduleRequestedException {

		// Copying into a new list allows appending, whatever collection type the base returns.
		var actions = new ArrayList<>(super.expandCommitTree(commitTreeAccess));

		Set<String> deferredRevisions = getRepositoryConnection().loadDeferredRevisions();
		// With no deferred revisions, the base actions are returned unchanged.
		if (!deferredRevisions.isEmpty()) {
			// The trigger id is typed to the concrete subclass, so the announcement is tied to
			// this retriever.
			actions.add(
					new AnnounceDeferredScan(getContext().getTriggerId().as(this.getClass()), deferredRevisions));
		}
		return actions;
	}

	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();
}
