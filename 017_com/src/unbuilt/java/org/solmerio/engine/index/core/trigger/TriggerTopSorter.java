package org.solmerio.engine.index.core.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Performs a topological sort on the triggers to determine their execution order and calculates
 * expected costs for all {@link AnalysisTrigger}s.
 */
class TriggerTopSorter {

	/**
	 * The input triggers that are sorted in topological order.
	 */
	private final List<AnalysisTrigger> compiledTriggers = new ArrayList<>();

	/**
	 * The project schema.
	 */
	private final IndexSchema projectSchema;

	/**
	 * Dependee trigger names by trigger name. The sets are gradually reduced
	 * during topological sorting.
	 */
	private final SetMap<String, String> dependeesByTrigger = new SetMap<>();

	/**
	 * Constructs the TriggerTopSorter.
	 *
	 * @param compiledTriggers triggers to sort
	 */
	public TriggerTopSorter(List<AnalysisTrigger> compiledTriggers, IndexSchema projectSchema) {
		// The list is copied, so later changes to the caller's list do not affect the sort, and
		// the ordering never reorders the caller's list.
		this.compiledTriggers.addAll(compiledTriggers);
		this.projectSchema = projectSchema;
	}

	/** Calculates the execution order and the expected costs of the triggers. */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		// The three steps must run in this order: the sort consumes the dependee sets, and the
		// cost pass relies on the topological order.
		fillDependeesByTrigger();
		List<AnalysisTrigger> sortedTriggers = performTopSort();
		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/** Fills {@link #dependeesByTrigger} */
	private void fillDependeesByTrigger() {
		// A store written by several triggers makes every reader depend on all of them.
		SetMap<String, String> writingTriggersByStore = new SetMap<>();
		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : compiledTrigger.getWriteStores()) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getName());
			}
		}

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				// Stores that no trigger writes yield null here and add no dependency.
				Set<String> writers = (Set<String>) writingTriggersByStore.getCollection(inputStore);
				if (writers != null) {
					// A trigger that reads a store it also writes becomes its own dependee, which
					// the sort then reports as a cycle.
					dependeesByTrigger.addAll(compiledTrigger.getName(), writers);
				}
			}
		}
	}

	/**
	 * Performs the topological sort using Kahn's algorithm.
	 */
	private List<AnalysisTrigger> performTopSort() throws TriggerCompilationException {
		// Function of the algorithm:
		// 1. Find all triggers that have no remaining dependees
		// 2. Put them in the order array. Remove them from the trigger list.
		// 3. Remove the just ordered triggers from all dependee sets.
		// 4. Repeat until all triggers are done.
		Set<AnalysisTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);
		List<AnalysisTrigger> orderedTriggers = new ArrayList<>();
		while (!triggersLeft.isEmpty()) {
			// All triggers ready in one round are ordered together, so triggers within a round
			// keep the iteration order of the identity set rather than the input order.
			List<AnalysisTrigger> executableTriggers = findReadyTriggers(triggersLeft);
			if (executableTriggers.isEmpty()) {
				// No ready trigger => found cycle
				reportCycle(triggersLeft);
			}
			// Ready triggers are removed before their names are cleared from the dependee sets, so
			// a trigger is never emitted twice.
			triggersLeft.removeAll(executableTriggers);
			for (AnalysisTrigger trigger : executableTriggers) {
				orderedTriggers.add(trigger);
				// Each ordered trigger is removed from every dependee set, so a full round costs
				// triggers times keys; for example 100 triggers with 100 keys means 10,000
				// removals per emptied round.
				for (String key : dependeesByTrigger.getKeys()) {
					Set<String> dependees = (Set<String>) dependeesByTrigger.getCollection(key);
					dependees.remove(trigger.getName());
				}
			}
		}
		return orderedTriggers;
	}

	/**
	 * Goes through all triggers and finds those that have no dependees (and thus can be executed).
	 *
	 * @param triggersLeft all triggers that have not yet been assigned an order in the output ordering
	 * @return a list of triggers that have no remaining dependees
	 */
	private List<AnalysisTrigger> findReadyTriggers(Set<AnalysisTrigger> triggersLeft) {
		List<AnalysisTrigger> readyTriggers = new ArrayList<>();
		for (AnalysisTrigger trigger : triggersLeft) {
			Set<String> dependees = (Set<String>) dependeesByTrigger.getCollection(trigger.getName());
			// A trigger with no entry in the map, i.e. one reading no store another trigger
			// writes, counts as ready.
			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}
		return readyTriggers;
	}

	/** Extracts the involved triggers of a trigger graph cycle and generates an exception from this. */
	private void reportCycle(Set<AnalysisTrigger> triggersLeft) throws TriggerCompilationException {
		// Follow the dependees until we find a trigger twice
		List<String> triggerNames = new ArrayList<>();
		// Every trigger left has at least one remaining dependee among the triggers left, so
		// following dependees never runs out and must revisit a name.
		String frontier = CollectionUtils.getAny(triggersLeft).getName();
		while (!triggerNames.contains(frontier)) {
			triggerNames.add(frontier);
			// Each step moves to some remaining dependee; with a finite set of names the walk ends
			// on a repeat.
			frontier = CollectionUtils.getAny(dependeesByTrigger.getCollection(frontier));
		}

		// The walk may start on a tail leading into the cycle; dropping names before the first
		// repeat leaves only the cycle itself, e.g. A,B,C,D with frontier B becomes B,C,D.
		while (!triggerNames.get(0).equals(frontier)) {
			triggerNames.remove(0);
		}

		List<AnalysisTrigger> triggersInCycle = new ArrayList<>();
		for (String name : triggerNames) {
			// If several triggers share a name, all of them are listed as part of the cycle.
			compiledTriggers.stream().filter(trigger -> trigger.getName().equals(name)).forEach(triggersInCycle::add);
		}

		// Find one potential source for the cycle
		Set<String> inputs = new HashSet<>();
		// Stores both read and written within the cycle are reported as likely causes.
		Set<String> outputs = new HashSet<>();
		for (AnalysisTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}
		// This always throws, so the caller's loop never continues with an empty ready list.
		throw new TriggerCompilationException("Found a cycle in the trigger graph involving the following triggers: "
				+ StringUtils.concat(triggersInCycle, ", ") + " Probably the following in/outputs are the problem: "
				+ CollectionUtils.intersectionSet(inputs, outputs));
	}

	/**
	 * Calculates expected costs for all {@link AnalysisTrigger}s and sets the
	 * expected cost field on them.
	 *
	 * The implementation first walks the trigger list (sorted in topological order)
	 * backwards, and for every trigger, for its output stores, it collects all
	 * triggers that are activated by a change on the respective store. The
	 * expected costs are then estimated by the sum of the trigger's direct cost
	 * estimate and the costs of all of its activated triggers.
	 */
	private void calculateExpectedOverallCostsAndFillTransitiveStores(List<AnalysisTrigger> sortedTriggers) {
		ListMap<String, AnalysisTrigger> triggersForDelta = new ListMap<>();

		// Walk backwards, so all triggers activated by a trigger have already been
		// processed
		for (AnalysisTrigger trigger : CollectionUtils.reverse(sortedTriggers)) {
			// Overall cost is the own cost plus the overall costs of activated triggers; for
			// example own cost 5 with two activated triggers costing 3 and 4 gives 12.
			int cost = trigger.getExpectedCost().getCost();
			for (String writeStore : trigger.getWriteStores()) {
				if (!triggersForDelta.containsCollection(writeStore)) {
					continue;
				}
				for (AnalysisTrigger activatedTrigger : triggersForDelta.getCollection(writeStore)) {
					// A trigger activated through several written stores is counted once per
					// store, and shared downstream triggers are counted once per path.
					cost += activatedTrigger.getExpectedOverallCost();
					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
					trigger.addTransitiveWriteBlockingReadStores(
							activatedTrigger.getTransitiveWriteBlockingReadStores());
				}
			}
			trigger.setExpectedOverallCost(cost);
			// The trigger's own stores are added after merging the activated triggers' stores, so
			// both end up in the transitive sets.
			fillWriteBlockingStores(trigger);
			for (String outputStore : trigger.getExpectedDeltaStoreNames()) {
				// Registration comes after this trigger's cost is computed, so only earlier
				// triggers in the sorted order can see it as activated.
				triggersForDelta.add(outputStore, trigger);
			}
		}
	}

	/**
	 * Fills the write-blocking store lists for the given trigger, i.e. which
	 * branching stores (read + written) should be blocked during execution, and
	 * which read-only stores could be read from in older commits.
	 */
	private void fillWriteBlockingStores(AnalysisTrigger trigger) {
		trigger.addTransitiveWriteStores(trigger.getWriteStores());

		// Branching stores that are read are always blocked for writes, regardless of their
		// storage options.
		trigger.addTransitiveWriteBlockingReadStores(trigger.getReadBranchingLayerStores());

		for (String store : trigger.getReadOnlyStores()) {
			// Read-only stores that are neither branched nor commit isolated can change across
			// commits, so reads from them must block writes.
			if (!isCommitIsolated(store)) {
				trigger.addTransitiveWriteBlockingReadStores(Collections.singleton(store));
			}
		}

		for (String store : trigger.getWriteStores()) {
			if (!isCommitIsolated(store)) {
				// Written stores that are shared across commits must be blocked across commits.
				trigger.addCrossCommitWriteBlockingStore(store);
			}
		}
	}

	/**
	 * Determines whether a store is branched or commit isolated.
	 */
	private boolean isCommitIsolated(String store) throws AssertionError {
		SchemaEntry entry = projectSchema.getEntry(store);
		// A store missing from the schema fails this assertion instead of being treated as shared.
		CCSMAssert.isNotNull(entry,
				"Entry should not be null here, as this was checked in earlier stages of the compiler!");

		// A store counts as isolated if it has either option; only stores with neither are treated
		// as shared across commits.
		return entry.usesOption(EStorageOption.BRANCHED) || entry.usesOption(EStorageOption.COMMIT_ISOLATED);
	}
}
