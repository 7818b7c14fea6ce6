package com.melnevo.core.cdi;

import com.melnevo.core.spi.IMelnevoService;

/**
 * Contributes bean classes and extensions to the CDI container built by {@link CdiInitializationContext#buildDefault()}.
 * Implementations are found through the class index and need a no-args constructor.
 */
public interface CdiConfiguration extends IMelnevoService {

	/** Adds this configuration's beans and extensions to the given context. */
	void configure(CdiInitializationContext context);
}
