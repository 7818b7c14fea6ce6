package org.solmerio.engine.index.core.trigger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for non-parallelizable triggers.
 * 
 * A privileged trigger is a trigger which does not try to coordinate the parallel execution. Therefore, only isolated
 * triggers are allowed. These triggers should be reserved to management tasks within a single project.
 */
public abstract class PrivilegedTriggerBase implements ITrigger, IAnalysisStep {

	/**
	 * Priority which ensures that this trigger is run as soon as possible.
	 */
	protected static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/**
	 * Priority which ensures that this trigger is run before {@link #HIGH_PRIORITY_EXECUTION_ORDER}.
	 */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/** The index layer. */
	protected IndexLayer indexLayer;

	/** The job descriptor which is used to access the indexes. */
	protected JobDescriptor jobDescriptor;

	/** The profiling monitor. */
	protected IProfilingMonitor profilingMonitor;

	/** The lock provider to be used by this trigger. */
	protected ILockProvider lockProvider;

	/** The message broker to be used by this trigger. */
	protected IMessageBroker messageBroker;

	/** The temp directory to be used by this trigger. */
	protected File tempDirectory;

	/** The instance configuration. */
	protected InstanceConfiguration instanceConfiguration;

	/** Consumer for new output commits. */
	protected Consumer<CommitDescriptor> outputCommitConsumer;

	/**
	 * Creates an instance of the privileged trigger class with the given name.
	 * 
	 * @param triggerName
	 *            The fully qualified class name of the trigger
	 */
	public static PrivilegedTriggerBase createTrigger(String triggerName) throws TriggerCompilationException {
		// Any reflective failure, including a missing class or constructor, is rethrown as one
		// checked TriggerCompilationException.
		try {
			// Loading through the thread's context class loader finds trigger classes visible only
			// to that loader, and passing true runs the class's static initializers right away.
			Class<?> stepClass = Class.forName(triggerName, true, Thread.currentThread().getContextClassLoader());
			// The class needs a public no-argument constructor; an exception thrown inside it
			// arrives wrapped in InvocationTargetException.
			return (PrivilegedTriggerBase) stepClass.getConstructor().newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/** Initializes the trigger and calls {@link #postInitHook()} afterwards. */
	public final void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, IProfilingMonitor profilingMonitor,
			ILockProvider lockProvider, File tempDirectory, InstanceConfiguration instanceConfiguration,
			Consumer<CommitDescriptor> outputCommitConsumer) {
		// Every field is assigned before postInitHook runs, so subclasses can use all of them in
		// the hook.
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		// The broker is taken from the index layer, so indexLayer must not be null here.
		this.messageBroker = indexLayer.getMessageBroker();
		this.tempDirectory = tempDirectory;
		this.instanceConfiguration = instanceConfiguration;
		this.outputCommitConsumer = outputCommitConsumer;
		// Subclasses extend initialization through this hook because init is final.
		postInitHook();
	}

	/**
	 * Gets the default branch name of the current project.
	 */
	protected String getDefaultBranchName() throws StorageException {
		// Reads the project-level, non-historized commit descriptor index of the job's project, so
		// init must have run first.
		return indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, jobDescriptor.getProjectName())
				.getDefaultBranchName();
	}

	/**
	 * Default implementation is to not support any concurrency.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// Isolated is the only concurrency mode that fits a trigger that does no coordination of
		// its own.
		return ETriggerConcurrency.ISOLATED;
	}

	/** Default implementation takes high priority. */
	@Override
	public int getExecutionOrderIndex() {
		// Lower indexes run earlier: HIGHEST (-2) runs before HIGH (-1), and both run before any
		// non-negative index.
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	/** Default implementation is to not run to exhaustion. */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** Default implementation is to not merge in and out deltas. */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	/** May not be periodic. */
	@Override
	public boolean isPeriodic() {
		return false;
	}

	/** Default is to not have a reschedule delay. */
	@Override
	public int getRescheduleDelaySeconds() {
		// Always 0 here, because the setter below ignores its argument.
		return 0;
	}

	/** Rescheduling is not supported. */
	@Override
	public void setRescheduleDelaySeconds(int rescheduleDelaySeconds) {
	}

	/** Default is to not declare any read stores. */
	@Override
	public Set<String> getReadStores() {
		// The store sets returned here are immutable and empty, so callers cannot add to them.
		return Collections.emptySet();
	}

	/** Default is to not declare any previous revision read stores. */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/** Default is to not declare any write stores. */
	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/** Default is to not return any transitive write stores. */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** Default is to not return any blocking read stores. */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	/** Default is to not return any cross-commit-blocking write stores. */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	/** No action by default. */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Normal cost by default. */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** Overall cost. Combines {@link #getExpectedCost()}. */
	@Override
	public int getExpectedOverallCost() {
		// With the default NORMAL cost, this returns NORMAL's cost unless a subclass overrides
		// getExpectedCost.
		return getExpectedCost().getCost();
	}

	/**
	 * Hook which allows initialization after the privileged trigger base class is initialized.
	 */
	protected void postInitHook() {
		// Default implementation is empty.
	}

	/** Default implementation is to protect the trigger against rollbacks. */
	@Override
	public boolean preserveInCaseOfRollback() {
		// True keeps this trigger when a rollback happens.
		return true;
	}
}
