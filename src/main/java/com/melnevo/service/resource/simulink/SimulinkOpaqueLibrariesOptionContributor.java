/*
 * Turns the project's opaque Simulink libraries option into an ETag fragment, reading it from the
 * project's option index on each request, so responses cached under an older pattern stop
 * matching.
 */
package com.melnevo.service.resource.simulink;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Contributes the project's pattern of opaque Simulink libraries to the ETag, since it changes how models are
 * shown.
 */
public class SimulinkOpaqueLibrariesOptionContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		ProjectOptionIndex optionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(ProjectOptionIndex.class,
				null);
		// The pattern string itself is the fragment, so any edit to the option yields a different
		// ETag; the request context plays no part in it.
		return SimulinkOpaqueLibrariesOption.loadFromIndex(optionIndex).opaqueLibrariesPattern;
	}
}
