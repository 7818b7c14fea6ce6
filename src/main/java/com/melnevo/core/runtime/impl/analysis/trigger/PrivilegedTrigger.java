package com.melnevo.core.runtime.impl.analysis.trigger;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;

/**
 * The scheduler's view ({@link ITrigger}) of a {@link PrivilegedTriggerBase} class. The scheduling properties
 * (concurrency, cost, stores, phase, ...) are read once from a prototype instance created with the public no-argument
 * constructor of the class; the prototype is never initialized or executed. The job itself is executed with a fresh
 * instance of {@link #getTriggerClass()}.
 */
public final class PrivilegedTrigger implements ITrigger {

	/** The id of the trigger. */
	private final TriggerId<? extends PrivilegedTriggerBase> triggerId;

	/** The prototype instance the properties are read from. */
	private final PrivilegedTriggerBase prototype;

	/**
	 * Rescheduling delay in seconds; privileged triggers are not rescheduled by default (0). See
	 * {@link #setRescheduleDelaySeconds(int)}.
	 */
	private int rescheduleDelaySeconds;

	private PrivilegedTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId, PrivilegedTriggerBase prototype) {
		this.triggerId = triggerId;
		this.prototype = prototype;
	}

	/**
	 * Creates the trigger for the privileged trigger class with the given fully qualified name.
	 *
	 * @throws TriggerCompilationException if the class does not exist, is no {@link PrivilegedTriggerBase} or cannot
	 *                                     be instantiated
	 */
	public static PrivilegedTrigger createTrigger(String triggerClassName) throws TriggerCompilationException {
		Class<?> triggerClass;
		try {
			triggerClass = Class.forName(triggerClassName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException("Unknown privileged trigger class " + triggerClassName, e);
		}
		if (!PrivilegedTriggerBase.class.isAssignableFrom(triggerClass)) {
			throw new TriggerCompilationException(
					triggerClassName + " is no subclass of " + PrivilegedTriggerBase.class.getSimpleName());
		}
		return createTrigger(TriggerId.ofPrivilegedTrigger(triggerClass.asSubclass(PrivilegedTriggerBase.class)));
	}

	/**
	 * Creates the trigger for the given privileged trigger id.
	 *
	 * @throws TriggerCompilationException if the trigger class cannot be instantiated
	 */
	public static PrivilegedTrigger createTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId)
			throws TriggerCompilationException {
		return new PrivilegedTrigger(triggerId, instantiate(triggerId.getStepClass()));
	}

	/**
	 * Creates a new (uninitialized) instance of the given trigger class with its public no-argument constructor.
	 *
	 * @throws TriggerCompilationException if that fails
	 */
	public static <T extends PrivilegedTriggerBase> T instantiate(Class<T> triggerClass)
			throws TriggerCompilationException {
		try {
			return triggerClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
				| RuntimeException e) {
			throw new TriggerCompilationException("Could not instantiate privileged trigger " + triggerClass.getName()
					+ ": " + e.getMessage(), e);
		}
	}

	/** Returns the id of the trigger. */
	public TriggerId<? extends PrivilegedTriggerBase> getTriggerId() {
		return triggerId;
	}

	/** Returns the class of the trigger. */
	public Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return triggerId.getStepClass();
	}

	/** Returns the phase the trigger runs in (see {@link PrivilegedTriggerBase#getExecutionPhase()}). */
	public EExecutionPhase getExecutionPhase() {
		return prototype.getExecutionPhase();
	}

	/** Returns the resource cost of the trigger (see {@link PrivilegedTriggerBase#getResourceCost()}). */
	public ETriggerResourceCost getResourceCost() {
		return prototype.getResourceCost();
	}

	/** Returns whether running jobs of the trigger may be canceled. */
	public boolean isCancelable() {
		return prototype.isCancelable();
	}

	/** Returns the maximal number of concurrently running jobs of this trigger, if limited. */
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return prototype.getConcurrentSchedulingLimit();
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return prototype.getConcurrency();
	}

	@Override
	public int getExecutionOrderIndex() {
		return prototype.getExecutionOrderIndex();
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return prototype.getExpectedCost();
	}

	/** Privileged triggers have no downstream triggers, so the overall cost is their own cost. */
	@Override
	public int getExpectedOverallCost() {
		return getExpectedCost().getCost();
	}

	/** Privileged triggers do not consume input deltas, so there is nothing to exhaust. */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** Privileged triggers do not consume input deltas, so there is nothing to merge. */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	@Override
	public boolean isPeriodic() {
		return prototype.isPeriodic();
	}

	@Override
	public Set<String> getReadStores() {
		return prototype.getReadStores();
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return prototype.getReadOnlyPreviousStores();
	}

	@Override
	public Set<String> getWriteStores() {
		return prototype.getWriteStores();
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return prototype.getTransitiveWriteStores();
	}

	/** Privileged triggers run isolated, so they do not block writes downstream: empty. */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Set.of();
	}

	/** Privileged triggers run isolated, so they do not block writes across commits: empty. */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Set.of();
	}

	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		this.rescheduleDelaySeconds = seconds;
	}

	/**
	 * Privileged triggers cause no follow-up scheduler action, unless they are of the older generation, which
	 * declares it (e.g. the deletion of the project).
	 */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		if (prototype instanceof ITrigger legacyTrigger) {
			return legacyTrigger.getPostTriggerSchedulerAction();
		}
		return EPostTriggerSchedulerAction.NONE;
	}

	@Override
	public Class<? extends PrivilegedTriggerBase> getAnalysisStepClass() {
		return getTriggerClass();
	}

	@Override
	public boolean preserveInCaseOfRollback() {
		return prototype.preserveInCaseOfRollback();
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return prototype.canCauseSchedulingConflicts();
	}

	@Override
	public String toString() {
		return "PrivilegedTrigger[" + triggerId + "]";
	}
}
