package com.melnevo.service.framework.impl.cdi;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;

/**
 * Produces {@link CommitResolvingStorageSystem} bean instances for storage injection based on the project storage
 * system of the current {@link IMelnevoServiceInfo}.
 */
@Dependent
public class ProjectIndexContextProvider {

	@Inject
	private IMelnevoServiceInfo serviceInfo;


	@Produces
	@RequestScoped
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		// Resolved once per request because the producer below is request scoped.
		CommitResolvingStorageSystem storageSystem = serviceInfo.getProjectStorageSystem();
		// Null when the request has no project context; failing here gives a clear message instead
		// of a null storage system in the injecting bean.
		if (storageSystem == null) {
			throw new IllegalStateException(
					"No project context available. " +
							"Ensure this endpoint has a 'project' path parameter or the request is project-scoped.");
		}
		return storageSystem;
	}

}
