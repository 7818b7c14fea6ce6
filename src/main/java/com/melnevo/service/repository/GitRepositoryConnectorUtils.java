package com.melnevo.service.repository;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

/**
 * Creates git connectors and connections for services, i.e. outside of the analysis steps that normally get their
 * indexes injected.
 */
public final class GitRepositoryConnectorUtils {

	private GitRepositoryConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the connector of the given git connector configuration in the given project, working on the indexes of
	 * the repository with the given identifier.
	 */
	public static GitRepositoryConnector createGitRepositoryConnector(GitRepositoryConnectorDescriptor descriptor,
			GitRepositoryInfoIndex gitInfoIndex, IProjectId projectId, String repositoryId, IndexLayer indexLayer)
			throws StorageException, RepositoryException {
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		GitIndices indices = new GitIndices(gitInfoIndex, globalStorage.openGlobalIndex(ServerOptionIndex.class),
				globalStorage.openGlobalIndex(AccessTokenIndex.class),
				projectStorage.openProjectIndex(PostponedRollbackIndex.class, null),
				projectStorage.openProjectIndex(RepositoryRevisionIndex.class, null),
				globalStorage.openGlobalIndex(PendingGarbageCollectionIndex.class),
				projectStorage.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
						CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryId), null));
		try {
			return new GitRepositoryConnector(descriptor, indices, projectStorage.openBranchingLayer(
					GitBranchPointerIndex.createIndexName(repositoryId), GitBranchPointerIndex.class));
		} catch (ConnectorValidationException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Opens a connection of the given connector with the external accounts of the given index layer. The connection
	 * is never canceled and runs its work in the calling thread.
	 */
	public static GitRepositoryConnection createGitRepositoryConnection(GitRepositoryConnector connector,
			IndexLayer indexLayer) throws StorageException, RepositoryException {
		connector.externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		return connector.createConnection(IProfilingMonitor.EMPTY, ICancelable.neverCanceled(),
				IParallelTaskExecutor.sameThread());
	}
}
