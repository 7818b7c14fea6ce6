package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A service whose results may be cached by clients: a result stays valid as long as the content hash of its request
 * is unchanged, but at most for the returned number of seconds.
 */
public interface ICacheableService {

	/** Returns a hash of the content the result for the given request depends on, or {@code null} if unknown. */
	String generateContentHash(HttpQuery query) throws ServiceException, StorageException;

	/** Returns for how many seconds the result of the given request may be cached. */
	int getMaxCacheSeconds(HttpQuery query);
}
