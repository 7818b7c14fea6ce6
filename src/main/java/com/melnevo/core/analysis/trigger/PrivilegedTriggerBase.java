package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ConcurrentSchedulingLimit;
import com.melnevo.core.runtime.impl.analysis.trigger.EExecutionPhase;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.StorageException;
import org.atteo.classindex.IndexSubclasses;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Base class for {@link IAnalysisStep}s that need to be run privileged.
 * They always run with EExecutionPhase.PRIVILEGED priviliges by default.
 */
@IndexSubclasses
public abstract non-sealed class PrivilegedTriggerBase extends MultiThreadedTriggerBase implements IAnalysisStep {

	// Injected, then possibly replaced by decorateIndexLayer, so it must not be final.
	@Inject
	protected IndexLayer indexLayer;
	// Set only in init; until then this field and the ones below are null, so getters such as
	// getSchedulingCommit must not be called before init.
	protected JobDescriptor jobDescriptor;
	protected ILockProvider lockProvider;
	@Inject
	protected IMessageBroker messageBroker;
	protected InstanceConfiguration instanceConfiguration;

	// Zero for a newly scheduled job, otherwise the count passed by the retry overload of init.
	private int retryCount;

	/** Decorates this trigger's index layer with the given decorator. */
	public final void decorateIndexLayer(IStorageSystemProviderDecorator decorator) {
		// Replaces the field with the decorated layer. Calling this more than once stacks
		// decorators on the layer already decorated.
		indexLayer = indexLayer.decorate(decorator);
	}

	/** Initialize the {@link PrivilegedTriggerBase} with a newly scheduled {@link JobDescriptor} */
	public final void init(JobDescriptor jobDescriptor, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, AnalysisStepContext context) {
		// A new job starts with a retry count of 0.
		init(jobDescriptor, lockProvider, instanceConfiguration, context, 0);
	}

	/** Initialize the {@link PrivilegedTriggerBase} with a {@link JobDescriptor} originating from a retry */
	public final void init(JobDescriptor jobDescriptor, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, AnalysisStepContext context, int retryCount) {
		// The context is initialised before the fields are set, and postInitHook runs last, so the
		// hook sees every field assigned.
		super.init(context);
		this.jobDescriptor = jobDescriptor;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.retryCount = retryCount;
		postInitHook();
	}

	/** Returns the commit descriptor used for scheduling the {@link #execute()} step. */
	@VisibleForTesting
	public @Nullable CommitDescriptor getSchedulingCommit() {
		// May be null when the job descriptor carries no scheduling commit.
		return jobDescriptor.getSchedulingCommitDescriptor();
	}

	/** Returns the name of the default branch. */
	@VisibleForTesting
	public String getDefaultBranchName() throws StorageException {
		// Reads the non-historized meta index for the job's internal project id, so the job
		// descriptor must be set.
		return indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, jobDescriptor.getInternalProjectId())
				.getDefaultBranchName();
	}

	/** Execution order index of triggers that run as soon as possible (see {@link #getExecutionOrderIndex()}). */
	protected static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/** Execution order index of triggers that run even before {@link #HIGH_PRIORITY_EXECUTION_ORDER}. */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/**
	 * The scheduling "weight" of the trigger: jobs of triggers with lower indices are preferred. By default,
	 * privileged triggers run with {@link #HIGH_PRIORITY_EXECUTION_ORDER}.
	 */
	public int getExecutionOrderIndex() {
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	/**
	 * The maximal number of jobs of this trigger that may run at the same time (over all projects), or empty for no
	 * limit (the default).
	 */
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.empty();
	}

	/** By default, {@link PrivilegedTriggerBase}s are always isolated */
	public ETriggerConcurrency getConcurrency() {
		// Isolated by default: a privileged trigger does not run at the same time as other
		// triggers unless a subclass overrides this.
		return ETriggerConcurrency.ISOLATED;
	}

	/**
	 * {@link PrivilegedTriggerBase}s run privileged, thus in {@link EExecutionPhase#PRIVILEGED} phase by default.
	 *
	 * Note that privileged {@link IPostRevisionAnalysisTrigger}s can override this to run in the
	 * {@link EExecutionPhase#POST_ANALYSIS} phase instead.
	 */
	public EExecutionPhase getExecutionPhase() {
		return EExecutionPhase.PRIVILEGED;
	}

	/** By default, {@link PrivilegedTriggerBase}s are not periodic */
	public boolean isPeriodic() {
		return false;
	}

	/** By default, {@link PrivilegedTriggerBase}s do not specify read stores. */
	public Set<String> getReadStores() {
		// Empty store sets by default, here and in the getters below; subclasses override them to
		// declare the stores they touch.
		return Collections.emptySet();
	}

	/** By default, {@link PrivilegedTriggerBase}s do not specify read-only previous stores. */
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/**
	 * By default, {@link PrivilegedTriggerBase}s do not specify write stores.
	 */
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * By default, {@link PrivilegedTriggerBase}s do not specify transitive write stores.
	 */
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** By default, {@link PrivilegedTriggerBase}s have ETriggerCost.NORMAL */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** By default, {@link PrivilegedTriggerBase}s have ETriggerResourceCost.HEAVY */
	public ETriggerResourceCost getResourceCost() {
		// HEAVY resource cost by default, while the expected cost stays NORMAL.
		return ETriggerResourceCost.HEAVY;
	}

	/** Hook that is executed after {@link PrivilegedTriggerBase} initialization. */
	protected void postInitHook() {
		// Template method
	}

	/** By default, {@link PrivilegedTriggerBase}s can cause scheduling conflicts. */
	public boolean canCauseSchedulingConflicts() {
		// True by default, so the scheduler has to account for conflicts with this trigger.
		return true;
	}

	/** By default, {@link PrivilegedTriggerBase}s preserve project state and index changes in case of rollbacks. */
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	/** By default, {@link PrivilegedTriggerBase}s are cancelable. */
	public boolean isCancelable() {
		return true;
	}

	/**
	 * Set additional context information for logging purposes.
	 */
	protected void setLoggingContextInformation(String contextInformation) {
		getContext().setLoggingContextInformation(contextInformation);
	}

	/**
	 * Add a post trigger action to the context of this {@link PrivilegedTriggerBase}.
	 */
	protected final void addPostTriggerAction(IPostTriggerAction.IPrivilegedPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}

	/**
	 * Returns the temporary working directory of the context's temp file factory.
	 */
	protected CanonicalFile getTemporaryDirectory() {
		// Returns the directory of the temp file factory in the context, so the context must be
		// initialised first.
		return getContext().getTempFileFactory().getTemporaryDirectory();
	}

	// Number of earlier attempts for this job; 0 on the first run.
	protected int getRetryCount() {
		return retryCount;
	}
}
