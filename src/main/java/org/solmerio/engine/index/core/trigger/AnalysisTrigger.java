package org.solmerio.engine.index.core.trigger;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;
import com.melnevo.core.runtime.impl.analysis.step.IIndexName;
import com.melnevo.core.runtime.impl.analysis.trigger.EExecutionPhase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Default implementation of {@link ITrigger}: the compiled form of the {@link TriggerDescription} of an analysis step.
 * 
 */
public class AnalysisTrigger implements ITrigger {

	/** The description the trigger was compiled from. */
	private final TriggerDescription description;

	/** Default size of output delta size limit (in KiB) */
	public static final int DEFAULT_DELTA_SIZE = 500;

	/** Name of the trigger (complete name, including namespace). */
	private final String name;

	/** Name of the analysis step that is executed by this trigger. */
	private final String analysisStepName;

	// stores

	/**
	 * Set of store names that are hidden from this trigger. Needed to mask out
	 * deltas etc. that are not otherwise filtered out by the typing system.
	 */
	private final Set<String> hiddenIndexes = new HashSet<>();

	/** Stores which are read only at the current revision */
	private final Set<String> readOnlyStores = new HashSet<>();

	/**
	 * Stores which are read only at the previous revision. If this trigger
	 * writes to a read only previous store, it is connected to the trigger that
	 * provides the index as a delta and the update index trigger for that
	 * delta.
	 */
	private final Set<String> readOnlyPreviousStores = new HashSet<>();

	/** Stores which are read-only in all parent commit, including the current. */
	private final Set<String> readOnlyPreviousStoresAllParents = new HashSet<>();

	/**
	 * Stores which are read as branching layers.
	 */
	private final Set<String> readBranchingLayerStores = new HashSet<>();

	/**
	 * Store names which are read-only in the global store.
	 * 
	 * @see org.solmerio.engine.index.io.dao.global.GlobalStoreBase
	 */
	private final Set<String> readOnlyGlobalStores = new HashSet<>();

	/**
	 * Store names which are read-write in the global store.
	 * 
	 * @see org.solmerio.engine.index.io.dao.global.GlobalStoreBase
	 */
	private final Set<String> readWriteGlobalStores = new HashSet<>();

	/** Stores which are read/write at the current revision */
	private final Set<String> readWriteStores = new HashSet<>();

	/** The read/write stores whose writes create deltas for downstream triggers. */
	private final Set<String> deltaCreatingWriteStores = new HashSet<>();

	/** The read/write stores that are virtual. */
	private final Set<String> writeVirtualStores = new HashSet<>();

	/** Stores that are written transitively */
	private final Set<String> transitiveWriteStores = new HashSet<>();

	/** Stores which read-transitively block writes for other triggers */
	private final Set<String> transitiveWriteBlockingReadStores = new HashSet<>();

	/** Names of stores that block writing to them concurrently by other triggers */
	private final Set<String> crossCommitBlockingWriteStores = new HashSet<>();

	/** Names of input deltas. */
	private final Set<String> expectedDeltas = new HashSet<>();

	/** Mapping between original and renamed store names. */
	private final BidirectionalMap<String, String> originalToRenamedStore = new BidirectionalMap<>();

	/**
	 * Store names that occurred in the analysis code. Used to collect all store
	 * names that may be unused in included renames.
	 */
	private final Set<String> originalStoreNames = new HashSet<>();

	/**
	 * Expected overall cost in case this trigger is rescheduled. -1
	 * automatically makes individual cost effective.
	 */
	private int expectedOverallCost = -1;

	/** Expected individual computation cost. */
	private ETriggerCost cost = ETriggerCost.NORMAL;

	/**
	 * Flags indicating whether a {@link SchedulingCommitDescriptor} is accepted
	 * as parameter to the trigger.
	 */
	private boolean commitParameterPresent = false;

	/**
	 * Flags indicating whether a the {@link ProjectDescriptor} of the scheduled
	 * repository is accepted as parameter to the trigger.
	 */
	private boolean projectNameParameterPresent = false;

	// scheduling parameters

	/** Upper limit for deltas (in KiB). */
	private int maxOutputDeltaSize = DEFAULT_DELTA_SIZE;

	/**
	 * Upper limit for deltas per store (in KiB). Can be more restrictive than
	 * the {@link #maxOutputDeltaSize}.
	 */
	private final Map<String, Integer> maxOutputDeltaSizePerStore = new HashMap<>();

	/** The period of this trigger (in seconds). */
	private int periodSeconds = 0;

	/**
	 * The number of warm up iterations. During warm up, the {@link #periodSeconds} is
	 * ignored and rerunning happens as soon as possible after its execution.
	 */
	private int warmUpIterations = 0;

	/** The concurrency model for this trigger. */
	private ETriggerConcurrency concurrency = ETriggerConcurrency.ISOLATED;

	/**
	 * Whether the trigger explicitly allows continuing analysis when the input
	 * delta exceeds the local or global limit (default is to only run on full
	 * consolidated input).
	 */
	private boolean runToExhaustion = false;

	/**
	 * Whether the input deltas should be merged, or be passed to
	 * {@link ITriggerExecutor} as arriving from the write-dependent update
	 * index triggers.
	 */
	private boolean mergeInputDeltas = false;

	/**
	 * Flag for in-rollback-relevant triggers. Such triggers are usually used
	 * for deleting stale data, where rollback and recreation can be expensive.
	 */
	private boolean rollbackRelevant = true;

	/**
	 * The default rescheduling delay after this trigger was executed. A
	 * negative value marks this as one-shot trigger.
	 */
	private int rescheduleDelaySeconds = 0;

	/** Priority flag. If set, execution happens after normal priority ones. */
	private boolean lowPrio = false;

	/** Initializer for the trigger's processor. */
	private final AnalysisStepInitializer analysisStepInitializer;

	/** Ctor. */
	public AnalysisTrigger(TriggerDescription description, AnalysisStepInitializer analysisStepInitializer)
			throws TriggerCompilationException {

		// Only the name and initializer must be set before parameters are parsed, because every
		// parse error message includes the trigger name.
		this.description = description;
		this.name = description.getTriggerId().getFullName();
		this.analysisStepInitializer = analysisStepInitializer;
		analysisStepName = analysisStepInitializer.getFullAnalysisStepClassName();

		// Parameters are applied in map iteration order; since each key maps to a single field,
		// the order does not change the result.
		for (Map.Entry<ESchedulingParameter, JsonNode> entry : description.getSchedulingParameters()
				.getAllParameters().entrySet()) {
			processParameter(entry.getKey().getParameterName(), entry.getValue().asText());
		}
		// The hints of the step class add to the scheduling parameters.
		for (EAnalysisStepParameter hint : analysisStepInitializer.getSchedulingHints()
				.map(annotation -> annotation.hints()).orElse(new EAnalysisStepParameter[0])) {
			mergeInputDeltas |= hint == EAnalysisStepParameter.MERGE_INPUT_DELTAS;
			rollbackRelevant &= hint != EAnalysisStepParameter.IGNORE_FOR_ROLLBACK;
		}

		// Renames are filled in after the parameters are parsed, so a bad parameter aborts
		// construction before any rename is checked.
		fillRenameMapping(name, description.getIndexRenaming());

	}

	/**
	 * Process a single parameter. The {@link #name} is used to provide context
	 * to error messages
	 */
	private void processParameter(String key, String value)
			throws TriggerCompilationException {
		// Unknown keys already throw inside this lookup, so the default branch below is only
		// reached if a new enum constant is not handled.
		ESchedulingParameter parameter = getSchedulingParameterFromKey(key);
		switch (parameter) {
		case MAX_DELTA_SIZE:
			maxOutputDeltaSize = parsePositiveIntParameter(key, value);
			break;
		case MAX_DELTA_SIZE_PER_STORE:
			// The expected format is "store:size,store:size", for example "a:100,b:20", which maps
			// a to 100 KiB and b to 20 KiB.
			String[] maxDeltaSizes = value.split(",");
			for (String maxDeltaSize : maxDeltaSizes) {
				// An entry without a colon causes a TriggerCompilationException.
				String[] storeAndMaxDeltaSize = maxDeltaSize.split(":");
				if (storeAndMaxDeltaSize.length < 2) {
					throw new TriggerCompilationException("Trigger parameter " + key
							+ " in " + name + " must have entries of the form store:size!");
				}
				// If a store name appears more than once, the later entry overwrites the earlier
				// one.
				maxOutputDeltaSizePerStore.put(storeAndMaxDeltaSize[0],
						parsePositiveIntParameter(key, storeAndMaxDeltaSize[1]));
			}
			break;
		case PERIOD_SECONDS:
			periodSeconds = parsePositiveIntParameter(key, value);
			break;
		case WARM_UP_ITERATIONS:
			warmUpIterations = parsePositiveIntParameter(key, value);
			break;
		case CONCURRENCY:
			concurrency = getTriggerConcurrency(value);
			break;
		case COST:
			cost = getTriggerCost(value);
			break;
		case RUN_TO_EXHAUSTION:
			// Boolean.parseBoolean returns false for anything other than "true"
			// (case-insensitive), so a typo quietly keeps the default.
			runToExhaustion = Boolean.parseBoolean(value);
			break;
		case MERGE_INPUT_DELTAS:
			mergeInputDeltas = Boolean.parseBoolean(value);
			break;
		case IGNORE_FOR_ROLLBACK:
			// The parameter is inverted here: "ignoreForRollback=true" stores rollbackRelevant as
			// false.
			rollbackRelevant = !Boolean.parseBoolean(value);
			break;
		case LOW_PRIO:
			lowPrio = Boolean.parseBoolean(value);
			break;
		default:
			CCSMAssert.fail("Unknown parameter: " + parameter);
		}
	}

	/** Read and check {@link ETriggerConcurrency} */
	private ETriggerConcurrency getTriggerConcurrency(String value)
			throws TriggerCompilationException {
		ETriggerConcurrency concurrencyValue = EnumUtils.valueOfIgnoreCase(
				ETriggerConcurrency.class, value);
		if (concurrencyValue == null) {
			throw new TriggerCompilationException(
					"Unknown concurrency mode for trigger " + name + ": "
							+ value);
		}
		return concurrencyValue;
	}

	/** Read and check {@link ETriggerCost} */
	private ETriggerCost getTriggerCost(String value)
			throws TriggerCompilationException {
		ETriggerCost costValue = EnumUtils.valueOfIgnoreCase(ETriggerCost.class,
				value);
		if (costValue == null) {
			throw new TriggerCompilationException(
					"Unknown cost value for trigger " + name + ": " + value);
		}
		return costValue;
	}

	/** Read and check {@link ESchedulingParameter} */
	private ESchedulingParameter getSchedulingParameterFromKey(String key)
			throws TriggerCompilationException {
		ESchedulingParameter parameter = ESchedulingParameter
				.getParameter(key);
		if (parameter == null) {
			throw new TriggerCompilationException(
					"Unknown parameter for trigger " + name + ": " + key);
		}
		return parameter;
	}

	/**
	 * Parse and check positive integer in parameters. The {@link #name} is used
	 * to provide context to error messages
	 */
	private int parsePositiveIntParameter(String key, String value)
			throws TriggerCompilationException {
		try {
			int intValue = Integer.parseInt(value);
			// Zero is rejected as well, so an explicit periodSeconds of 0 is an error even though
			// 0 is the field's default.
			if (intValue <= 0) {
				throw new TriggerCompilationException("Trigger parameter "
						+ key + " in " + name + " must be positive!");
			}
			return intValue;
		} catch (NumberFormatException e) {
			throw new TriggerCompilationException("Trigger parameter " + key
					+ " in " + name + " must be a valid number!");
		}
	}

	/**
	 * Fills the bidirectional store rename mapping. The rename map of the
	 * {@link #AnalysisTrigger(String, AnalysisStepInitializer, String, Map, Map, Set)}
	 * constructor gets copied here.
	 */
	private void fillRenameMapping(String triggerName,
			Map<String, String> indexRenameMap)
			throws TriggerCompilationException {
		for (Map.Entry<String, String> entry : indexRenameMap.entrySet()) {
			// Renames must form a one-to-one mapping; a duplicate source or a duplicate target
			// aborts construction.
			if (originalToRenamedStore.containsFirst(entry.getKey())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename for store "
						+ entry.getKey());
			}
			if (originalToRenamedStore.containsSecond(entry.getValue())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename target (store "
						+ entry.getValue() + ")");
			}
			originalToRenamedStore.put(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the name of the trigger (complete with namespace). */
	public String getName() {
		return name;
	}

	/** Returns name of this trigger's {@link IAnalysisStep}. */
	public String getAnalysisStepName() {
		return analysisStepName;
	}

	/** Returns the scheduling weight of triggers */
	@Override
	public int getExecutionOrderIndex() {
		// Lower values run first, so a low-priority trigger gets index 1 and a normal one gets 0.
		if (lowPrio) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns true if this is a periodic trigger.
	 */
	@Override
	public boolean isPeriodic() {
		return periodSeconds > 0;
	}

	/** Returns the concurrency model of the trigger */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/**
	 * Whether the trigger explicitly allows continuing analysis when the input
	 * delta exceeds the local or global limit (default is to only run on full
	 * consolidated input).
	 */
	@Override
	public boolean isRunToExhaustion() {
		return runToExhaustion;
	}

	/**
	 * Whether the trigger explicitly requests the input deltas to be merged.
	 */
	@Override
	public boolean isMergeInputDeltas() {
		return mergeInputDeltas;
	}

	/** Returns true if the {@link SchedulingCommitDescriptor} is a parameter. */
	public boolean isCommitParameterPresent() {
		return commitParameterPresent;
	}

	/** Returns true if the {@link ProjectDescriptor} is a parameter. */
	public boolean isProjectNameParameterPresent() {
		return projectNameParameterPresent;
	}

	/**
	 * Returns an upper limit for deltas (in KiB).
	 */
	public int getMaxOutputDeltaSize() {
		return maxOutputDeltaSize;
	}

	/**
	 * Returns an upper limit for deltas per store (in KiB). May be more
	 * restrictive than
	 * {@link #getMaxOutputDeltaSize()}.
	 */
	public Map<String, Integer> getMaxOutputDeltaSizePerStore() {
		return maxOutputDeltaSizePerStore;
	}

	/**
	 * Returns the period.
	 * 
	 * @param executionsSoFar
	 *            the number of times this trigger has been executed before this
	 *            execution.
	 */
	public int getPeriodSeconds(int executionsSoFar) {
		// During warm-up the period is 1 second. For example, with warmup=3 and periodSeconds=600,
		// executions 0 to 2 wait 1 second each and later executions wait 600 seconds.
		if (executionsSoFar < warmUpIterations) {
			return 1;
		}
		return periodSeconds;
	}

	/** Returns true if this is an external data trigger. */
	public boolean isExternalDataTrigger() {
		// A trigger counts as external only when it is periodic and warm-up was configured; a
		// warm-up count without a period does not qualify.
		return isPeriodic() && warmUpIterations > 0;
	}

	/**
	 * Returns the names of all input stores for which deltas are expected for
	 * the currently scheduled revision.
	 */
	public UnmodifiableSet<String> getExpectedDeltaStoreNames() {
		return CollectionUtils.asUnmodifiable(expectedDeltas);
	}

	/** Returns a list of the stores used invariantly in this run. */
	public UnmodifiableSet<String> getReadOnlyStores() {
		return CollectionUtils.asUnmodifiable(readOnlyStores);
	}

	/**
	 * Returns a list of the stores, for which the previous revision of the
	 * analyzed project is used.
	 **/
	@Override
	public UnmodifiableSet<String> getReadOnlyPreviousStores() {
		return CollectionUtils.asUnmodifiable(readOnlyPreviousStores);
	}

	/** Whether the given store is a read only previous index of all parents. */
	public boolean isReadOnlyPreviousAllParentsStore(String storeName) {
		return readOnlyPreviousStoresAllParents.contains(storeName);
	}

	/** Returns a list of the read only global stores. */
	public UnmodifiableSet<String> getReadOnlyGlobalStores() {
		return CollectionUtils.asUnmodifiable(readOnlyGlobalStores);
	}

	/** Returns a list of the read write global stores. */
	public UnmodifiableSet<String> getReadWriteGlobalStores() {
		return CollectionUtils.asUnmodifiable(readWriteGlobalStores);
	}

	/**
	 * Returns a list of the stores used for read (invariantly and branching
	 * layer).
	 */
	@Override
	public Set<String> getReadStores() {
		// This returns a new union set rather than a view, so previous-revision, delta and global
		// stores are not included.
		return CollectionUtils.unionSet(readOnlyStores,
				readBranchingLayerStores);
	}

	/** Returns a list of the stores used for write. */
	@Override
	public UnmodifiableSet<String> getWriteStores() {
		return CollectionUtils.asUnmodifiable(readWriteStores);
	}

	/** Returns a list of transitive write stores. */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteStores);
	}

	/** Adds the given set of stores as transitive write stores. */
	public void addTransitiveWriteStores(Collection<String> stores) {
		transitiveWriteStores.addAll(stores);
	}

	/** Returns a list of stores used for blocking reads. */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteBlockingReadStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteBlockingReadStores);
	}

	/**
	 * Adds the given stores as blocking-read stores (in addition to already
	 * added stores).
	 */
	void addTransitiveWriteBlockingReadStores(Collection<String> stores) {
		transitiveWriteBlockingReadStores.addAll(stores);
	}

	/**
	 * Returns a list of stores used for blocking writes.
	 * 
	 * @see #getWriteStores()
	 */
	@Override
	public UnmodifiableSet<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asUnmodifiable(crossCommitBlockingWriteStores);
	}

	/** Adds a store to the cross-commit-write-blocking list. */
	void addCrossCommitWriteBlockingStore(String store) {
		crossCommitBlockingWriteStores.add(store);
	}

	/** Returns a list of stores used as branching layers. */
	public UnmodifiableSet<String> getReadBranchingLayerStores() {
		return CollectionUtils.asUnmodifiable(readBranchingLayerStores);
	}

	/**
	 * Returns all input stores for the current revision (not including rename
	 * mapping).
	 */
	public Set<String> getAllInputStoresForCurrentRevision() {
		// Unlike getReadStores, this union also includes the expected delta stores.
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/**
	 * Adds a storage access, using the original storage name. Returns the
	 * remapped store name for the current project for processing. The
	 * privilege attribute for the annotation are passed via
	 * {@link EStorageAccessAttribute}.
	 * 
	 * Returns null if the store is hidden for this trigger.
	 */
	public String addStorageAccess(EStorageAccessAttribute accessAttribute, String storeName, boolean virtual) {
		
		// A hidden store is never recorded in any access set.
		if (hiddenIndexes.contains(storeName)) {
			return null;
		}
		
		// The store name is already resolved (see resolveIndexName); it counts as used for the
		// dead-rename check.
		originalStoreNames.add(getOriginalStoreName(storeName));

		switch (accessAttribute) {
		case READ_ONLY_INDEX:
			readOnlyStores.add(storeName);
			break;
		// There is no break here on purpose: an all-parents store is also added to
		// readOnlyPreviousStores.
		case READ_ONLY_ALL_PARENT_INDEXES:
			readOnlyPreviousStoresAllParents.add(storeName);
			// fall through

		case READ_ONLY_PREVIOUS_INDEX:
			readOnlyPreviousStores.add(storeName);
			break;
		case READ_WRITE_INDEX:
			deltaCreatingWriteStores.add(storeName);
			// fall through

		case READ_WRITE_INDEX_NO_DELTA:
			readWriteStores.add(storeName);
			if (virtual) {
				writeVirtualStores.add(storeName);
			}
			break;
		case BRANCHING_LAYER_ACCESS:
			readBranchingLayerStores.add(storeName);
			break;
		case DELTA_SOURCE:
			expectedDeltas.add(storeName);
			break;
		case READ_ONLY_GLOBAL_STORE:
			readOnlyGlobalStores.add(storeName);
			break;
		case READ_WRITE_GLOBAL_STORE:
			readWriteGlobalStores.add(storeName);
			break;
		default:
			CCSMAssert
					.fail("Unsupported access attribute: " + accessAttribute);
		}

		return storeName;
	}

	/** Sets whether a {@link SchedulingCommitDescriptor} is a parameter. */
	void setCommitParameterPresent(boolean commitParameterPresent) {
		this.commitParameterPresent = commitParameterPresent;
	}

	/** Sets whether a {@link ProjectDescriptor} is a parameter. */
	void setProjectNameParameterPresent(boolean projectNameParameterPresent) {
		this.projectNameParameterPresent = projectNameParameterPresent;
	}

	/**
	 * Get un-used rename store names. This is useful for finding dead renames.
	 */
	Set<String> getUnusedRenameStoreNames() {
		Set<String> unusedNames = new HashSet<>(
				originalToRenamedStore.getFirstSet());
		unusedNames.removeAll(originalStoreNames);
		return unusedNames;
	}

	/**
	 * Get the original store name. In case no renaming was defined, the same
	 * name is returned.
	 */
	public String getOriginalStoreName(String renamedStoreName) {
		String originalName = originalToRenamedStore.getFirst(renamedStoreName);
		if (originalName == null) {
			return renamedStoreName;
		}
		return originalName;
	}

	/**
	 * Resolves the given index name of the step (a fixed name or a placeholder) to the name of the store in the
	 * project, applying the renames and placeholder resolutions of the trigger.
	 *
	 * @throws TriggerCompilationException if a placeholder is not resolved by the trigger
	 */
	public String resolveIndexName(IIndexName indexName) throws TriggerCompilationException {
		return indexName.resolve(description.getIndexRenaming());
	}

	/**
	 * Returns the store name of the given index name of the step (see {@link #resolveIndexName(IIndexName)}), which
	 * was already resolved when the trigger was compiled.
	 */
	public String renameStoreName(IIndexName indexName) {
		try {
			return resolveIndexName(indexName);
		} catch (TriggerCompilationException e) {
			throw new IllegalStateException("Index name of compiled trigger " + name + " is not resolved", e);
		}
	}

	/**
	 * The inverse of {@link #getOriginalStoreName(String)}.
	 */
	public String renameStoreName(String originalStoreName) {
		String renamedStoreName = originalToRenamedStore
				.getSecond(originalStoreName);
		if (renamedStoreName == null) {
			return originalStoreName;
		}
		return renamedStoreName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Returns whether this trigger is relevant for rollbacks. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** {@inheritDoc} */
	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	/** {@inheritDoc} */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		this.rescheduleDelaySeconds = seconds;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return cost;
	}

	/** Sets an expected overall cost value. */
	public void setExpectedOverallCost(int expectedOverallCost) {
		this.expectedOverallCost = expectedOverallCost;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #setExpectedOverallCost(int)
	 */
	@Override
	public int getExpectedOverallCost() {
		// The -1 default means that the individual cost always wins until a larger overall cost is
		// set.
		return Math.max(expectedOverallCost, getExpectedCost().getCost());
	}

	/** Returns the id of the trigger. */
	public TriggerId<? extends AnalysisStepBase> getId() {
		return description.getTriggerId();
	}

	/** Returns the description the trigger was compiled from. */
	public TriggerDescription getDescription() {
		return description;
	}

	/** Returns the class of the analysis step executed by this trigger. */
	@Override
	public Class<? extends AnalysisStepBase> getAnalysisStepClass() {
		return getId().getStepClass();
	}

	/** Returns the phase the trigger runs in: post-revision steps after the analysis of the revision. */
	public EExecutionPhase getExecutionPhase() {
		if (IPostRevisionAnalysisTrigger.class.isAssignableFrom(getAnalysisStepClass())) {
			return EExecutionPhase.POST_ANALYSIS;
		}
		return EExecutionPhase.ANALYSIS;
	}

	/** Returns whether the step is a change retriever. */
	public boolean isChangeRetriever() {
		return ChangeRetrieverAnalysisStep.class.isAssignableFrom(getAnalysisStepClass());
	}

	/** Returns the written stores whose writes create deltas for downstream triggers. */
	public UnmodifiableSet<String> getDeltaCreatingWriteStores() {
		return CollectionUtils.asUnmodifiable(deltaCreatingWriteStores);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteVirtualStores() {
		return CollectionUtils.asUnmodifiable(writeVirtualStores);
	}

	/** Low-priority triggers have priority -1, others 0. */
	@Override
	public int getPriority() {
		return lowPrio ? -1 : 0;
	}

	/** Returns whether the trigger's jobs wait until the build of their commit is complete. */
	public boolean shouldRunPostBuildCompleteness() {
		return description.getSchedulingConfiguration().isRunPostBuildCompleteness();
	}

	/** Returns the period of a periodic trigger (zero if not periodic). */
	public Duration getPeriod() {
		return Duration.ofSeconds(periodSeconds);
	}

	/** Returns the analysis step initializer of this trigger. */
	public AnalysisStepInitializer getAnalysisStepInitializer() {
		return analysisStepInitializer;
	}
}
