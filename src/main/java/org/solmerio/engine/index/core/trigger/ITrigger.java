package org.solmerio.engine.index.core.trigger;

import java.util.Optional;
import java.util.Set;

import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.runtime.impl.analysis.trigger.ConcurrentSchedulingLimit;

/**
 * Interface for the scheduler's notion of a trigger. Using this interface
 * instead of concrete sub-classes allows decorating triggers if needed.
 * 
 */
public interface ITrigger {

	/**
	 * @see ETriggerConcurrency
	 */
	ETriggerConcurrency getConcurrency();

	/** Returns the scheduling "weight" of triggers */
	int getExecutionOrderIndex();

	/**
	 * @see ETriggerCost
	 */
	ETriggerCost getExpectedCost();

	/**
	 * The total overall expected cost. If greater than the
	 * {@link #getExpectedCost()} on its own, then the value is used as
	 * effective cost value.
	 *
	 * @see #getExpectedCost()
	 */
	int getExpectedOverallCost();

	/**
	 * Whether the trigger explicitly allows continuing analysis when the input
	 * delta exceeds the local or global limit (default is to only run on full
	 * consolidated input).
	 */
	boolean isRunToExhaustion();

	/**
	 * Whether the trigger explicitly requests the input deltas to be merged.
	 */
	boolean isMergeInputDeltas();

	/**
	 * Returns true if this is a periodic trigger.
	 */
	boolean isPeriodic();

	/**
	 * Returns a list of the stores used for reading.
	 */
	Set<String> getReadStores();

	/**
	 * Returns a list of the stores, for which the previous revision of the
	 * analyzed project is used.
	 */
	Set<String> getReadOnlyPreviousStores();

	/**
	 * Returns a list of the stores used for writing.
	 */
	Set<String> getWriteStores();

	/**
	 * Returns a list of the stores, for which a write operation is done
	 * transitively.
	 *
	 * The write-transitive set includes all affected downstream write stores.
	 * For example, it may be updated by an intermediate trigger.
	 */
	Set<String> getTransitiveWriteStores();

	/**
	 * Returns a list of the stores that are read-transitively, such that write
	 * execution needs to be downstream of this trigger.
	 *
	 * The read-transitive set includes all affected downstream stores. For
	 * example, it may be written-to transitively by an intermediate trigger.
	 */
	Set<String> getTransitiveWriteBlockingReadStores();

	/**
	 * Returns a list of the stores, whose writes need to be blocked by this
	 * trigger. Blocking includes all affected upstream stores. For example,
	 * this implies that no upstream trigger may write to the transitively
	 * affected store.
	 */
	Set<String> getCrossCommitBlockingWriteStores();

	/**
	 * Returns the rescheduling delay (in seconds) after scheduled execution of
	 * this trigger. Negative values indicate that the trigger will only be
	 * run-once.
	 */
	int getRescheduleDelaySeconds();

	/** Sets the rescheduling delay after scheduled execution of this trigger. */
	void setRescheduleDelaySeconds(int seconds);

	/** Returns the action to perform after execution of this trigger. */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/**
	 * Whether the trigger results should be preserved in case of a rollback.
	 *
	 * <b>Warning</b>: Interface method that has problematic influence on the
	 * deducibility of rollback effects. Often it makes more sense to write a
	 * custom recovery procedure, or in the weaker case use the ignore-trigger
	 * feature.
	 */
	default boolean preserveInCaseOfRollback() {
		// By default, results take part in rollback like any other trigger; overriding this
		// affects how rollback effects can be deduced.
		return false;
	}

	/**
	 * Whether the trigger can potentially cause scheduling conflicts. Triggers
	 * that cannot cause scheduling conflicts can be forwarded to SolmeRio
	 * separately from other triggers for the same commit. If this is false, the
	 * effective cost and write blocking read store fields of the trigger will
	 * be cleared, and cannot be used. Defaults to true.
	 */
	default boolean canCauseSchedulingConflicts() {
		// Returning false means that the effective cost and the write-blocking read stores are
		// cleared and must not be relied upon.
		return true;
	}

	/**
	 * Returns the class of the analysis step or privileged trigger that the jobs of this trigger execute. By default,
	 * the trigger is its own step.
	 */
	default Class<? extends IAnalysisStep> getAnalysisStepClass() {
		return getClass().asSubclass(IAnalysisStep.class);
	}

	/**
	 * Returns the priority among the jobs of the same execution order (see {@link #getExecutionOrderIndex()}): jobs
	 * of triggers with a higher priority are preferred. Defaults to 0.
	 */
	default int getPriority() {
		return 0;
	}

	/** Returns the written stores that are virtual. Defaults to none. */
	default Set<String> getWriteVirtualStores() {
		return Set.of();
	}

	/**
	 * Returns the maximal number of jobs of this trigger that may run at the same time (over all projects), or empty
	 * for no limit (the default).
	 */
	default Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.empty();
	}

}
