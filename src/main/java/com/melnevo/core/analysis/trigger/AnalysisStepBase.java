package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import org.solmerio.engine.index.util.TempFileFactory;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Abstract base class for {@link IAnalysisStep}s. Shared base for all analysis steps except for privileged triggers
 * (see {@link PrivilegedTriggerBase}).
 */
public abstract sealed class AnalysisStepBase extends MultiThreadedTriggerBase implements IAnalysisStep
		permits ChangeSynchronizerAnalysisStep, ChangeRetrieverAnalysisStep, ChangePersisterAnalysisStep,
		ChangeProcessorAnalysisStep, PostRevisionAnalysisStep, PeriodicAnalysisStepBase {

	/**
	 * Returns the public project id from the step context, unlike privileged triggers, which
	 * resolve an internal id from their job descriptor.
	 */
	protected PublicProjectId getProjectId() {
		return context.getProjectId();
	}

	/** Returns a {@link TempFileFactory} to be used by the analysis step. */
	protected TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	/** Returns a {@link ILockProvider} for sharing locks between different analysis steps. */
	protected ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/** The id of the trigger or analysis step. */
	protected TriggerId<? extends AnalysisStepBase> getTriggerId() {
		// Narrows the context's trigger id to this hierarchy, so callers get an id typed to
		// analysis steps rather than to any trigger.
		return context.getTriggerId().as(AnalysisStepBase.class);
	}

	/**
	 * Returns the {@link IProfilingMonitor} for measuring the runtime of sub-methods.
	 */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}

	/**
	 * Only a parented scheduling commit is accepted; any other kind of scheduling commit fails
	 * right away instead of letting a step run without parent information.
	 */
	final ParentedCommitDescriptor requireParentedSchedulingCommit() {
		ISchedulingCommit schedulingCommit = context.getSchedulingCommit();
		// The record pattern matches the type and unpacks the parented commit descriptor in one
		// step.
		if (schedulingCommit instanceof ISchedulingCommit.ParentedCommit(var parentedCommit)) {
			return parentedCommit;
		}
		// The message carries both the concrete step class and the actual scheduling commit, so
		// the wrong scheduling can be traced to a step type.
		throw new IllegalStateException(
				"Analysis step (%s) was scheduled with scheduling commit %s instead of a parented commit. This hints at a systemic bug and should be reported to support@vendor.example."
						.formatted(getClass(), schedulingCommit));
	}
}
