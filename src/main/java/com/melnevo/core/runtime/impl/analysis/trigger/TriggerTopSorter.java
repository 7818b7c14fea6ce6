package com.melnevo.core.runtime.impl.analysis.trigger;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import org.solmerio.engine.index.core.trigger.AnalysisTrigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the algorithm used to find the order of trigger execution, based on a topological sort of the store
 * dependencies between the triggers.
 */
class TriggerTopSorter {

	private final List<AnalysisTrigger> compiledTriggers = new ArrayList<>();
	/**
	 * The ids of all {@link AnalysisTrigger}s whose outputs are the inputs of the key {@link AnalysisTrigger}.
	 */
	private final SetMap<TriggerId<? extends AnalysisStepBase>, TriggerId<? extends AnalysisStepBase>> dependeesByTrigger = new SetMap<TriggerId<? extends AnalysisStepBase>, TriggerId<? extends AnalysisStepBase>>();

	/** Constructor. */
	public TriggerTopSorter(List<AnalysisTrigger> compiledTriggers) {
		this.compiledTriggers.addAll(compiledTriggers);
	}

	/**
	 * Sorts the compiled triggers topologically by their store dependencies and calculates their expected overall
	 * costs and transitive write stores from that order.
	 * 
	 * @throws TriggerCompilationException
	 *             if a dependency cycle cannot be resolved
	 */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		fillDependeesByTrigger();
		List<AnalysisTrigger> sortedTriggers = performTopSort();
		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/**
	 * Fills {@link #dependeesByTrigger} by going through all {@link #compiledTriggers} and finding other
	 * {@link AnalysisTrigger}s that write output stores that the current trigger reads as input.
	 */
	private void fillDependeesByTrigger() {
		// Only delta-creating writes make dependencies; a write without a delta does not order its
		// readers after its writer.
		SetMap<String, TriggerId<? extends AnalysisStepBase>> writingTriggersByStore = new SetMap<String, TriggerId<? extends AnalysisStepBase>>();
		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : compiledTrigger.getDeltaCreatingWriteStores()) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getId());
			}
		}

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			if (compiledTrigger.isChangeRetriever()) {
				continue;
			}
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				Set<TriggerId<? extends AnalysisStepBase>> writers = writingTriggersByStore.getCollection(inputStore);
				// A store with no writer among these triggers is an external input and adds no
				// edge.
				if (writers != null) {
					dependeesByTrigger.addAll(compiledTrigger.getId(), writers);
				}
			}
		}
	}

	/**
	 * Actually performs the topological sort using the {@link #dependeesByTrigger} relation. Throws an exception if
	 * there is a dependency cycle among the {@link #compiledTriggers}.
	 */
	private List<AnalysisTrigger> performTopSort() throws TriggerCompilationException {
		// Identity semantics, so triggers are removed by reference whatever their equals method
		// does.
		Set<AnalysisTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);
		List<AnalysisTrigger> orderedTriggers = new ArrayList<>();
		while (!triggersLeft.isEmpty()) {
			List<AnalysisTrigger> executableTriggers = findReadyTriggers(triggersLeft);
			if (executableTriggers.isEmpty()) {
				// This always throws. With nothing ready, each remaining trigger still depends on
				// another remaining trigger, so a cycle must exist.
				reportCycle(triggersLeft);
			}

			// All ready triggers are taken out as one layer before their edges are removed, so
			// triggers freed by this layer are only picked up in the next round.
			CollectionUtils.removeAll(triggersLeft, executableTriggers);
			for (AnalysisTrigger trigger : executableTriggers) {
				orderedTriggers.add(trigger);
				for (TriggerId<? extends AnalysisStepBase> key : dependeesByTrigger.getKeys()) {
					dependeesByTrigger.getCollection(key).remove(trigger.getId());
				}
			}
		}
		return orderedTriggers;
	}

	private List<AnalysisTrigger> findReadyTriggers(Set<AnalysisTrigger> triggersLeft) {
		List<AnalysisTrigger> readyTriggers = new ArrayList<>();
		for (AnalysisTrigger trigger : triggersLeft) {
			Set<TriggerId<? extends AnalysisStepBase>> dependees = dependeesByTrigger.getCollection(trigger.getId());
			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}
		return readyTriggers;
	}

	private void reportCycle(Set<AnalysisTrigger> triggersLeft) throws TriggerCompilationException {
		List<TriggerId<? extends AnalysisStepBase>> triggerIds = new ArrayList<>();
		TriggerId<? extends AnalysisStepBase> currentId = CollectionUtils.getAny(triggersLeft).getId();
		// Each remaining trigger still has a remaining dependee, so walking any of them must
		// revisit an id; everything before the first repeated id is the lead-in, not part of the
		// cycle.
		while (!triggerIds.contains(currentId)) {
			triggerIds.add(currentId);
			currentId = CollectionUtils.getAny(dependeesByTrigger.getCollection(currentId));
		}
		while (!triggerIds.getFirst().equals(currentId)) {
			triggerIds.removeFirst();
		}

		List<AnalysisTrigger> triggersInCycle = new ArrayList<>();
		for (TriggerId<? extends AnalysisStepBase> id : triggerIds) {
			compiledTriggers.stream().filter(trigger -> trigger.getId().equals(id)).forEach(triggersInCycle::add);
		}

		Set<String> inputs = new HashSet<>();
		Set<String> outputs = new HashSet<>();
		for (AnalysisTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}

		throw new TriggerCompilationException(
				"Found a cycle in the trigger graph involving the following triggers: " + StringUtils
						.concat(triggersInCycle, ", ") + " Probably the following in/outputs are the problem: " + CollectionUtils
						.intersectionSet(inputs, outputs));
	}

	private static void calculateExpectedOverallCostsAndFillTransitiveStores(List<AnalysisTrigger> sortedTriggers) {
		ListMap<String, AnalysisTrigger> triggersForDelta = new ListMap<>();

		// Reverse order, so the overall costs and transitive stores of all triggers activated by a trigger's deltas
		// are already known when the trigger itself is processed
		for (AnalysisTrigger trigger : sortedTriggers.reversed()) {
			int cost = trigger.getExpectedCost().getCost();
			for (String deltaStore : trigger.getDeltaCreatingWriteStores()) {
				for (AnalysisTrigger activatedTrigger : triggersForDelta
						.getCollectionOrEmpty((deltaStore))) {
					cost += activatedTrigger.getExpectedOverallCost();
					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
				}
			}
			trigger.setExpectedOverallCost(cost);
			// A trigger's own delta-creating writes are added after those of its activated
			// triggers, so its set covers everything its deltas cause to be written.
			trigger.addTransitiveWriteStores(trigger.getDeltaCreatingWriteStores());
			for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
				triggersForDelta.add(deltaName, trigger);
			}
		}
	}

}
