package org.solmerio.engine.commons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of processors: configured through their annotated parameters and fields, then run once by
 * {@link #process()}.
 */
public abstract class SolmeRioProcessorBase {

	/** The logger of the concrete processor. */
	protected final Logger logger = LogManager.getLogger(getClass());

	/** Runs the processor and returns its result ({@code null} for processors without one). */
	public abstract Object process() throws SolmeRioException;
}
