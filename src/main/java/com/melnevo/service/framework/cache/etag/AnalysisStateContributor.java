/*
 * Supplies an ETag fragment read from the project analysis progress index, so a response cached
 * under it stops matching once that index reports a different analysis state tag.
 */
package com.melnevo.service.framework.cache.etag;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.store.StorageException;

public class AnalysisStateContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// The index is opened on every call, so the fragment reflects the stored state at request
		// time.
		ProjectAnalysisProgressIndex index = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		return index.getAnalysisStateEtag();
	}

}
