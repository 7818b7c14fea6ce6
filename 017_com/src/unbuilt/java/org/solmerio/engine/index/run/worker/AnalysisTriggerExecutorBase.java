package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.AnalysisStepBranchingLayerAccess;
import org.solmerio.engine.index.core.step.AnalysisStepContext;
import org.solmerio.engine.index.core.step.AnalysisStepDeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepGlobalIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccessBase;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.TriggerCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Base class for executing triggers, either in production or testing mode. Main responsibilities:
 * - Opens stores
 * - Executes the trigger
 */
public abstract class AnalysisTriggerExecutorBase {

	/** Log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Trigger name */
	private final String triggerName;

	/** Project name. */
	private final String projectName;

	/**
	 * Step parameter values keyed by parameter name; one name can hold several values.
	 */
	protected final ListMap<String, Object> properties;

	/** The trigger. */
	private AnalysisTrigger trigger;

	/** The commit information */
	private CommitDescriptor commit = null;

	/** Logging events produced during the trigger execution. */
	private List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/** Mapping from store names to recording stores. */
	protected final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** Delta records. */
	private final List<KeyDelta> inputDeltas = new ArrayList<>();

	/** Profiling monitor */
	private IProfilingMonitor profilingMonitor;

	/** Commit resolver. */
	private final CommitResolver commitResolver = new CommitResolver();

	/** The deltas that are requested to be recorded. */
	private final Set<String> requiredDeltas = new HashSet<>();

	/** Whether this is a run in test mode. */
	private boolean testMode = false;

	/** Stores the state of the execution result */
	private ETriggerExecutionResult resultState;

	/** Constructor */
	protected AnalysisTriggerExecutorBase(String triggerName, String projectName,
			ListMap<String, Object> properties) {
		this.triggerName = triggerName;
		this.projectName = projectName;
		// defensive copy here because we might modify the list later
		this.properties = new ListMap<>(properties);
	}

	/**
	 * Set the commit that should be used during build. Only needed to override this during testing, otherwise the
	 * commit must be specified and determined beforehand.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Returns the commit that is used when opening the stores.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * @param storeNames
	 *            Adds the given stores as expected deltas
	 */
	public void addExpectedDeltas(Collection<String> storeNames) {
		requiredDeltas.addAll(storeNames);
	}

	/**
	 * @return Logs from the last execution
	 */
	public List<LoggingEventTransport> getLoggingEvents() {
		return loggingEvents;
	}

	/**
	 * @return all logging events filtered by the level
	 */
	public List<LoggingEventTransport> getLoggingEventsForLevels(Set<ELogLevel> levels) {
		List<LoggingEventTransport> result = new ArrayList<>();
		for (LoggingEventTransport log : loggingEvents) {
			if (levels.contains(log.getLevel())) {
				result.add(log);
			}
		}
		return result;
	}

	/**
	 * @return {@link ETriggerExecutionResult} to express if the execution was successful or not or a reschedule should
	 *         be performed
	 */
	public ETriggerExecutionResult getExecutionState() {
		return resultState;
	}

	/**
	 * Execute trigger in test mode
	 */
	public void executeInTestMode(TriggerCache triggerCache, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		// Test mode must be set before execute so that write stores are recorded as deltas.
		testMode = true;
		checkAndUpdateCommitDescriptorIndex(projectStorageSystem);
		// Test runs never take cross-project locks.
		execute(triggerCache, projectStorageSystem, globalStorageSystem, new NonLockingLockSupport());
	}

	/**
	 * Add the commit information to the commit index if not yet existent.
	 */
	private void checkAndUpdateCommitDescriptorIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		// A null commit skips the index update entirely.
		if (commit == null) {
			// Some trigger blocks don't have the notion of a commit -> do nothing
			return;
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
		// A commit that is already stored is left unchanged, so repeated test runs do not insert
		// it again.
		if (storedCommit != null) {
			return;
		}

		List<ParentedCommitDescriptor> commitsOnSameBranch = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		List<CommitDescriptor> parentCommits = Collections.emptyList();
		if (!commitsOnSameBranch.isEmpty()) {
			// Simply take the newest commit as parent
			parentCommits = Collections.singletonList(Collections.max(commitsOnSameBranch));
		}
		commitDescriptorIndex.insertCommit(new ParentedCommitDescriptor(commit, parentCommits));
	}

	/**
	 * Execute trigger and write results to store.
	 *
	 * @param projectStorageSystem
	 *            Storage system for the local project.
	 * @param globalStorageSystem
	 *            Storage system of the global index.
	 */
	public void execute(TriggerCache triggerCache, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ICrossProjectLockSupport lockSupport)
			throws StorageException, TriggerCompilationException {

		trigger = (AnalysisTrigger) triggerCache.getTrigger(triggerName, ETriggerType.BLOCK, projectName);

		int rescheduleDelaySeconds = trigger.getRescheduleDelaySeconds();
		if (rescheduleDelaySeconds > 0) {
			// The delay blocks the calling thread before any store is opened or lock collected.
			// For example, a delay of 30 seconds sleeps 30000 ms; zero or negative values skip the
			// sleep.
			ThreadUtils.sleep(1000 * rescheduleDelaySeconds);
		}

		// request deltas for stores that are modified anyway (only in test mode)
		if (requiredDeltas.isEmpty() && testMode) {
			requiredDeltas.addAll(trigger.getWriteStores());
		}

		Class<?> stepClass;
		try {
			stepClass = Thread.currentThread().getContextClassLoader().loadClass(trigger.getAnalysisStepName());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException("Failed to load class " + trigger.getAnalysisStepName(), e);
		}

		// This check guards the unchecked cast below. A class that is not a step fails here
		// instead of at instantiation.
		CCSMAssert.isTrue(AnalysisStepBase.class.isAssignableFrom(stepClass),
				stepClass + " must extend " + AnalysisStepBase.class);
		@SuppressWarnings("unchecked")
		Class<? extends AnalysisStepBase> analysisStepClass = (Class<? extends AnalysisStepBase>) stepClass;
		executeAnalysisStep(analysisStepClass, projectStorageSystem, globalStorageSystem, lockSupport);
	}

	/**
	 * Execute the given analysis step, including collection the logging output and handling exceptions.
	 *
	 * @param blockClass
	 *            the class of the analysis step to execute
	 */
	private void executeAnalysisStep(Class<? extends AnalysisStepBase> blockClass,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			ICrossProjectLockSupport crossProjectLockSupport) throws TriggerCompilationException, StorageException {

		AnalysisStepBase instance = createAnalysisStepInstance(blockClass);
		injectAnalysisStepParameters(projectStorageSystem, globalStorageSystem, crossProjectLockSupport, instance);

		executeAnalysisStepInstance(crossProjectLockSupport, instance);
	}

	/**
	 * Create a new instance of the analysis step.
	 */
	private AnalysisStepBase createAnalysisStepInstance(Class<? extends AnalysisStepBase> blockClass)
			throws TriggerCompilationException {
		AnalysisStepBase instance;
		try {
			// Java specific function to create new instance from class
			instance = AnalysisStepBase.class.cast(blockClass.getConstructor().newInstance());
			// The step gets this::setCommit, so it can change the commit of this executor during
			// init. Index accesses are opened after init and then use the changed commit.
			instance.init(new AnalysisStepContext(commit, projectName, profilingMonitor, this::setCommit,
					getTempDir()));
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
			// Reflection failures and an IOException from getTempDir are all reported as
			// compilation errors.
			throw new TriggerCompilationException(
					"Could not create instance of block " + blockClass + ": " + e.getMessage(), e);
		}
		return instance;
	}

	/**
	 * Returns the trigger.
	 */
	/* package */ AnalysisTrigger getTrigger() {
		return trigger;
	}

	/**
	 * Set the declared values of the {@link AnalysisStepParameter}s of the given instance. This includes: <br/>
	 * - Opens index accesses and sets the references <br/>
	 * - Opens delta sources and sets the references <br/>
	 * - sets the properties for all AnalysisStepParameters <br/>
	 */
	private void injectAnalysisStepParameters(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport,
			AnalysisStepBase instance) throws StorageException, TriggerCompilationException {
		// open indices
		for (AnalysisStepIndexAccess indexAccess : trigger.getAnalysisStepInitializer().getIndexAccesses()) {
			// Every open below also registers its locks with crossProjectLockSupport. All opens
			// must finish here, before lock() is called in executeAnalysisStepInstance.
			indexAccess.setValue(instance, openIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
		}

		// open global index
		for (AnalysisStepGlobalIndexAccess globalIndexAccess : trigger.getAnalysisStepInitializer()
				.getGlobalIndexAccesses()) {
			globalIndexAccess.setValue(instance,
					openIndex(globalIndexAccess, globalStorageSystem, crossProjectLockSupport));
		}

		// open branching layers
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : trigger.getAnalysisStepInitializer()
				.getBranchingLayerAccesses()) {
			branchingLayerAccess.setValue(instance,
					openBranchingLayer(branchingLayerAccess, projectStorageSystem, crossProjectLockSupport));
		}

		// set deltas
		for (AnalysisStepDeltaSource source : trigger.getAnalysisStepInitializer().getDeltaSources()) {
			// Delta source names go through the same renaming as store names before the delta is
			// looked up.
			KeyDelta delta = getDeltaForIndex(trigger.renameStoreName(source.getIndexName()));
			inputDeltas.add(delta);
			source.setDelta(instance, delta);
		}

		// set all parameters of the block
		for (AnalysisStepParameter parameter : trigger.getAnalysisStepInitializer().getAnalysisStepParameters()) {
			List<Object> values = properties.getCollection(parameter.getName());
			// A null or empty value list both count as missing. Optional parameters then keep
			// their Java field default, and required ones fail the whole execution.
			if (CollectionUtils.isNullOrEmpty(values)) {
				if (parameter.isOptional()) {
					// if the parameter is optional, do not initialize it (i.e. use default java value)
					continue;
				}
				throw new TriggerCompilationException("Expected parameter for " + parameter);
			}
			parameter.setValue(instance, parameter.parseValues(values));
		}
	}

	/**
	 * Executes the trigger including error handling and attaches the logging information.
	 */
	private void executeAnalysisStepInstance(ICrossProjectLockSupport crossProjectLockSupport,
			AnalysisStepBase instance) {
		try {
			// Start catching loggings
			crossProjectLockSupport.lock();
			MelnevoLogAppender.init();

			resultState = executeAndHandleExceptions(instance);
		} finally {
			// Important: We must always release the lock!
			crossProjectLockSupport.unlock();
			// The events replace those of any earlier execution and are collected even when the
			// step failed.
			loggingEvents = MelnevoLogAppender.getLogEventTransports();

		}

	}

	/**
	 * Run the analysis step and handle exceptions.
	 */
	/* package */ static ETriggerExecutionResult executeAndHandleExceptions(IAnalysisStep step) {
		// Throwable is caught, Errors included, so this method never throws. The step decides
		// whether a failure leads to a reschedule or to FAILED_BADLY.
		try {
			step.execute();
			return ETriggerExecutionResult.RUN_SUCCESSFULLY;

		} catch (Throwable t) {
			if (step.shouldRescheduleOnError(t)) {
				// Reschedule run on error
				LOGGER.error("Execution failed, requested reschedule: " + t.getMessage(), t);
				return ETriggerExecutionResult.RESCHEDULE_REQUESTED;
			}
			// non-recoverable error
			LOGGER.error("Execution failed badly: " + t.getMessage(), t);
			return ETriggerExecutionResult.FAILED_BADLY;
		}
	}

	/**
	 * Open a {@link IBranchingLayer} for the given {@link AnalysisStepBranchingLayerAccess}.
	 */
	private IBranchingLayer openBranchingLayer(AnalysisStepBranchingLayerAccess branchingLayerAccess,
			SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		String storeName = trigger.renameStoreName(branchingLayerAccess.getIndexName());
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException("Could not find entry for store " + storeName + " in the schema!");
		}
		IStore rawStore = schema.applyStoreOptions(schemaEntry, schemaAwareStorageSystem.openStore(storeName), true,
				null);
		// Locks are collected on the raw store before it is wrapped into the branching layer.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, rawStore);
		return IBranchingLayer.create(rawStore, schemaEntry);
	}

	/**
	 * Opens the index for the given {@link AnalysisStepIndexAccessBase} and collects the needed locks.
	 *
	 * @param indexAccess
	 *            the {@link AnalysisStepIndexAccessBase} which has to be opened and checked if locks are needed
	 * @return the opened index, can be an in memory index if it is not existing
	 */
	private Object openIndex(AnalysisStepIndexAccessBase indexAccess,
			SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		// The default branch is reached only by an access mode not listed here.
		switch (indexAccess.getAccessMode()) {
		case READ_ONLY:
		case READ_WRITE:
			return openIndexPlain(indexAccess, schemaAwareStorageSystem, crossProjectLockSupport);
		case PREVIOUS_REVISION_READ_ONLY:
		case ALL_PARENT_REVISIONS_READ_ONLY:
			return openPreviousIndex(indexAccess, schemaAwareStorageSystem, crossProjectLockSupport);
		default:
			throw new AssertionError("Unknown mode: " + indexAccess.getAccessMode());
		}
	}

	/**
	 * Read only or read write access.
	 */
	private IndexBase openIndexPlain(AnalysisStepIndexAccessBase indexAccess,
			SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		IndexSchema schema = schemaAwareStorageSystem.getSchema();

		String storeName = trigger.renameStoreName(indexAccess.getIndexName());

		boolean readOnly = indexAccess.getAccessMode() == EIndexAccessMode.READ_ONLY;

		// The decorator must be set before the store is opened, because it is applied while the
		// store is opened.
		installDecoratorBeforeIndexOpen(storeName, schema, readOnly);

		SchemaEntry schemaEntry = schema.getEntry(storeName);

		HistoryAccessOption historyAccess = determineHistoryAccess(storeName, schemaEntry, readOnly,
				schemaAwareStorageSystem);

		IndexBase index;
		// historyAccess is null for a historized store only when a read-only branched commit
		// cannot be resolved in the store. In that case the step gets an empty in-memory index.
		if (historyAccess == null && schemaEntry.isHistorized()) {
			index = createIndexForCommit(null, storeName, createIndexClass(schemaEntry), schemaAwareStorageSystem);
		} else {
			index = schemaAwareStorageSystem.openIndexInternal(createIndexClass(schemaEntry), Optional.of(storeName),
					historyAccess);
		}

		crossProjectLockSupport.collectNeededLocks(schemaEntry, index);

		// The decorator is cleared so that stores opened later are not wrapped read-only or
		// recorded by mistake.
		schema.setDecorator(null);

		return index;
	}

	/**
	 * Previous revision access.
	 */
	private Object openPreviousIndex(AnalysisStepIndexAccessBase indexAccess,
			SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		IndexSchema schema = schemaAwareStorageSystem.getSchema();

		String storeName = trigger.renameStoreName(indexAccess.getIndexName());

		installDecoratorBeforeIndexOpen(storeName, schema, true);

		SchemaEntry schemaEntry = schema.getEntry(storeName);
		// Previous-revision access needs history, so a non-historized store is rejected here.
		CCSMAssert.isTrue(schemaEntry.isHistorized(), "Expected historized store!");

		IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
				schemaAwareStorageSystem.openStore(storeName), true, null);

		Object result = buildPreviousIndexParameterValueForAnalysisStep(schemaAwareStorageSystem, storeName, rawStore,
				createIndexClass(schemaEntry));

		crossProjectLockSupport.collectNeededLocks(schemaEntry, rawStore);

		schema.setDecorator(null);

		return result;
	}

	/**
	 * Build the value for the previous index parameter for an analysis step.
	 */
	private Object buildPreviousIndexParameterValueForAnalysisStep(
			SchemaAwareStorageSystem schemaAwareStorageSystem, String storeName, IStore rawStore,
			Class<IndexBase> indexClass) throws StorageException {
		// For previous-revision access the parameter is a single index on the first parent. For
		// all-parents access it is a list of indices, which is why the return type is Object.
		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {

			return createIndexForCommit(
					commitResolver.resolveCommit(getParentCommit(schemaAwareStorageSystem), rawStore, schemaAwareStorageSystem)
							.orElse(null),
					storeName, indexClass, schemaAwareStorageSystem);
		}

		List<CommitDescriptor> allParents = this.commitResolver.getParentedCommit(commit, schemaAwareStorageSystem)
				.getParentCommits();

		// One index per parent, in the order of getParentCommits. A parent that cannot be resolved
		// in rawStore yields an empty in-memory index, and a commit without parents yields an
		// empty list.
		return CollectionUtils.mapWithException(allParents,
				parent -> createIndexForCommit(
						commitResolver.resolveCommit(parent, rawStore, schemaAwareStorageSystem).orElse(null), storeName,
						indexClass, schemaAwareStorageSystem));
	}

	/**
	 * Returns null for non-historized stores. Historized stores require a non-null commit.
	 */
	private HistoryAccessOption determineHistoryAccess(String storeName, SchemaEntry schemaEntry,
			boolean readOnly, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws AssertionError, StorageException {
		if (!schemaEntry.isHistorized()) {
			return null;
		}
		CCSMAssert.isFalse(commit == null,
				"Expected valid commit for accessing historized store " + storeName + " but was null");
		// The raw store is opened only so the commit can be resolved against its contents.
		IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
				schemaAwareStorageSystem.openStore(storeName), true, null);

		if (readOnly) {
			return determineReadOnlyHistoryAccess(schemaEntry, schemaAwareStorageSystem,
					rawStore);
		}
		return determineReadWriteHistoryAccess(schemaEntry, schemaAwareStorageSystem, rawStore);
	}

	private HistoryAccessOption determineReadWriteHistoryAccess(SchemaEntry schemaEntry,
			SchemaAwareStorageSystem schemaAwareStorageSystem, IStore rawStore) throws StorageException {
		HistoryAccessOption historyAccess;
		// Read-write access reads the head and writes at the commit timestamp. Branched stores
		// also use the branch name of the commit.
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
					commit.getTimestamp());
		} else {
			historyAccess = HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp());
		}
		Optional<CommitDescriptor> parentCommit = commitResolver
				.resolveCommit(getParentCommit(schemaAwareStorageSystem), rawStore, schemaAwareStorageSystem);
		// The explicit parent is set only when the parent resolves in this store. The first
		// commit, or a parent unknown to the store, leaves it unset.
		if (parentCommit.isPresent()) {
			historyAccess.setExplicitParentCommit(parentCommit.get().getBranchName(),
					parentCommit.get().getTimestamp());
		}
		return historyAccess;
	}

	private HistoryAccessOption determineReadOnlyHistoryAccess(SchemaEntry schemaEntry,
			SchemaAwareStorageSystem schemaAwareStorageSystem, IStore rawStore) throws StorageException {
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			Optional<CommitDescriptor> resolvedCommit = commitResolver.resolveCommit(commit, rawStore,
					schemaAwareStorageSystem);
			// A null result makes openIndexPlain fall back to an empty in-memory index.
			if (resolvedCommit.isEmpty()) {
				return null;
			}

			return HistoryAccessOption.readTimestamp(resolvedCommit.get().getBranchName(),
					resolvedCommit.get().getTimestamp());
		}
		// Unbranched stores read at the raw commit timestamp without resolving the commit against
		// the store.
		return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
	}

	/**
	 * Get the parent commit of the commit to execute on.
	 * 
	 * @return null if there is no parent commit
	 */
	private CommitDescriptor getParentCommit(SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException {
		CCSMAssert.isFalse(commit == null,
				"Expected valid commit for accessing historized store "
						+ CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");
		ParentedCommitDescriptor parentedCommit = commitResolver.getParentedCommit(commit,
				schemaAwareStorageSystem);
		CCSMAssert.isNotNull(parentedCommit, "Could not load commit info for commit " + commit);

		// A commit without parents yields null, and callers then fall back to an empty in-memory
		// index.
		if (parentedCommit.getParentCommits().isEmpty()) {
			// the first commit does not have any parents
			return null;
		}

		// Only the first parent is used here. Further parents of a merge are reached only through
		// all-parents access.
		return parentedCommit.getParentCommits().get(0);
	}

	/**
	 * Creates an index for the given commit. If the commit is null, an index on top of an empty
	 * {@link InMemoryStore} is created.
	 */
	private static IndexBase createIndexForCommit(CommitDescriptor commit, String storeName,
			Class<IndexBase> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException {
		if (commit == null) {
			try {
				// The index class must have a public constructor taking an IStore. Any reflective
				// failure is reported as a StorageException naming the store.
				return indexClass.getConstructor(IStore.class).newInstance(new InMemoryStore());
			} catch (Exception e) {
				throw new StorageException(
						"Failed to create index for " + storeName + " (index class " + indexClass + ")", e);
			}
		}

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		return schemaAwareStorageSystem.openIndexInternal(indexClass, Optional.of(storeName), historyAccess);
	}

	/**
	 * Loads the index class from the given {@link SchemaEntry}
	 */
	private static Class<IndexBase> createIndexClass(SchemaEntry schemaEntry) throws AssertionError {
		String indexClassName = schemaEntry.getIndexClass();
		Class<IndexBase> indexClass;
		try {
			// The class is loaded with initialization through the context class loader, the same
			// loader used for the step class.
			indexClass = (Class<IndexBase>) Class.forName(indexClassName, true,
					Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			// The index class should exist because the trigger compiler has been
			// running before this, otherwise there is a bug somewhere! So throw an
			// assertion error here.
			throw new AssertionError("Should not happen as the trigger compiler was executed before!", e);
		}
		return indexClass;
	}

	/**
	 * Gets the path to the temporary directory specific to the executor.
	 */
	protected abstract File getTempDir();

	/**
	 * Gets the delta for the index having the given name.
	 */
	protected abstract KeyDelta getDeltaForIndex(String indexName) throws StorageException;

	/**
	 * Installs decorator that may be needed. Recording of delta is only put on before being opened to not create
	 * un-needed delta store.
	 */
	private void installDecoratorBeforeIndexOpen(String storeName, IndexSchema schema, boolean readOnly) {
		if (readOnly) {
			// Every read-only open is wrapped in a ReadOnlyStore.
			schema.setDecorator(ReadOnlyStore::new);
		} else {
			// store name must be captured in a variable or "effectively final"
			if (requiredDeltas.contains(storeName)) {
				schema.setDecorator(store -> {
					// capture to put to list of recording stores
					RecordingStore recordingStore = new RecordingStore(store);
					// Every open of the store adds an entry, so a store opened twice appears twice
					// in recordingStores.
					recordingStores.add(storeName, recordingStore);
					return recordingStore;
				});
			}
		}
	}

	/**
	 * Return sum of all changes to the input deltas.
	 */
	public int getInputDeltaSize() {
		// The size is the sum over all delta sources; a step without delta sources gives 0.
		int inputDeltaSize = 0;
		for (KeyDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	/**
	 * Returns the via reflection collected deltas from the {@link AnalysisTrigger}
	 */
	public UnmodifiableList<KeyDelta> getInputDeltas() {
		return CollectionUtils.asUnmodifiable(inputDeltas);
	}

	/**
	 * Returns the project name
	 */
	protected abstract String getProjectName();

	/**
	 * Set the {@link IProfilingMonitor} for the profiling information of the {@link AnalysisTrigger}
	 */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}

}
