package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;

/**
 * Creates {@link TfsRepositoryConnection}s based on configured
 * {@link StepParameter}s.
 */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase<TfsRepositoryConnection> {

	/** Name of the step parameter for the branch lookup paths. */
	/* package */ static final String BRANCH_LOOKUP_PATH_PARAMETER = "branch-lookup-path";

	/** Name of the step parameter for the non-branched mode. */
	/* package */ static final String NON_BRANCHED_MODE_PARAMETER = "non-branched-mode";

	/** Contains a mapping of all seen uniform paths to their newest path casing */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UniformPathCasingIndex uniformPathCasingIndex;

	/** Contains additional information about the repository. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * The defaults come from the Azure DevOps retry attempts and delay system properties; step
	 * parameters may override them.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters(
			new HttpRequestRetryPolicy(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
					Duration.ofMillis(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue())));
	/**
	 * Optional, so when unset the list stays empty rather than null.
	 */
	@StepParameter(value = BRANCH_LOOKUP_PATH_PARAMETER, optional = true)
	private final List<String> branchLookupPaths = new ArrayList<>();

	/**
	 * Required step parameter; it is passed on unchanged to every connection.
	 */
	@StepParameter(NON_BRANCHED_MODE_PARAMETER)
	private boolean nonBranchedMode;

	/** The logger to use. */
	private final Logger interactionLogger;

	/**
	 * Create a new {@link TfsRepositoryConnector}
	 */
	public TfsRepositoryConnector(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	protected TfsRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// The indexes are injected by the framework through IndexAccess, so they are only set once
		// the step is wired; the retry policy is rebuilt on every call.
		return new TfsRepositoryConnection(
				getBaseParameters(),
				getExternalAccount(),
				branchLookupPaths,
				uniformPathCasingIndex,
				repositoryInfoIndex,
				retryPolicy.createRetryPolicy(),
				interactionLogger,
				nonBranchedMode);
	}
}
