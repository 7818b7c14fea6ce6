package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.jetbrains.annotations.TestOnly;

/**
 * Class that caches and compiles triggers.
 */
public class TriggerCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The cached periodic triggers */
	private final List<AnalysisTrigger> periodicTriggers = new ArrayList<AnalysisTrigger>();

	/** The cached external data triggers */
	private final List<AnalysisTrigger> externalDataTriggers = new ArrayList<AnalysisTrigger>();
	/**
	 * These triggers must wait for build completeness before they execute.
	 */
	private final List<AnalysisTrigger> postBuildCompletenessTriggers = new ArrayList<AnalysisTrigger>();

	/**
	 * List of compiled parallel privileged triggers.
	 */
	private final List<ITrigger> parallelPrivilegedTriggers = new ArrayList<>();

	/**
	 * Maps trigger IDs to the trigger instances.
	 */
	private final Map<TriggerId<?>, ITrigger> triggersById = new HashMap<TriggerId<?>, ITrigger>();

	/**
	 * Maps delta store names to the triggers that expect these delta stores.
	 */
	private final ListMap<String, AnalysisTrigger> triggersByDelta = new ListMap<>();

	private final InternalProjectId projectId;

	private final IndexLayer indexLayer;

	public TriggerCache(InternalProjectId projectId, IndexLayer indexLayer) throws StorageException, TriggerCompilationException {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		loadTriggers();
	}

	@TestOnly
	public TriggerCache(AnalysisTrigger... triggers) {
		this(Arrays.asList(triggers));
	}

	@TestOnly
	public TriggerCache(Collection<AnalysisTrigger> triggers) {
		// Without a project or index layer, loading and reload-on-miss are disabled, so only the
		// triggers given here are known.
		this.projectId = null;
		this.indexLayer = null;
		triggers.forEach(this::insertTrigger);
	}

	/** Gets the trigger of the given job. */
	public synchronized ITrigger getTrigger(ScheduledJob scheduledJob) throws TriggerCompilationException {
		return getTrigger(scheduledJob.getJob());
	}

	/** Gets the trigger of the given job. */
	public synchronized ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerId(), job.getInternalProjectId());
	}

	/**
	 * Gets the trigger with the given id. If it is not contained, an exception is
	 * thrown
	 */
	public synchronized ITrigger getTrigger(TriggerId<?> triggerId, InternalProjectId projectId)
			throws TriggerCompilationException {
		return findTrigger(triggerId, projectId).orElseThrow(() -> {
			// The fail call is expected to throw. The throw null only satisfies the compiler,
			// since the lambda must produce an exception.
			CCSMAssert.fail(
					"Fatal error. Trigger %s in project %s was null, but was not expected to be!".formatted(triggerId,
							projectId));
			throw null;
		});
	}

	/** Finds the trigger of the given job. */
	public synchronized Optional<ITrigger> findTrigger(JobDescriptor job) throws TriggerCompilationException {
		return findTrigger(job.getTriggerId(), job.getInternalProjectId());
	}

	/**
	 * Gets the trigger with the given id.
	 *
	 * @return the trigger, or an empty optional if it doesn't exist
	 */
	@SuppressWarnings("unchecked")
	public synchronized Optional<ITrigger> findTrigger(TriggerId<?> triggerId, InternalProjectId projectId)
			throws TriggerCompilationException, AssertionError {
		ITrigger trigger = triggersById.get(triggerId);

		// Privileged triggers are not loaded from the index. They are created lazily on first
		// lookup and kept, so their state survives later lookups.
		if (trigger == null && triggerId.getTriggerType() == ETriggerType.PRIVILEGED) {
			trigger = PrivilegedTrigger.createTrigger(triggerId.as(PrivilegedTriggerBase.class));
			triggersById.put(triggerId, trigger);

			// Maintenance-parallel privileged triggers are also listed separately, but only when
			// they are first created here.
			if (trigger.getConcurrency() == ETriggerConcurrency.MAINTENANCE_PARALLEL) {
				parallelPrivilegedTriggers.add(trigger);
			}
		}

		// A missing analysis trigger causes a full reload. This clears all cached triggers,
		// including privileged ones and their state. The lookup is then retried once.
		if (trigger == null && this.projectId != null && indexLayer != null) {
			LOGGER.warn("Trigger {} was missing in project {}. Attempting trigger reload!", triggerId, projectId);
			reload();
			trigger = triggersById.get(triggerId);
		}

		if (trigger == null) {
			LOGGER.warn("Fatal error. Trigger {} in project {} was null!", triggerId, projectId);
		}

		return Optional.ofNullable(trigger);
	}

	/**
	 * Loads and compiles the project triggers.
	 */
	private synchronized void loadTriggers() throws StorageException, TriggerCompilationException {
		if (projectId == null || indexLayer == null) {
			return;
		}

		// Maintenance projects have no stored analysis triggers, so only privileged triggers ever
		// appear for them.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return;
		}

		ProjectStorageSystem projectStorageSystem = this.indexLayer.openProjectStorageSystem(this.projectId);
		SchemaAwareStorageSystem globalStorageSystem = this.indexLayer.openGlobalStorageSystem();

		List<TriggerDescription> triggerDescriptions = projectStorageSystem
				.openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(projectStorageSystem.getSchema(), globalStorageSystem.getSchema()).compile(triggerDescriptions);
		for (AnalysisTrigger trigger : triggers) {
			insertTrigger(trigger);
		}
	}

	private void insertTrigger(AnalysisTrigger trigger) {
		// A trigger with an already-known ID replaces the map entry, but it is still appended
		// again to the lists and the delta map.
		triggersById.put(trigger.getId(), trigger);
		for (String delta : trigger.getExpectedDeltaStoreNames()) {
			triggersByDelta.add(delta, trigger);
		}
		if (trigger.isPeriodic()) {
			periodicTriggers.add(trigger);
		}
		if (trigger.isExternalDataTrigger()) {
			externalDataTriggers.add(trigger);
		}
		if (trigger.shouldRunPostBuildCompleteness()) {
			postBuildCompletenessTriggers.add(trigger);
		}
	}

	/** Returns the periodic triggers. */
	public synchronized List<AnalysisTrigger> getPeriodicTriggers() {
		// This is a copy of the internal list, so a reload does not change it under the caller.
		return new ArrayList<>(periodicTriggers);
	}

	/** Returns the external data triggers. */
	public synchronized List<AnalysisTrigger> getExternalDataTriggers() {
		return new ArrayList<>(externalDataTriggers);
	}

	/** Returns triggers that must wait for completeness before they execute. */
	public synchronized List<AnalysisTrigger> getPostBuildCompletenessTriggers() {
		return postBuildCompletenessTriggers;
	}

	/** Returns the parallel privileged triggers. */
	public synchronized List<ITrigger> getParallelPrivilegedTriggers() {
		return parallelPrivilegedTriggers;
	}

	/**
	 * Returns a set containing all names of delta stores used by the contained
	 * triggers.
	 */
	public synchronized Set<String> getAllDeltaStores() {
		return triggersByDelta.getKeys();
	}

	/** Returns the triggers consuming the given delta. */
	public synchronized List<AnalysisTrigger> getTriggersConsumingDelta(String storeName) {
		return triggersByDelta.getCollectionOrEmpty(storeName);
	}

	/**
	 * Reloads the triggers. Note: The trigger states of privileged triggers will be
	 * lost!
	 */
	public synchronized void reload() {
		// The list of parallel privileged triggers is cleared together with the ID map that
		// holds those same triggers.
		parallelPrivilegedTriggers.clear();
		periodicTriggers.clear();
		externalDataTriggers.clear();
		postBuildCompletenessTriggers.clear();
		triggersById.clear();
		triggersByDelta.clear();
		try {
			loadTriggers();
		} catch (StorageException | TriggerCompilationException e) {
			// On failure, the cache stays partly or entirely empty until the next reload.
			LOGGER.error("Reloading of trigger data failed: " + e.getMessage(), e);
		}
	}
}
