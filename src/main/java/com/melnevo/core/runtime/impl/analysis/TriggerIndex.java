package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import org.solmerio.engine.index.run.progress.EAnalysisState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.SetMap;
import org.jspecify.annotations.Nullable;

/** Index containing all triggers of a certain project. */
@Index(
		name = TriggerIndex.INDEX_NAME,
		options = EStorageOption.NO_ROLLBACK,
		valueClassNames = "com.melnevo.index.check.CheckOptionStore"
)
public class TriggerIndex implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "trigger";

	/** Storage for triggers by ID. */
	private final SimpleCrudIndex<TriggerId<? extends AnalysisStepBase>, TriggerDescription> triggerDelegate;

	/** Storage for post revision analysis triggers by analysis state. */
	private final SimpleCrudIndex<EAnalysisState, Set<TriggerId<? extends IPostRevisionAnalysisTrigger>>> postRevisionTriggersDelegate;

	/** Storage for post build completeness analysis triggers by ID. */
	private final KeysOnlyIndex<TriggerId<? extends ChangeSynchronizerAnalysisStep>> postBuildCompletenessTriggersDelegate;

	/** Constructor */
	public TriggerIndex(IStore store) {
		// Each delegate gets its own named partition of the same store, so keys of the three maps
		// never collide.
		triggerDelegate = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "trigger-descriptions"),
				ISerializer.forSerializable(),
				ISerializer.forSerializable()
		);
		// States are keyed by ordinal, so reordering EAnalysisState constants would remap stored
		// entries. Trigger IDs in each set are stored as strings.
		postRevisionTriggersDelegate = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "post-revision-triggers"),
				ISerializer.forEnumOrdinal(EAnalysisState.class),
				ISerializer.forSet(TriggerId.stringSerializer(IPostRevisionAnalysisTrigger.class).andThen(ISerializer.forString()))
		);
		// Keys only: presence of a trigger ID is the whole record, with no value stored.
		postBuildCompletenessTriggersDelegate = KeysOnlyIndex.of(
				new DelegatingPartitionStore(store, "post-build-completeness-triggers"),
				ISerializer.forSerializable()
		);
	}

	/** Returns the post revision analysis triggers to execute. */
	public Set<TriggerId<? extends IPostRevisionAnalysisTrigger>> getPostRevisionAnalysisTriggers(
			EAnalysisState analysisState) throws StorageException {
		// A state with no stored entry yields an empty set rather than an empty Optional.
		return this.postRevisionTriggersDelegate.get(analysisState).orElseGet(Set::of);
	}

	/** Returns the post build completeness analysis triggers to execute. */
	public List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> getPostBuildCompletenessAnalysisTriggers()
			throws StorageException {
		return postBuildCompletenessTriggersDelegate.listKeys();
	}

	/** Updates the post revision triggers to run. */
	public void setPostRevisionAnalysisTriggers(
			SetMap<EAnalysisState, TriggerId<? extends IPostRevisionAnalysisTrigger>> triggersByAnalysisState)
			throws StorageException {
		// Writes every state contained in the map. States absent from the map keep any earlier
		// stored set, because nothing is cleared here.
		postRevisionTriggersDelegate.put(triggersByAnalysisState.getRaw());
	}

	/** Adds the given post revision analysis trigger to the triggers run in the given analysis state. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends IPostRevisionAnalysisTrigger> triggerClass) throws StorageException {
		Set<TriggerId<? extends IPostRevisionAnalysisTrigger>> triggers = new HashSet<>(
				getPostRevisionAnalysisTriggers(analysisState));
		if (triggers.add(TriggerId.of(triggerClass, null))) {
			postRevisionTriggersDelegate.put(analysisState, triggers);
		}
	}

	/**
	 * Adds a post build completeness analysis trigger to run.
	 */
	public void addPostBuildCompletenessAnalysisTrigger(
			TriggerId<? extends ChangeSynchronizerAnalysisStep> postBuildCompletenessTriggerId)
			throws StorageException {
		// Storing an ID that is already present adds no second entry, because keys are unique.
		postBuildCompletenessTriggersDelegate.storeKey(postBuildCompletenessTriggerId);
	}

	/** Removes all triggers. */
	public void removeAllTriggers() throws StorageException {
		// Trigger descriptions, post-revision sets and post-build-completeness triggers are removed.
		triggerDelegate.clear();
		postRevisionTriggersDelegate.clear();
		postBuildCompletenessTriggersDelegate.clear();
	}

	/** Sets the triggers to the given ones. */
	public void setTriggers(Collection<TriggerDescription> triggerDescriptions) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two descriptions share a trigger ID.
		// Existing triggers with other IDs are kept, not replaced.
		triggerDelegate.put(triggerDescriptions
				.stream()
				.collect(
						Collectors.toMap(TriggerDescription::getTriggerId, Function.identity())
				));
	}

	/** Returns all configured triggers. */
	public List<TriggerDescription> getAllTriggers() throws StorageException {
		// Copied into a new list so callers can modify the result.
		return new ArrayList<>(triggerDelegate.getEntries().getSecondList());
	}

	/** Returns all configured triggerIds. */
	public Collection<TriggerId<? extends AnalysisStepBase>> getAllTriggerIds() throws StorageException {
		return triggerDelegate.getKeys();
	}

	/** Returns a single trigger by its ID */
	public Optional<TriggerDescription> getTrigger(
			TriggerId<? extends AnalysisStepBase> triggerId
	) throws StorageException {
		return triggerDelegate.get(triggerId);
	}

	/**
	 * Returns triggers for the given trigger ids
	 */
	public List<@Nullable TriggerDescription> getTriggers(
			List<? extends TriggerId<? extends AnalysisStepBase>> triggerIds
	) throws StorageException {
		// The result is aligned with the requested IDs, and an unknown ID yields a null element.
		return triggerDelegate.get(new ArrayList<TriggerId<? extends AnalysisStepBase>>(triggerIds));
	}

	/** Set a single trigger. */
	public void setTrigger(TriggerDescription triggerDescription) throws StorageException {
		triggerDelegate.put(triggerDescription.getTriggerId(), triggerDescription);
	}

	/** Removes a single trigger with the given ID. */
	public void removeTrigger(TriggerId<? extends AnalysisStepBase> id) throws StorageException {
		triggerDelegate.remove(id);
	}

}
