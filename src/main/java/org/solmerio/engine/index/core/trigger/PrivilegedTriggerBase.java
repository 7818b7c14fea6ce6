package org.solmerio.engine.index.core.trigger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for non-parallelizable triggers.
 * 
 * A privileged trigger is a trigger which does not try to coordinate the parallel execution. Therefore, only isolated
 * triggers are allowed. These triggers should be reserved to management tasks within a single project.
 * <p>
 * The index layer, job descriptor, lock provider, message broker and instance configuration are those of the
 * {@link com.melnevo.core.analysis.trigger.PrivilegedTriggerBase} this class extends, which the worker initializes;
 * the fields below are taken from the step context after that initialization.
 */
public abstract class PrivilegedTriggerBase extends com.melnevo.core.analysis.trigger.PrivilegedTriggerBase
		implements ITrigger, IAnalysisStep {

	/** The profiling monitor. */
	protected IProfilingMonitor profilingMonitor;

	/** The temp directory to be used by this trigger. */
	protected File tempDirectory;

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

	/** Takes the profiling monitor, temp directory and output commit consumer from the step context. */
	@Override
	protected final void postInitHook() {
		this.profilingMonitor = getContext().getProfilingMonitor();
		this.tempDirectory = getTemporaryDirectory();
		this.outputCommitConsumer = getContext()::consumeOutputCommit;
		legacyPostInitHook();
	}

	/** Returns the logger of the trigger's class. */
	protected Logger getLogger() {
		return LogManager.getLogger(getClass());
	}

	/**
	 * Gets the default branch name of the current project.
	 */
	@Override
	public String getDefaultBranchName() throws StorageException {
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
	protected void legacyPostInitHook() {
		// Default implementation is empty.
	}

	/** Default implementation is to protect the trigger against rollbacks. */
	@Override
	public boolean preserveInCaseOfRollback() {
		// True keeps this trigger when a rollback happens.
		return true;
	}
}
