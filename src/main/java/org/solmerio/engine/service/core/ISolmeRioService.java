package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** A service of the older service framework, which answers an {@link HttpQuery} with an {@link HttpResult}. */
public interface ISolmeRioService {

	/** Hands the service the information and storage access of the current call. */
	void init(ISolmeRioServiceInfo info);

	/** Processes the given request. */
	HttpResult process(HttpQuery query) throws ServiceException, StorageException;
}
