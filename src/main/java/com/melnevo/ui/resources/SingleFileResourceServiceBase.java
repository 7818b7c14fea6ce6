/*
 * Base for services that serve one fixed resource. Subclasses pass a path and a mime type to the
 * constructor. Each result looks that path up relative to BundleContext and returns its bytes with
 * that mime type. A missing file or a load failure becomes an InternalServiceException.
 */
package com.melnevo.ui.resources;

import com.melnevo.ui.BundleContext;

import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Base class for services, which display one single resource from a bundle.
 */
public abstract class SingleFileResourceServiceBase extends AutoCachingServiceBase {

	/** Path to file to output. */
	private final String filePath;

	/** The mime type of the file. */
	private final EMimeType mimeType;

	/** Constructor. */
	protected SingleFileResourceServiceBase(String filePath, EMimeType mimeType) {
		this.filePath = filePath;
		this.mimeType = mimeType;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// Existence is checked first, so a missing file gives an error that names the requested
		// path.
		if (!Resource.exists(BundleContext.class, filePath)) {
			throw new InternalServiceException("Could not find file " + filePath);
		}
		Resource resource = Resource.of(BundleContext.class, filePath);
		try {
			return new HttpResult(mimeType, resource.getAsByteArray());
		} catch (ResourceException e) {
			// By this point the file was found, so the message uses its absolute path.
			throw new InternalServiceException("Could not load " + resource.getAbsolutePath(), e);
		}
	}

}
