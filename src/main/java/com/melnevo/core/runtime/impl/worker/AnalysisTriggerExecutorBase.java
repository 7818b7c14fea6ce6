package com.melnevo.core.runtime.impl.worker;

import org.solmerio.engine.index.run.worker.RecordingStore;

import org.solmerio.engine.index.run.worker.NonLockingLockSupport;

import org.solmerio.engine.index.run.worker.ICrossProjectLockSupport;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import com.melnevo.core.analysis.IIndexDelta;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import com.melnevo.core.index.CriticalSystemStateIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.log.RollbackLogMessage;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepProjectIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepIndexAccessBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepPostInjectionMethod;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.CommitDescriptorMerger;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains common logic for executing a single {@link AnalysisTrigger}. This version is also able to be used in
 * tests.
 */
@SuppressWarnings("deprecation")
public abstract class AnalysisTriggerExecutorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Injection iterates modes in this order, so previous-revision and all-parents indexes are
	 * opened before read-write and read-only ones; openIndexPlain and openPreviousIndex cache per
	 * store name in separate maps, so the order decides which mode first opens a store.
	 */
	private static final List<EIndexAccessMode> ORDERED_ACCESS_MODES = List.of(
			EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY,
			EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY,
			EIndexAccessMode.READ_WRITE,
			EIndexAccessMode.READ_ONLY
	);

	static {
		// Ensures at class-load time that ORDERED_ACCESS_MODES covers every EIndexAccessMode, so
		// the injection loops, which iterate only this list, can never silently skip a newly added
		// mode.
		List<EIndexAccessMode> accessModes = new ArrayList<>(Arrays.asList(EIndexAccessMode.values()));
		accessModes.removeAll(ORDERED_ACCESS_MODES);
		CCSMAssert.isTrue(accessModes.isEmpty(), () -> "Unexpected index access mode(s): %s".formatted(accessModes));
	}

	/** The simple class name of the {@code RepositoryNeedsRescheduleException}. */
	public static final String REPOSITORY_NEEDS_RESCHEDULE_EXCEPTION_NAME = "RepositoryNeedsRescheduleException";

	/** The name of the trigger to execute. */
	private final String triggerName;

	/** The id of the project to which the executed trigger belongs */
	private final InternalProjectId projectId;

	/** The trigger description needed for creating the context for executing individual analysis steps. */
	private final TriggerDescription triggerDescription;

	/** The {@link IParallelTaskExecutor}, which allows executing tasks in a new thread and then wait for their result */
	private final IParallelTaskExecutor parallelTaskExecutor;

	private final ILockProvider lockProvider;

	/** The trigger. */
	private AnalysisTrigger trigger;

	/** The commit for which to execute the trigger. */
	private CommitDescriptor commit = null;

	/** The buffered logging events that were sent to the {@link MelnevoLogAppender}. */
	private UnmodifiableList<LogEvent> loggingEvents = CollectionUtils.emptyList();

	/**
	 * The recording stores for written stores whose deltas are required.
	 *
	 * @see #openIndexes
	 */
	protected final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** Indexes that were already opened for this trigger run. */
	private final Map<String, IStorageIndex> openIndexes = new HashMap<>();

	/** The previous indexes that were already opened for this trigger run. */
	private final Map<String, List<IStorageIndex>> openedPreviousIndexes = new HashMap<>();

	/** A list of deltas that this trigger has on its inputs indices. */
	private final List<IIndexDelta> inputDeltas = new ArrayList<>();

	/** Optional profiling monitor. */
	@Nullable
	private IProfilingMonitor profilingMonitor;

	/** The commit resolver used to access storage history. */
	private final CommitResolver commitResolver = new CommitResolver();

	/** The stores for which the analysis block requested access to the previous committed change/delta. */
	private final Set<String> requiredDeltas = new HashSet<>();

	/**
	 * Whether we run in test mode. In test mode, the commit is stored in the commit descriptor index if missing and the
	 * write stores are used as delta hints if no deltas were requested.
	 */
	private boolean testMode = false;

	/** The execution result of this trigger */
	private TriggerExecutionResultWrapper result;

	/** The context of the executed analysis step, which collects the actions it requests; null before the step is created. */
	private @Nullable AnalysisStepContext stepContext;

	protected AnalysisTriggerExecutorBase(String triggerName, InternalProjectId projectId,
										  TriggerDescription triggerDescription, IParallelTaskExecutor parallelTaskExecutor,
										  ILockProvider lockProvider) {
		this.triggerName = triggerName;
		this.projectId = projectId;
		this.triggerDescription = triggerDescription;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	/** Set the commit for which to execute the trigger. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit for which to execute the trigger. */
	public Optional<CommitDescriptor> getCommit() {
		return Optional.ofNullable(commit);
	}

	/**
	 * Adds the names of the stores that the block expects delta input from. Writes to these stores are recorded.
	 */
	public void addExpectedDeltas(Collection<String> storeNames) {
		this.requiredDeltas.addAll(storeNames);
	}

	/**
	 * Returns all logging messages that were logged during the execution of this trigger. This needs to be called after
	 * the trigger was executed using either {@link #execute(TriggerCache, ProjectStorageSystem, GlobalStorageSystem,
	 * ICrossProjectLockSupport, Function)} or
	 * {@link #executeInTestMode(TriggerCache, ProjectStorageSystem, GlobalStorageSystem)}.
	 */
	public UnmodifiableList<LogEvent> getLoggingEvents() {
		return loggingEvents;
	}

	/**
	 * Returns all logging messages that were logged during the execution of this trigger with the given levels. This
	 * needs to be called after the trigger was executed using either {@link #execute(TriggerCache,
	 * ProjectStorageSystem, GlobalStorageSystem, ICrossProjectLockSupport, Function)} or {@link
	 * #executeInTestMode(TriggerCache, ProjectStorageSystem, GlobalStorageSystem)}.
	 */
	public List<LogEvent> getLoggingEventsForLevels(Set<ELogLevel> levels) {
		Set<Level> log4jLevels = levels.stream().map(ELogLevel::getLog4JLevel).collect(Collectors.toSet());

		return CollectionUtils.filter(loggingEvents, log -> log4jLevels.contains(log.getLevel()));
	}

	public TriggerExecutionResultWrapper getExecutionResult() {
		// Set only after execute finishes running the step; also unset if injection or step
		// creation throws.
		if (result == null) {
			throw new IllegalStateException("No result computed yet");
		}
		return result;
	}

	/** Execute this block in test mode. */
	@TestOnly
	public void executeInTestMode(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem,
								  GlobalStorageSystem globalStorageSystem) throws StorageException, TriggerCompilationException {
		testMode = true;

		checkAndUpdateCommitDescriptorIndex(projectStorageSystem);
		execute(triggerCache, projectStorageSystem, globalStorageSystem, new NonLockingLockSupport(),
				$ -> SilentAutoClosable.empty());
	}

	/**
	 * If the commit that this analysis trigger runs on is not already in the commit descriptor index of the storage
	 * system, we store it there.
	 */
	@TestOnly
	private void checkAndUpdateCommitDescriptorIndex(ProjectStorageSystem projectStorageSystem) throws StorageException {
		if (commit == null) {
			// There is no commit to check
			return;
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
		if (storedCommit != null) {
			// The commit is already contained in the commit descriptor index, no need for us to modify it
			return;
		}

		// Copied into a mutable list because the latest commit on the same branch may be appended
		// below.
		List<CommitDescriptor> parentCommits = new ArrayList<>(getParentsFromCommitTree(projectStorageSystem));

		List<ParentedCommitDescriptor> commitsOnSameBranch = commitDescriptorIndex.getCommitsForBranch(commit.getBranchName());
		// Collections.max uses the descriptors' natural order, so the appended parent is the
		// greatest stored commit on that branch; it can duplicate a parent already found in the
		// commit tree.
		if (!commitsOnSameBranch.isEmpty()) {
			// We might also have not stored a preceding commit on the same branch into the CommitDescriptorIndex.
			// In this case we still need to add the latest commit on the same branch as parent for correctly resolving
			// the branching layer.
			parentCommits.add(Collections.max(commitsOnSameBranch));
		}

		ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit, parentCommits);

		CommitDescriptorMerger commitDescriptorMerger = new CommitDescriptorMerger(commitDescriptorIndex,
				projectStorageSystem.openProjectIndex(CommitChildrenIndex.class, null), null);
		// The commit is stored before the children index is updated, so parents' child links refer
		// to a commit that already exists.
		commitDescriptorMerger.storeCommit(parentedCommitDescriptor, false);

		CommitChildrenIndex commitChildrenIndex = projectStorageSystem.openProjectIndex(CommitChildrenIndex.class, null);
		commitChildrenIndex.insertAsChildForParents(parentedCommitDescriptor);
	}

	/**
	 * Give all parent commits from the project's commit-tree-index that are within the analysis bounds (i.e. are
	 * contained within the {@link CommitDescriptorIndex}) of the commit.
	 */
	@TestOnly
	private @NonNull List<CommitDescriptor> getParentsFromCommitTree(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// the commit tree of the trigger's connector (connectors name it after their identifier)
		String commitTreeName = triggerDescription.getConnectorId().map(CommitTreeIndex::getIndexNameForRepository)
				.orElse("commit-tree");
		if (!projectStorageSystem.hasIndex(commitTreeName)) {
			return Collections.emptyList();
		}

		CommitTree commitTree = projectStorageSystem.openProjectIndex(CommitTreeIndex.class, commitTreeName, null).loadTree();
		// Without a matching node the commit gets no tree parents and may receive only the
		// same-branch parent added by the caller.
		CommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());
		if (commitTreeNode == null) {
			return Collections.emptyList();
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		return new ArrayList<>(
				IStreamWithException.wrap(commitTreeNode.getParentRevisions().stream())
						.withException(StorageException.class)
						.map(commitTree::getNodeByRevision)
						.filter(Objects::nonNull)
						.map(node -> new CommitDescriptor(node.getBranchName(),
								node.getAdjustedTimestamp().getAsLong()))
						.filter(commitDescriptor -> commitIsInAnalysisBounds(commitDescriptor, commitDescriptorIndex))
						.collect(Collectors.toList())
		);
	}

	@TestOnly
	private static boolean commitIsInAnalysisBounds(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		return commitDescriptorIndex.getCommit(commit) != null;
	}

	/** Executes this block. */
	public void execute(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem,
						GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport lockSupport,
						Function<IAnalysisStep, SilentAutoClosable> stepExecutionWrapper)
			throws StorageException, TriggerCompilationException {
		trigger = (AnalysisTrigger) triggerCache.getTrigger(TriggerId.fromFullName(triggerName), projectId);
		// Must run before indexes are opened, because getDecoratorToApply reads requiredDeltas to
		// decide which written stores get a RecordingStore.
		if (requiredDeltas.isEmpty() && testMode) {
			// In test mode without explicitly requested deltas, use the write stores as delta hints.
			requiredDeltas.addAll(trigger.getWriteStores());
		}

		// The step is initialized with the current commit before injection, and injection then
		// resolves history against that commit, so setCommit must be called before execute.
		AnalysisStepBase instance = createAnalysisStepInstanceForCurrentTrigger(globalStorageSystem);
		injectAnalysisStepParameters(projectStorageSystem, globalStorageSystem, lockSupport, instance);
		invokePostInjectionMethods(instance);

		// Starts buffering log events before the step runs; the finally block collects them even
		// if execution throws, so getLoggingEvents is filled on every path.
		MelnevoLogAppender.init();

		try (SilentAutoClosable ignored = stepExecutionWrapper.apply(instance)) {
			lockSupport.lock();

			CriticalSystemStateIndex criticalSystemStateIndex = globalStorageSystem.openGlobalIndex(
					CriticalSystemStateIndex.class
			);
			// The step may replace the commit through this consumer, for example with a
			// RollbackRequestedCommitDescriptor, so getCommit after execute can differ from the
			// commit that was set.
			result = executeAndHandleExceptions(instance, criticalSystemStateIndex, this::setCommit);
		} finally {
			// Runs even when the wrapper or lock call throws, so unlock must tolerate being called
			// without a matching lock.
			lockSupport.unlock();
			loggingEvents = MelnevoLogAppender.getLogEvents();
		}
	}

	private @NonNull AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(GlobalStorageSystem globalStorageSystem) throws TriggerCompilationException, StorageException {
		Class<? extends AnalysisStepBase> stepClass = trigger.getAnalysisStepClass();
		PublicProjectId publicId = lookupPublicId(projectId, globalStorageSystem);
		return createAnalysisStepInstanceForCurrentTrigger(stepClass.asSubclass(AnalysisStepBase.class), publicId);
	}

	private static @Nullable PublicProjectId lookupPublicId(InternalProjectId projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		// A null project id gives a null public id to the step context.
		if (projectId == null) {
			return null;
		}

		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		return projectIndex.resolveProject(projectId).getPrimaryPublicId();
	}

	/** Creates an instance of the analysis step class for the given current trigger. */
	private AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(
			Class<? extends AnalysisStepBase> blockClass, PublicProjectId publicProjectId) throws TriggerCompilationException {
		try {
			// Step classes must have a public no-argument constructor; reflection and init
			// failures are all reported as TriggerCompilationException.
			AnalysisStepBase instance = blockClass.getConstructor().newInstance();
			initAnalysisStepInstance(instance, publicProjectId);
			return instance;

		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				 | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
			throw new TriggerCompilationException(
					"Could not create instance of block " + blockClass + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Calls {@code AnalysisStepBase#init(AnalysisStepContext)} for the given analysis step
	 */
	protected void initAnalysisStepInstance(AnalysisStepBase analysisStep, PublicProjectId publicProjectId) throws TriggerCompilationException, IOException {
		// Passes setCommit so the step can replace the commit during execution.
		stepContext = new AnalysisStepContext(triggerName, commit, publicProjectId, profilingMonitor, this::setCommit, getTempDir(), parallelTaskExecutor, lockProvider);
		analysisStep.init(stepContext);
	}

	/** Returns the actions the executed analysis step requested from the scheduler. */
	public List<IPostTriggerAction> getPostTriggerActions() {
		if (stepContext == null) {
			return List.of();
		}
		return stepContext.getPostTriggerActions();
	}

	/** Returns the stored trigger. */
	public AnalysisTrigger getTrigger() {
		if (trigger == null) {
			throw new IllegalStateException("No trigger stored. Has execute() been called?");
		}
		return trigger;
	}

	/** Injects all parameters into the block instance. */
	private void injectAnalysisStepParameters(ProjectStorageSystem projectStorageSystem,
											  GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport,
											  AnalysisStepBase instance)
			throws StorageException, TriggerCompilationException, AssertionError {
		// Project indexes are injected before global indexes, branching layers, deltas and
		// parameters.
		injectAnalysisStepIndices(projectStorageSystem, crossProjectLockSupport, instance);

		for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
			List<AnalysisStepGlobalIndexAccess> globalIndexAccesses = trigger.getAnalysisStepInitializer()
					.getGlobalIndexAccesses()
					.getOrDefault(accessMode, Collections.emptyList());
			for (AnalysisStepGlobalIndexAccess globalIndexAccess : globalIndexAccesses) {
				globalIndexAccess.setValue(instance,
						openGlobalIndex(globalIndexAccess, globalStorageSystem, crossProjectLockSupport));
			}
		}

		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : trigger.getAnalysisStepInitializer()
				.getBranchingLayerAccesses()) {
			branchingLayerAccess.setValue(instance,
					openBranchingLayer(branchingLayerAccess, projectStorageSystem, crossProjectLockSupport));
		}

		for (AnalysisStepDeltaSource source : trigger.getAnalysisStepInitializer().getDeltaSources()) {
			// Each delta source is fetched from the subclass and also kept in inputDeltas for
			// getInputDeltas.
			IIndexDelta delta = getDeltaForIndex(trigger.renameStoreName(source.getIndexName()),
					source.getIndexClass());
			inputDeltas.add(delta);
			source.setDelta(instance, delta);
		}

		injectTriggerParameters(instance);
	}

	private void injectAnalysisStepIndices(ProjectStorageSystem projectStorageSystem,
										   ICrossProjectLockSupport crossProjectLockSupport, AnalysisStepBase instance) throws StorageException, TriggerCompilationException {
		Map<EIndexAccessMode, List<AnalysisStepProjectIndexAccess<?>>> indexAccesses = trigger.getAnalysisStepInitializer()
				.getIndexAccesses();

		for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
			List<AnalysisStepProjectIndexAccess<?>> indexAccessList = indexAccesses.getOrDefault(accessMode,
					Collections.emptyList());

			for (AnalysisStepProjectIndexAccess<?> indexAccess : indexAccessList) {
				indexAccess.setValue(instance,
						openProjectIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
			}
		}
	}

	/** Injects trigger parameters. */
	private void injectTriggerParameters(AnalysisStepBase instance) throws TriggerCompilationException {
		Map<String, Object> parameterValueCache = new HashMap<>();
		for (AnalysisStepParameter parameter : trigger.getAnalysisStepInitializer().getAnalysisStepParameters()) {
			String parameterName = parameter.getName();
			Optional<TriggerDescription.Parameter<String>> value = triggerDescription.getTriggerParameters()
					.getParameter(parameterName);
			// A missing optional parameter leaves the field at whatever the step instance
			// initialized it to; a missing required one aborts before the step runs.
			if (value.isEmpty()) {
				if (parameter.isOptional()) {
					continue;
				}
				throw new TriggerCompilationException("Expected parameter for " + parameter);
			}
			// Several step fields may share one parameter name; the value is parsed once and the
			// same object is injected into each of them.
			if (!parameterValueCache.containsKey(parameterName)) {
				parameterValueCache.put(parameterName, parameter.parseValue(value.get()));
			}
			parameter.setValue(instance, parameterValueCache.get(parameterName));
		}

		checkForUnusedTriggerParameters();
	}

	private void checkForUnusedTriggerParameters() {
		// Only reports parameters the step does not declare; it logs an error and never fails the
		// run.
		Set<String> unusedParameters = CollectionUtils.differenceSet(
				triggerDescription.getTriggerParameters().getParameterKeys(),
				CollectionUtils.map(
						trigger.getAnalysisStepInitializer().getAnalysisStepParameters(),
						AnalysisStepParameter::getName
				)
		);
		if (!unusedParameters.isEmpty()) {
			LOGGER.error("Parameters supplied but not used by " + triggerName + ": " + unusedParameters);
		}
	}

	/** Invoke the post-injection methods that were configured for this instance. */
	private void invokePostInjectionMethods(AnalysisStepBase instance) {
		for (AnalysisStepPostInjectionMethod method : trigger.getAnalysisStepInitializer().getPostInjectionMethods()) {
			method.invoke(instance);
		}
	}

	/**
	 * Catches and logs all errors that occur during {@link IAnalysisStep#execute()}. A
	 * {@link RescheduleRequestedException} results in a reschedule-request result, an out-of-memory error is also
	 * recorded in the critical system state.
	 */
	public static TriggerExecutionResultWrapper executeAndHandleExceptions(IAnalysisStep step,
																	CriticalSystemStateIndex criticalSystemStateIndex, Consumer<CommitDescriptor> outputCommitOverwrite) {
		try {
			step.execute();
			return new TriggerExecutionResultWrapper(ETriggerExecutionResult.RUN_SUCCESSFULLY);
		} catch (OutOfMemoryError e) {
			// The out-of-memory status is written before the fatal handling; a failure to write it
			// is logged and does not change the returned result.
			try {
				criticalSystemStateIndex.setStatus(CriticalSystemStateIndex.CriticalSystemStatus.createOutOfMemoryStatus());
			} catch (StorageException storageException) {
				LOGGER.error("Error writing critical system status: " + storageException.getMessage(), storageException);
			}
			return new TriggerExecutionResultWrapper(
					handleFatalExecutionError(step, e, outputCommitOverwrite));
		} catch (RescheduleRequestedException e) {
			LOGGER.atInfo().withThrowable(e).log(e.getMessage());
			return TriggerExecutionResultWrapper.forException(ETriggerExecutionResult.RESCHEDULE_REQUESTED, e);
		} catch (ExecutionCanceledException e) {
			// A canceled execution is reported as "RUN_SUCCESSFULLY" rather than as a failure.
			return TriggerExecutionResultWrapper.forException(ETriggerExecutionResult.RUN_SUCCESSFULLY, e);
		} catch (Throwable t) {
			return TriggerExecutionResultWrapper.forException(handleFatalExecutionError(step, t, outputCommitOverwrite),
					t);
		} finally {
			// Checked on every exit path, including success, so a step that noted cancellation but
			// returned normally is still logged.
			if (step.isCanceled()) {
				LOGGER.warn("Execution was canceled");
			}
		}
	}

	private static @NonNull ETriggerExecutionResult handleFatalExecutionError(IAnalysisStep step, Throwable t,
																			  Consumer<CommitDescriptor> outputCommitOverwrite) {
		// Rollback wins over shouldRescheduleOnError: it rewrites the output commit to a rollback
		// descriptor so the scheduler receives the rollback hints and id.
		if (t instanceof RepositoryNeedsRollbackException rollbackException) {
			LOGGER.error(new RollbackLogMessage("Execution failed, requested reschedule: " + t.getMessage(),
					rollbackException.getRollbackId()), t);
			outputCommitOverwrite.accept(new RollbackRequestedCommitDescriptor(rollbackException.getRollbackToAsSchedulingHints(),
					rollbackException.getMessage(), rollbackException.getRollbackId()));

			return ETriggerExecutionResult.ROLLBACK_REQUESTED;
		}

		// Steps of the older generation decide by the error.
		if (step.shouldRescheduleOnError() || step instanceof org.solmerio.engine.index.core.step.IAnalysisStep legacyStep
				&& legacyStep.shouldRescheduleOnError(t)) {
			LOGGER.error("Execution failed, requested reschedule: " + t.getMessage(), t);
			return ETriggerExecutionResult.RESCHEDULE_REQUESTED;
		}

		// Matched by simple class name instead of instanceof
		if (t.getClass().getSimpleName().equals(REPOSITORY_NEEDS_RESCHEDULE_EXCEPTION_NAME)) {
			LOGGER.warn(
					"Trigger requested a reschedule, but is not reschedulable. For periodic triggers, this just means " +
							"they will run again in their regular intervals instead of being immediately rescheduled: " +
							t.getMessage(), t);
			return ETriggerExecutionResult.RUN_SUCCESSFULLY;
		}

		LOGGER.fatal("Execution failed badly: " + t.getMessage(), t);
		return ETriggerExecutionResult.FAILED_BADLY;
	}

	/** Opens a branching layer on the storage from the given schema-aware storage system. */
	private IBranchingLayer openBranchingLayer(AnalysisStepBranchingLayerAccess branchingLayerAccess,
											   SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		// Store names from the step are always mapped through renameStoreName before schema lookup
		// and caching, so cache keys are the renamed names.
		String storeName = trigger.renameStoreName(branchingLayerAccess.getIndexName());
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		SchemaEntry schemaEntry = schema.getEntry(storeName);

		if (schemaEntry == null) {
			throw new TriggerCompilationException("Could not find entry for store " + storeName + " in the schema!");
		} else if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException(
					"Can not access branching layer for store " + storeName + " as it is marked virtual!");
		}

		IStore rawStore = schemaAwareStorageSystem.openStore(storeName);
		// Store options are applied before locks are collected, so locking sees the same decorated
		// store the branching layer wraps.
		rawStore = IndexSchema.applyStoreOptions(schemaEntry, rawStore, false, null, schemaAwareStorageSystem, null);
		crossProjectLockSupport.collectNeededLocks(schemaEntry, rawStore);
		return IBranchingLayer.create(rawStore, schemaEntry);
	}

	/** Opens the index as requested by the block. */
	private Object openGlobalIndex(AnalysisStepIndexAccessBase indexAccess, GlobalStorageSystem globalStorageSystem,
								   ICrossProjectLockSupport crossProjectLockSupport) throws StorageException {
		try {
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, globalStorageSystem, crossProjectLockSupport);
				// Global storage has no commit history, so previous-revision modes are rejected;
				// the AssertionError is rewrapped below with the index name and mode.
				default -> CCSMAssert.fail("Access mode not supported for global storage system.");
			};
		} catch (AssertionError e) {
			throw errorWithIndexAccessInfo(e, indexAccess);
		}
	}

	/** Opens the index as requested by the block. */
	private Object openProjectIndex(AnalysisStepIndexAccessBase indexAccess,
									ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		try {
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, projectStorageSystem, crossProjectLockSupport);
				case PREVIOUS_REVISION_READ_ONLY -> {
					List<IStorageIndex> indices = openPreviousIndex(indexAccess, projectStorageSystem,
							crossProjectLockSupport);
					// When there is no commit, openPreviousIndex returns an empty list and the
					// step receives null; with a commit the list always holds exactly one index
					// for non-all-parents stores, so getFirst never fails on an empty list here.
					yield indices.isEmpty() && commit == null ? null : indices.getFirst();
				}
				case ALL_PARENT_REVISIONS_READ_ONLY -> new ArrayList<>(
						openPreviousIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
			};
		} catch (AssertionError e) {
			throw errorWithIndexAccessInfo(e, indexAccess);
		}
	}

	private static @NonNull AssertionError errorWithIndexAccessInfo(AssertionError assertionError, AnalysisStepIndexAccessBase indexAccess) {
		return new AssertionError("Could not open index " + indexAccess.getIndexName() + " in mode " + indexAccess.getAccessMode(), assertionError);
	}

	/**
	 * Opens an index from the given storage. The index will be opened for the current commit in the normal case or on a
	 * virtual store when the index is virtual.
	 */
	private IStorageIndex openIndexPlain(AnalysisStepIndexAccessBase indexAccess,
										 SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport) throws StorageException {
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		String storeName = trigger.renameStoreName(indexAccess.getIndexName());

		// The first access mode to open a store wins: a later access in another mode, for example
		// READ_ONLY after READ_WRITE, gets the cached instance with the first mode's decorator.
		if (openIndexes.containsKey(storeName)) {
			// store is opened multiple times, return the once created instance
			return openIndexes.get(storeName);
		}

		// Only READ_ONLY counts as read-only here; READ_WRITE gets either a recording decorator or
		// none, depending on whether the store is in requiredDeltas.
		boolean readOnly = indexAccess.getAccessMode() == EIndexAccessMode.READ_ONLY;

		SchemaEntry schemaEntry = schema.getEntry(storeName);
		boolean virtual = schemaEntry.usesOption(EStorageOption.VIRTUAL);

		IStoreDecorator decorator = getDecoratorToApply(storeName, readOnly, virtual);

		IStorageIndex index;

		if (schemaEntry.isHistorized()) {
			// Historized stores need a commit to pick a timestamp; without one this assertion
			// fails and openProjectIndex rewraps the error.
			CCSMAssert.isFalse(commit == null,
					"Expected valid commit for accessing historized store " + storeName + " but was null");
			Optional<HistoryAccessOption> historyAccess = determineHistoryAccess(storeName, schemaEntry, readOnly,
					schemaAwareStorageSystem);
			if (historyAccess.isPresent()) {
				index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName,
						historyAccess.get(), (virtualStoreName) -> openVirtualStore(virtualStoreName, readOnly),
						decorator);
			} else {
				// The commit could not be resolved on the branching layer, so an index on an in-memory store is
				// provided instead.
				index = createIndexForCommit(null, storeName, schemaEntry.createIndexClass(), schemaAwareStorageSystem,
						decorator);
			}
		} else {
			index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName, null,
					(virtualStoreName) -> openVirtualStore(virtualStoreName, readOnly), decorator);
		}
		crossProjectLockSupport.collectNeededLocks(schemaEntry, index);
		openIndexes.put(storeName, index);

		return index;
	}

	/**
	 * Opens the previous version(s) of an index. Returns an empty list if {@link #commit} is {@code null}.
	 */
	private List<IStorageIndex> openPreviousIndex(AnalysisStepIndexAccessBase indexAccess,
												  ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		IndexSchema schema = projectStorageSystem.getSchema();
		String storeName = trigger.renameStoreName(indexAccess.getIndexName());

		// Cached separately from openIndexes, so the same store can be injected both as a current
		// and as a previous-revision index.
		if (openedPreviousIndexes.containsKey(storeName)) {
			// store is opened multiple times, return the once created instance
			return openedPreviousIndexes.get(storeName);
		}

		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException(
					"Can not open previous version of store " + storeName + " as this is marked as virtual!");
		}
		// Previous revisions only exist for historized stores; a virtual store is rejected first
		// as a compilation error rather than as an assertion.
		CCSMAssert.isTrue(schemaEntry.isHistorized(), "Expected historized store!");

		IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(storeName,
				schemaEntry.createIndexClass());

		List<IStorageIndex> result = openPreviousIndexesForAnalysisStep(projectStorageSystem, storeName,
				branchingLayer, schemaEntry.createIndexClass());
		crossProjectLockSupport.collectNeededLocks(schemaEntry, projectStorageSystem.openStore(storeName));

		openedPreviousIndexes.put(storeName, result);
		return result;
	}

	/**
	 * Returns an appropriate (list of) index/-es for the analysis step. By default, exactly one index on the resolved
	 * first parent of the {@code commit} is returned. For stores read in
	 * {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY} mode, one index per parent commit is returned.
	 */
	private List<IStorageIndex> openPreviousIndexesForAnalysisStep(ProjectStorageSystem projectStorageSystem,
																   String storeName, IBranchingLayer branchingLayer, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		if (this.commit == null) {
			return Collections.emptyList(); // no previous version of the store since there is no commit
		}

		// For non-all-parents stores only the first parent is used, which for a merge commit means
		// the other parents are ignored.
		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
			// For normal reads it is enough to provide exactly one parent index.
			return List.of(createIndexForCommit(
					commitResolver.resolveCommit(getParentCommit(projectStorageSystem), branchingLayer, projectStorageSystem).orElse(null),
					storeName, indexClass, projectStorageSystem, null));
		}

		// Open one index per parent commit.
		List<CommitDescriptor> allParents = getParentCommits(projectStorageSystem);
		// One index per parent, in parent order; an unresolvable parent yields an empty in-memory
		// index, so the list length always equals the parent count.
		return CollectionUtils.mapWithException(allParents,
				parent -> createIndexForCommit(
						commitResolver.resolveCommit(parent, branchingLayer, projectStorageSystem).orElse(null),
						storeName, indexClass, projectStorageSystem, null
				));
	}

	/**
	 * Determines which HistoryAccessOption should be used when opening a branching layer for the given store. The
	 * branching layer might be unbranched or branched. It determines, which branch is the effective branch for the
	 * commit this trigger is executed for and then sets up the accessor based on a combination of that branch and
	 * the timestamp.
	 *
	 * @param readOnly If the store should be accessed in read-only mode. Read-only access reads at the commit's
	 *                 timestamp, whereas "readOnly = false" reads the head and writes at the commit's timestamp.
	 * @return The HistoryAccessOption to use on the branching layer or empty if the currently selected branch is empty
	 */
	private Optional<HistoryAccessOption> determineHistoryAccess(String storeName, SchemaEntry schemaEntry, boolean readOnly,
																 SchemaAwareStorageSystem schemaAwareStorageSystem) throws AssertionError, StorageException {
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			// All branched stores are part of a ProjectStorageSystem
			CCSMAssert.isInstanceOf(schemaAwareStorageSystem, ProjectStorageSystem.class);
			IBranchingLayer branchingLayer = schemaAwareStorageSystem.openBranchingLayer(storeName,
					schemaEntry.createIndexClass());
			return determineBranchedHistoryAccess(readOnly, (ProjectStorageSystem) schemaAwareStorageSystem,
					branchingLayer);
		}

		return Optional.of(determineNonBranchedHistoryAccess(readOnly));
	}

	private HistoryAccessOption determineNonBranchedHistoryAccess(boolean readOnly) {
		if (readOnly) {
			// Read-only access reads at the commit's timestamp; read-write reads the head and
			// writes at that timestamp, so writes land at the commit even if later data exists.
			return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
		} else {
			return HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp());
		}
	}

	private Optional<HistoryAccessOption> determineBranchedHistoryAccess(boolean readOnly,
																		 ProjectStorageSystem projectStorageSystem, IBranchingLayer branchingLayer) throws AssertionError, StorageException {
		if (readOnly) {
			// open historic index for analysis step with previous data
			return determineBranchedReadOnlyHistoryAccess(projectStorageSystem, branchingLayer);
		} else {
			// analysis step will write data
			return Optional.of(determineBranchedReadWriteHistoryAccess(projectStorageSystem, branchingLayer));
		}
	}

	private Optional<HistoryAccessOption> determineBranchedReadOnlyHistoryAccess(ProjectStorageSystem projectStorageSystem,
																				 IBranchingLayer branchingLayer) throws StorageException {
		// Empty when the commit cannot be resolved on this branch; openIndexPlain then falls back
		// to an in-memory index.
		Optional<CommitDescriptor> resolvedCommit = commitResolver.resolveCommit(commit, branchingLayer,
				projectStorageSystem);
		return resolvedCommit.map(
				commitDescriptor -> HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp()));
	}

	private @NonNull HistoryAccessOption determineBranchedReadWriteHistoryAccess(ProjectStorageSystem projectStorageSystem,
																				 IBranchingLayer branchingLayer) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		// Set the resolved parent commit, which may be on another branch, as explicit parent for the history
		// on the branching layer
		Optional<CommitDescriptor> parentCommit = commitResolver.resolveCommit(getParentCommit(projectStorageSystem),
				branchingLayer, projectStorageSystem);
		// Without a resolvable parent no explicit parent is set, and the branching layer falls
		// back to its own history on the commit's branch.
		parentCommit.ifPresent(commitDescriptor -> historyAccess.setExplicitParentCommit(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp()));
		return historyAccess;
	}

	private List<CommitDescriptor> getParentCommits(ProjectStorageSystem projectStorageSystem) throws StorageException {
		CCSMAssert.isFalse(commit == null, "Expected valid commit for accessing historized store " +
				CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");

		// A ParentedCommitDescriptor carries its parents; for a plain descriptor the parents come
		// from the first actual commit before or at it, and are empty if none exists.
		if (commit instanceof ParentedCommitDescriptor) {
			return ((ParentedCommitDescriptor) commit).getParentCommits();
		} else {
			// Otherwise, look up the parents of the first actual commit before or at the commit
			return commitResolver.getFirstActualCommitBeforeOrAt(commit, projectStorageSystem)
					.<List<CommitDescriptor>>map(ParentedCommitDescriptor::getParentCommits)
					.orElseGet(Collections::emptyList);
		}
	}

	private CommitDescriptor getParentCommit(ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<CommitDescriptor> parentCommits = getParentCommits(projectStorageSystem);
		// Returns null for a root commit; resolveCommit callers then get no parent and use an
		// in-memory index or no explicit parent.
		if (parentCommits.isEmpty()) {
			return null;
		} else {
			return parentCommits.getFirst();
		}
	}

	/**
	 * Creates an index of the given index class on an {@link InMemoryStore} or on the store at the given commit.
	 * <p>
	 * If the commit is null, an index on an {@link InMemoryStore} will be returned as we don't have previous data.
	 */
	private static IStorageIndex createIndexForCommit(CommitDescriptor commit, String storeName,
													  Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem,
													  @Nullable IStoreDecorator decorator)
			throws StorageException {
		if (commit == null) {
			return createIndexForNullCommit(storeName, indexClass, schemaAwareStorageSystem, decorator);
		}

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		return schemaAwareStorageSystem.openIndex(indexClass, storeName, historyAccess, decorator);
	}

	private static IStorageIndex createIndexForNullCommit(String storeName,
														  Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem,
														  @Nullable IStoreDecorator decorator) throws StorageException {
		try {
			IStore store = new InMemoryStore();
			// The decorator is applied before abbreviation support, so a RecordingStore or
			// ReadOnlyStore sits beneath the abbreviation layer in this path.
			if (decorator != null) {
				store = decorator.decorate(store);
			}
			if (schemaAwareStorageSystem.getSchema().getEntry(storeName)
					.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
				IStorageAbbreviator abbreviator = schemaAwareStorageSystem.getAbbreviator();
				store = new StoreWithAbbreviationSupport(store, abbreviator);
			}
			// Index classes used here must have a public constructor taking an IStore; any failure
			// is wrapped in a StorageException naming the store and class.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (Exception e) {
			throw new StorageException("Failed to create index for " + storeName + " (index class " + indexClass + ")",
					e);
		}
	}

	/** Returns the folder to use for temporary files. */
	protected abstract Path getTempDir();

	protected abstract IIndexDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexClass)
			throws StorageException;

	protected abstract IStore openVirtualStore(String name, boolean readOnly) throws StorageException;

	/** Returns the decorator to apply on a store for the given store name. */
	private IStoreDecorator getDecoratorToApply(String storeName, boolean readOnly, boolean virtual) {
		if (readOnly) {
			// Read-only wins even if the store is in requiredDeltas, so only written stores are
			// recorded.
			return ReadOnlyStore::new;
		} else if (requiredDeltas.contains(storeName)) {
			return store -> {
				// Each decoration adds a pair to recordingStores; because openIndexPlain caches
				// per store, this normally happens once per store name in a run.
				RecordingStore recordingStore = new RecordingStore(store);
				recordingStores.add(storeName, recordingStore);
				return recordingStore;
			};
		} else {
			return null;
		}
	}

	/** Returns the deltas that this trigger has on input indices. */
	public UnmodifiableList<IIndexDelta> getInputDeltas() {
		return CollectionUtils.asUnmodifiable(inputDeltas);
	}

	/** Returns the project id in which the executed trigger is run. */
	protected abstract InternalProjectId getProjectId();

	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}

	protected UnmodifiableMap<String, IStorageIndex> getOpenIndexes() {
		return CollectionUtils.asUnmodifiable(openIndexes);
	}
}
