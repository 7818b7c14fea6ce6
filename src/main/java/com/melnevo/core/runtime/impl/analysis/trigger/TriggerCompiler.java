/*
 * Turns each trigger description into an AnalysisTrigger by building an AnalysisStepInitializer
 * for its step class, registering every index, global store, branching layer and delta source
 * access the step declares, and parsing the step parameters from the description. Project and
 * global index accesses are checked against the matching schema. Each compiled trigger then passes
 * consistency checks on its own. The whole set is then checked so that delta consumers and readers
 * do not run in an earlier phase than the writers they depend on. TriggerTopSorter then orders the
 * triggers by store dependencies and records overall costs and transitive write stores on the
 * trigger objects. The two schemas are the only instance state and are only read.
 */
package com.melnevo.core.runtime.impl.analysis.trigger;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import org.solmerio.engine.index.core.trigger.EStorageAccessAttribute;

import org.solmerio.engine.index.core.trigger.AnalysisTrigger;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepMemberAccessorBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepProjectIndexAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compilation stage in the analysis pipeline: compiles {@link TriggerDescription}s into actual
 * {@link AnalysisTrigger}s.
 */
public class TriggerCompiler {

	/**
	 * Used only to report supplied parameters that no declared step parameter consumes.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Schema for project index accesses, also consulted for the branched option when a previous
	 * revision is read.
	 */
	private final IndexSchema projectSchema;
	/**
	 * Schema against which global store accesses are looked up and type-checked.
	 */
	private final IndexSchema globalSchema;

	/** Constructor. */
	public TriggerCompiler(IndexSchema projectSchema, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.globalSchema = globalSchema;
	}

	/**
	 * Compiles the given trigger descriptions into actual {@link AnalysisTrigger}s, validates that the execution
	 * phases of writers, readers and delta consumers are compatible and calculates the execution order.
	 *
	 * @throws TriggerCompilationException
	 *             if the registered analysis blocks cannot be compiled into triggers or if a trigger and a delta
	 *             consumer run in conflicting execution phases
	 */
	public List<AnalysisTrigger> compile(Collection<TriggerDescription> triggerDescriptions)
			throws TriggerCompilationException {
		// Each description is compiled on its own, and the first one that fails aborts the whole
		// call with its exception.
		List<AnalysisTrigger> compiledTriggers = new ArrayList<>(triggerDescriptions.size());
		for (TriggerDescription triggerDescription : triggerDescriptions) {
			compiledTriggers.add(compile(triggerDescription));
		}

		// The phase checks need every trigger compiled, because each conflict is between two
		// triggers. Delta consumers are checked first, so when both kinds of conflict exist, this
		// one is reported.
		checkDeltaConsumerExecutionPhase(compiledTriggers);
		checkReaderExecutionPhase(compiledTriggers);

		// The sorter copies the list, so the returned list keeps the description order. Its
		// results (expected overall cost, transitive write stores) are stored on the trigger
		// objects. A dependency cycle surfaces here as TriggerCompilationException.
		new TriggerTopSorter(compiledTriggers).calculateExecutionOrder();

		return compiledTriggers;
	}

	/**
	 * Checks that no trigger running in an execution phase writes a store whose delta is consumed by an earlier
	 * execution phase.
	 */
	private static void checkDeltaConsumerExecutionPhase(List<AnalysisTrigger> triggers)
			throws TriggerCompilationException {
		// Maps each store name to every trigger expecting that store's delta, so each written
		// store can look up its consumers directly.
		SetMap<String, AnalysisTrigger> consumersByDeltaStore = new SetMap<String, AnalysisTrigger>();
		for (AnalysisTrigger trigger : triggers) {
			for (String deltaStore : trigger.getExpectedDeltaStoreNames()) {
				consumersByDeltaStore.add(deltaStore, trigger);
			}
		}

		for (AnalysisTrigger trigger : triggers) {
			for (String writeStore : trigger.getDeltaCreatingWriteStores()) {
				// Example: trigger W in a later phase writes "s" while consumer C in an earlier
				// phase expects the delta of "s". C runs before W's phase, so C's id is collected
				// and compilation fails. Consumers in the same or a later phase are accepted.
				List<TriggerId<? extends AnalysisStepBase>> earlierConsumers = consumersByDeltaStore
						.getCollectionOrEmpty(writeStore).stream()
						.filter(consumer -> consumer.getExecutionPhase().runsBefore(trigger.getExecutionPhase()))
						.map(AnalysisTrigger::getId).toList();
				if (!earlierConsumers.isEmpty()) {
					throw new TriggerCompilationException("Trigger " + trigger.getId() + " runs in the "
							+ trigger.getExecutionPhase() + " phase and writes store '" + writeStore
							+ "', whose delta is consumed in an earlier phase by "
							+ StringUtils.concat(earlierConsumers, ", ") + ". A trigger must not schedule further "
							+ "analysis in a phase that was already completed for its revision.");
				}
			}
		}
	}

	/**
	 * Checks that no trigger running in an execution phase reads a store that is written by a later execution phase,
	 * which would form a cycle that the scheduler cannot resolve.
	 */
	private static void checkReaderExecutionPhase(List<AnalysisTrigger> triggers) throws TriggerCompilationException {
		// Only delta-creating write stores count as writes here, as in the delta consumer check.
		SetMap<String, AnalysisTrigger> writersByStore = new SetMap<String, AnalysisTrigger>();
		for (AnalysisTrigger trigger : triggers) {
			for (String writeStore : trigger.getDeltaCreatingWriteStores()) {
				writersByStore.add(writeStore, trigger);
			}
		}

		for (AnalysisTrigger trigger : triggers) {
			// Change retrievers are exempt here, as they are from dependency edges in
			// TriggerTopSorter.
			if (trigger.isChangeRetriever()) {
				continue;
			}
			// Stores the trigger both reads and writes are left out, so reading its own output
			// never conflicts with later writers of that store. Example: reads {a, b} and writes
			// {b}, so only a is checked.
			for (String readStore : CollectionUtils.differenceSet(trigger.getReadStores(), trigger.getWriteStores())) {
				// A conflict exists only when the reader's phase runs strictly before a writer's
				// phase.
				List<TriggerId<? extends AnalysisStepBase>> laterWriters = writersByStore.getCollectionOrEmpty(readStore)
						.stream().filter(writer -> trigger.getExecutionPhase().runsBefore(writer.getExecutionPhase()))
						.map(AnalysisTrigger::getId).toList();
				if (!laterWriters.isEmpty()) {
					throw new TriggerCompilationException("Trigger " + trigger.getId() + " runs in the "
							+ trigger.getExecutionPhase() + " phase and reads store '" + readStore
							+ "', which is written in a later phase by " + StringUtils.concat(laterWriters, ", ")
							+ ". This forms a cycle that the scheduler cannot resolve.");
				}
			}
		}
	}

	/**
	 * Compiles the given {@link TriggerDescription} into a {@link AnalysisTrigger}. This compilation includes
	 * generating an {@link AnalysisStepInitializer} as well as several consistency and integrity checks.
	 * 
	 * @throws TriggerCompilationException
	 *             if the trigger cannot be compiled or violates a consistency condition
	 */
	public AnalysisTrigger compile(TriggerDescription triggerDescription) throws TriggerCompilationException {
		TriggerId<? extends AnalysisStepBase> triggerId = triggerDescription.getTriggerId();
		Class<? extends AnalysisStepBase> analysisStepClass = triggerId.getStepClass();

		// The initializer supplies the index accesses, delta sources and step parameters that the
		// steps below walk through.
		AnalysisStepInitializer blockInitializer = new AnalysisStepInitializer(analysisStepClass);
		AnalysisTrigger trigger = new AnalysisTrigger(triggerDescription, blockInitializer);

		// The consistency checks below run only after the store accesses and parameters have been
		// registered here.
		fillStoresAndDeltas(trigger, triggerDescription);
		checkParameterConsistency(trigger);
		// Only logs, so unknown parameters never fail compilation.
		checkForUnusedTriggerParameters(triggerDescription, trigger);

		return trigger;
	}

	/** Reports a message if any parameter was specified but not expected by the trigger. */
	private static void checkForUnusedTriggerParameters(TriggerDescription triggerDescription,
			AnalysisTrigger trigger) {
		// Supplied keys minus the names of the declared step parameters. Example: keys {a, x} and
		// declared {a, b} report {x}. The absence of b is handled in fillStoresAndDeltas.
		Set<String> unusedParameters = CollectionUtils.differenceSet(
				triggerDescription.getTriggerParameters().getParameterKeys(),
				CollectionUtils.map(trigger.getAnalysisStepInitializer().getAnalysisStepParameters(),
						AnalysisStepParameter::getName));
		if (!unusedParameters.isEmpty()) {
			LOGGER.info("Parameters supplied but not used by {}: {}", trigger.getId(), unusedParameters);
		}
	}

	/**
	 * Fill in the stores that are involved in the analysis block and create the needed deltas. Also fill the step
	 * parameters.
	 */
	private void fillStoresAndDeltas(AnalysisTrigger compiledTrigger, TriggerDescription triggerDescription)
			throws TriggerCompilationException {
		AnalysisStepInitializer analysisStepInitializer = compiledTrigger.getAnalysisStepInitializer();

		// Accesses arrive grouped in lists, and each access in each list is registered on its own.
		for (List<AnalysisStepProjectIndexAccess<?>> indexAccesses : analysisStepInitializer.getIndexAccesses()
				.values()) {
			for (AnalysisStepProjectIndexAccess<?> indexAccess : indexAccesses) {
				fillFromIndexAccess(compiledTrigger, indexAccess);
			}
		}

		for (List<AnalysisStepGlobalIndexAccess> globalIndexAccesses : analysisStepInitializer.getGlobalIndexAccesses()
				.values()) {
			for (AnalysisStepGlobalIndexAccess globalIndexAccess : globalIndexAccesses) {
				fillFromGlobalIndexAccess(compiledTrigger, globalIndexAccess);
			}
		}

		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : analysisStepInitializer
				.getBranchingLayerAccesses()) {
			// Branching layer accesses skip the schema lookup and are always registered as
			// non-virtual.
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.BRANCHING_LAYER_ACCESS,
					compiledTrigger.resolveIndexName(branchingLayerAccess.getIndexName()), false);
		}

		for (AnalysisStepDeltaSource<?> source : analysisStepInitializer.getDeltaSources()) {
			// Unlike project index accesses, virtuality here comes from the delta source's
			// declared index class, not from the class named in the schema.
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.DELTA_SOURCE,
					compiledTrigger.resolveIndexName(source.getIndexName()),
					isVirtualIndex(source.getIndexClass()));
		}

		// Fill in analysis step parameters from the trigger description
		Set<AnalysisStepParameter> missingParameters = new HashSet<>();
		// Missing required parameters are collected rather than thrown one at a time, so a single
		// exception lists all of them.
		for (AnalysisStepParameter parameter : analysisStepInitializer.getAnalysisStepParameters()) {
			Optional<TriggerDescription.Parameter<String>> value = triggerDescription.getTriggerParameters()
					.getParameter(parameter.getName());
			if (value.isEmpty()) {
				// An absent optional parameter is skipped without calling parseValue, so it keeps
				// whatever value its parameter object already holds.
				if (!parameter.isOptional()) {
					missingParameters.add(parameter);
				}
				continue;
			}

			// Any exception from parsing propagates out of compile and aborts this trigger.
			parameter.parseValue(value.get());
		}
		if (!missingParameters.isEmpty()) {
			// Example message: "Expected parameter(s) for { p, q } in T", built from each
			// parameter's toString.
			throw new TriggerCompilationException("Expected parameter(s) for { %s } in %s".formatted(
					missingParameters.stream().map(AnalysisStepMemberAccessorBase::toString)
							.collect(Collectors.joining(", ")),
					compiledTrigger.getId()));
		}
	}

	private void fillFromIndexAccess(AnalysisTrigger compiledTrigger, AnalysisStepProjectIndexAccess<?> indexAccess)
			throws TriggerCompilationException {
		// The declared name is resolved through the trigger first, so schema entries are matched
		// by the resolved name.
		String storeName = compiledTrigger.resolveIndexName(indexAccess.getIndexName());
		Class<? extends IStorageIndex> actualIndexType = checkStoreExistenceAndType(storeName,
				indexAccess.getIndexClass(), compiledTrigger.getId(), projectSchema);
		// Virtuality is taken from the concrete class the schema names, which may be a subtype of
		// the declared index class.
		boolean virtual = isVirtualIndex(actualIndexType);
		// Each access mode maps to exactly one storage attribute. The two previous-revision modes
		// also require a branched store.
		EStorageAccessAttribute storageAccessAttribute = switch (indexAccess.getAccessMode()) {
			case READ_ONLY -> EStorageAccessAttribute.READ_ONLY_INDEX;
			// shouldCreateDelta chooses between the delta-creating and the no-delta read-write
			// attribute.
			case READ_WRITE -> indexAccess.shouldCreateDelta() ? EStorageAccessAttribute.READ_WRITE_INDEX
					: EStorageAccessAttribute.READ_WRITE_INDEX_NO_DELTA;
			case PREVIOUS_REVISION_READ_ONLY -> {
				ensureBranched(compiledTrigger, storeName);
				yield EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX;
			}
			case ALL_PARENT_REVISIONS_READ_ONLY -> {
				ensureBranched(compiledTrigger, storeName);
				yield EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES;
			}
		};
		compiledTrigger.addStorageAccess(storageAccessAttribute, storeName, virtual);
	}

	private void ensureBranched(AnalysisTrigger compiledTrigger, String storeName) throws TriggerCompilationException {
		// getEntry cannot return null here, because checkStoreExistenceAndType already threw for a
		// missing entry before the switch ran.
		if (!projectSchema.getEntry(storeName).usesOption(EStorageOption.BRANCHED)) {
			throw new TriggerCompilationException(
					"Store %s is accessed by trigger %s in the previous revision but is not branched!".formatted(
							storeName, compiledTrigger.getId()));
		}
	}

	private void fillFromGlobalIndexAccess(AnalysisTrigger compiledTrigger,
			AnalysisStepGlobalIndexAccess globalIndexAccess) throws TriggerCompilationException {
		String storeName = compiledTrigger.resolveIndexName(globalIndexAccess.getIndexName());
		// Called only to validate the store; the returned class is not needed because global
		// stores are always registered as non-virtual.
		checkStoreExistenceAndType(storeName, globalIndexAccess.getIndexClass(), compiledTrigger.getId(), globalSchema);

		boolean virtual = false;
		switch (globalIndexAccess.getAccessMode()) {
		case READ_ONLY ->
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE, storeName, virtual);
		case READ_WRITE ->
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE, storeName, virtual);
		// Previous and parent revision reads are rejected outright for global stores instead of
		// getting a branched check.
		case PREVIOUS_REVISION_READ_ONLY, ALL_PARENT_REVISIONS_READ_ONLY ->
			throw new TriggerCompilationException("Unsupported mode " + globalIndexAccess.getAccessMode()
					+ " for global index access of " + storeName);
		// Reached only for access modes not listed above.
		default -> throw new AssertionError("Unknown mode: " + globalIndexAccess.getAccessMode());
		}
	}

	/**
	 * Rules on scheduling flags: periodic triggers take no deltas, runToExhaustion requires
	 * periodic, and more than one input delta requires the merge hint. Example: a trigger
	 * expecting the deltas of stores a and b without MERGE_INPUT_DELTAS is rejected.
	 */
	private static void checkParameterConsistency(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		if (compiledTrigger.isPeriodic()) {
			assertCondition(compiledTrigger, compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}
		if (compiledTrigger.isRunToExhaustion()) {
			assertCondition(compiledTrigger, compiledTrigger.isPeriodic(),
					"runToExhaustion may only be set for periodic triggers!");
		}
		if (compiledTrigger.getExpectedDeltaStoreNames().size() > 1) {
			assertCondition(compiledTrigger, compiledTrigger.isMergeInputDeltas(),
					EAnalysisStepParameter.MERGE_INPUT_DELTAS
							+ " scheduling hint must be used for all triggers consuming multiple store deltas!");
		}

		// Runs last, once the flag rules have passed.
		checkOverlappingStoreAccess(compiledTrigger);
	}

	private static void checkOverlappingStoreAccess(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		// The sum of the three set sizes equals the size of their union only if no store appears
		// in more than one of read-only, branching-layer read and write. Example: read-only {a, b}
		// plus write {b} gives 3 against a union of 2, so the trigger is rejected.
		int expectedSize = 0;
		expectedSize += compiledTrigger.getReadOnlyStores().size();
		Set<String> allStores = new HashSet<>(compiledTrigger.getReadOnlyStores());
		expectedSize += compiledTrigger.getReadBranchingLayerStores().size();
		allStores.addAll(compiledTrigger.getReadBranchingLayerStores());
		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());

		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");
	}

	/**
	 * Prefixes every failed rule with the trigger id, so the exception shows which trigger broke
	 * which condition.
	 */
	private static void assertCondition(AnalysisTrigger compiledTrigger, boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			throw new TriggerCompilationException("Trigger %s violates consistency condition: %s".formatted(
					compiledTrigger.getId(), message));
		}
	}

	private static Class<? extends IStorageIndex> checkStoreExistenceAndType(String storeName,
			Class<? extends IStorageIndex> indexType, TriggerId<? extends AnalysisStepBase> triggerId,
			IndexSchema schema) throws TriggerCompilationException {
		// Null means the schema has no store under this resolved name.
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store %s required by trigger %s not found in project".formatted(storeName, triggerId));
		}

		Class<?> schemaIndexClass;
		try {
			// The schema holds the index class only as a name, so it must be loaded before it can
			// be compared with the declared type.
			schemaIndexClass = Class.forName(schemaEntry.getIndexClass());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException(
					"Trigger %s required index %s. But the schema index class %s could not be loaded".formatted(
							triggerId, storeName, schemaEntry.getIndexClass()),
					e);
		}

		// The declared type must be the schema class or one of its supertypes. Example: declaring
		// IStorageIndex accepts any index class, while declaring a concrete subclass rejects its
		// siblings.
		if (!indexType.isAssignableFrom(schemaIndexClass)) {
			throw new TriggerCompilationException(
					"Trigger %s required index %s to be of type %s, but project provides type %s".formatted(triggerId,
							storeName, indexType, schemaIndexClass));
		}
		// This cast cannot fail, because indexType is an IStorageIndex subtype and the check above
		// proved it a supertype of the schema class.
		return schemaIndexClass.asSubclass(IStorageIndex.class);
	}

	private static boolean isVirtualIndex(Class<? extends IStorageIndex> indexClass) {
		// Virtuality is read from the options listed in the class's Index annotation.
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);

		return Arrays.asList(indexAnnotation.options()).contains(EStorageOption.VIRTUAL);
	}

}
