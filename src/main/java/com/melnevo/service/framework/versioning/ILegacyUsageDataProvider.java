package com.melnevo.service.framework.versioning;

import com.melnevo.core.spi.IMelnevoService;

/**
 * Provides information on whether services annotated with {@link LegacyApi} have been used since the server started.
 * The implementation is found through the {@link com.melnevo.core.spi.MelnevoServiceLoader}.
 */
public interface ILegacyUsageDataProvider extends IMelnevoService {

	/** Returns whether a legacy service was called. */
	boolean wasLegacyServiceUsed();
}
