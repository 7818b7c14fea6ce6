package com.melnevo.index.repository.base;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connects to repositories that support branching. The purpose of this class is to provide a way to communicate with a
 * repository and to allow implementations to decide how to interact with it.
 */
public abstract class RepositoryConnectorBase<C extends IRepositoryConnection> {

	/** The common parameters defined by the user for each repository connector. */
	@StepParameterObject
	protected RepositoryConnectorBaseParameterStep baseParameters = new RepositoryConnectorBaseParameterStep();

	/**
	 * Creates a connection to the repository for which this is a connector.
	 *
	 * @param profiler       The profiler used to store timings
	 * @param parentCancelable The parent {@link ICancelable} used to check if we want to cancel the build.
	 */
	protected abstract C createConnection(IProfilingMonitor profiler, ICancelable parentCancelable,
											  IParallelTaskExecutor executor) throws RepositoryException;

	/**
	 * Concatenates the given base URI with the given additional path.
	 *
	 * @param baseUri    The base URI.
	 * @param pathSuffix the optional sub-folder to append.
	 * @return The concatenated URI.
	 */
	protected static String concatenateUriAndPathSuffix(String baseUri, String pathSuffix) {
		if (StringUtils.isEmpty(pathSuffix)) {
			return baseUri;
		}
		if (!baseUri.endsWith("://")) {
			pathSuffix = StringUtils.stripPrefix(pathSuffix, "/");
		}
		return StringUtils.ensureEndsWith(baseUri, "/") + pathSuffix;
	}

	/** Returns the base params defined by the user for this repository connector. */
	public RepositoryConnectorBaseParameterStep getBaseParameters() {
		return baseParameters;
	}
}
