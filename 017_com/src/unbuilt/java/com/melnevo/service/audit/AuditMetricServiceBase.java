package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;

/** Base class for audit metric services. */
public abstract class AuditMetricServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public abstract HttpResult process(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Retrieves the project data of the project with the given name by creating a
	 * {@link ProjectDataAccessor} that reads the head of the project's default
	 * branch.
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String projectAlias, String uniformPath)
			throws StorageException {

		SchemaAwareStorageSystem storageSystem = getServiceInfo().getProjectStorageSystem(projectName);
		HistoryAccessOption option = HistoryAccessOption.readHead(getDefaultBranchName(storageSystem));
		return new ProjectDataAccessor(storageSystem, option, projectName, projectAlias, uniformPath);
	}

	/** Same as {@link #getProjectDataAccessor(String, String, String)} but without project alias. */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String uniformPath) throws StorageException {
		return getProjectDataAccessor(projectName, null, uniformPath);
	}

}
