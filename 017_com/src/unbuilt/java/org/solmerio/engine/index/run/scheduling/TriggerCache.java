package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.IProjectId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maintains a cache of parsed triggers that is initialized from the most recent
 * trigger files of a project.
 */
public class TriggerCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The four lookup structures are filled together by insertTrigger() and cleared together by
	 * reload(), so they always describe the same set of triggers.
	 */
	private final List<AnalysisTrigger> periodicTriggers = new ArrayList<>();
	private final List<AnalysisTrigger> externalDataTriggers = new ArrayList<>();
	private final Map<String, ITrigger> triggersByName = new HashMap<>();
	private final ListMap<String, AnalysisTrigger> triggersByDelta = new ListMap<>();
	private final String projectId;
	private final IndexLayer indexLayer;

	/** Creates the cache of the triggers of the given project. */
	public TriggerCache(IProjectId projectId, IndexLayer indexLayer) throws StorageException, TriggerCompilationException {
		this(projectId.toString(), indexLayer);
	}

	/**
	 * Constructor. Loads the triggers of the given project.
	 * 
	 * @throws TriggerCompilationException
	 *             if triggers could not be compiled.
	 */
	public TriggerCache(String projectId, IndexLayer indexLayer)
			throws StorageException, TriggerCompilationException {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		loadTriggers();
	}

	/**
	 * Constructor for tests.
	 * 
	 * @param trigger
	 *            single AnalysisTrigger to be used for all lookups from the
	 *            cache for easier test setup.
	 */
	public TriggerCache(AnalysisTrigger trigger) {
		// With no project or index layer, loadTriggers() returns at once and findTrigger() never
		// reloads, so lookups see only this trigger and privileged triggers.
		this.projectId = null;
		this.indexLayer = null;
		insertTrigger(trigger);
	}

	/** Returns the trigger object for the provided scheduled job. */
	public synchronized ITrigger getTrigger(ScheduledJob scheduledJob)
			throws TriggerCompilationException {
		return getTrigger(scheduledJob.getJob());
	}

	/** Returns the trigger object for the provided job. */
	public synchronized ITrigger getTrigger(JobDescriptor job)
			throws TriggerCompilationException {
		return getTrigger(job.getTriggerName(), job.getTriggerType(),
				job.getProjectName());
	}

	/** Returns the trigger object for the provided job parameters. */
	public synchronized ITrigger getTrigger(String triggerName,
			ETriggerType triggerType, String projectName)
			throws TriggerCompilationException {
		// The null return only satisfies the supplier type. It is reached only if fail() returns,
		// and then orElseThrow throws a NullPointerException for the null.
		return findTrigger(triggerName, triggerType, projectName)
				.orElseThrow(() -> {
					CCSMAssert.fail("Fatal error. Trigger " + triggerName
							+ " in project " + projectName + " of type "
							+ triggerType + " was null, but was not expected to be!");
					return null;
				});
	}

	/** Returns the trigger object for the provided job parameters. */
	public synchronized Optional<ITrigger> findTrigger(JobDescriptor job) throws TriggerCompilationException {
		return findTrigger(job.getTriggerName(), job.getTriggerType(), job.getProjectName());
	}

	/** Returns the trigger object for the provided job parameters. */
	private synchronized Optional<ITrigger> findTrigger(String triggerName,
			ETriggerType triggerType, String projectName)
			throws TriggerCompilationException, AssertionError {

		ITrigger trigger = triggersByName.get(triggerName);

		// Even if the trigger is known, we might not have created it yet.
		if (trigger == null && triggerType == ETriggerType.PRIVILEGED) {
			trigger = PrivilegedTriggerBase.createTrigger(triggerName);
			triggersByName.put(triggerName, trigger);
		}

		// Misses are not cached, so every lookup of an unknown name causes another full reload
		// that clears and rebuilds all lookup structures.
		if (trigger == null && this.projectId != null
				&& this.indexLayer != null) {
			LOGGER.warn("Trigger " + triggerName + " was missing in project "
					+ projectName + ". Attempting trigger reload!");
			reload();
			trigger = triggersByName.get(triggerName);
		}

		if (trigger == null) {
			LOGGER.warn("Fatal error. Trigger " + triggerName + " in project "
					+ projectName + " was null!");
		}

		// Empty when the name is still unknown after the reload; getTrigger() turns this into an
		// assertion failure.
		return Optional.ofNullable(trigger);
	}

	/** Load triggers from storage */
	private synchronized void loadTriggers()
			throws StorageException, TriggerCompilationException {
		// The maintenance project and the test instance always end up with an empty cache.
		if (projectId == null || indexLayer == null
				|| SchedulingConstants.isMaintenance(projectId)) {
			// Don't load triggers for the maintenance project.
			return;
		}

		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer
				.openGlobalStorageSystem();

		PairList<String, String> triggerDescriptions = projectStorageSystem
				.openProjectIndex(TriggerIndex.class, null).getAllEntries();

		// A single empty name or description stops the whole load. Nothing is compiled, the error
		// is only logged, and the cache stays empty.
		Optional<String> emptyTriggersMessage = getEmptyTriggerErrorMessage(
				projectId, triggerDescriptions);
		if (emptyTriggersMessage.isPresent()) {
			LOGGER.error(emptyTriggersMessage.get());
			return;
		}

		// Compilation finishes before any insertion, so a compilation failure leaves the cache
		// empty. The constructor propagates it, while reload() logs it.
		List<AnalysisTrigger> triggers = new TriggerCompiler(
				projectStorageSystem.getSchema(), globalStorageSystem.getSchema()).compile(triggerDescriptions);

		for (AnalysisTrigger trigger : triggers) {
			insertTrigger(trigger);
		}
	}

	/** Insert a trigger into the maps used for lookups. */
	private void insertTrigger(AnalysisTrigger trigger) {
		// A second trigger with the same name replaces the first here, but both stay in the delta,
		// periodic and external-data lists.
		triggersByName.put(trigger.getName(), trigger);

		// A trigger is listed under every delta store it expects, so it can appear under several
		// keys.
		for (String delta : trigger.getExpectedDeltaStoreNames()) {
			triggersByDelta.add(delta, trigger);
		}

		if (trigger.isPeriodic()) {
			periodicTriggers.add(trigger);
		}

		if (trigger.isExternalDataTrigger()) {
			externalDataTriggers.add(trigger);
		}
	}

	/**
	 * Create human-readable feedback for empty trigger names or descriptions.
	 * 
	 * @param triggerDescriptions
	 *            PairList in form of [triggerName:triggerDescription]
	 * 
	 * @return Optional of error message with description of all empty entries.
	 *         Returns Optional.empty() if entries are valid.
	 */
	private static Optional<String> getEmptyTriggerErrorMessage(String project,
			PairList<String, String> triggerDescriptions) {

		List<String> errors = new ArrayList<>();
		for (Pair<String, String> triggerDescription : triggerDescriptions) {

			String name = triggerDescription.getFirst();
			String description = triggerDescription.getSecond();

			// Checked first so an entry with both parts empty yields one message instead of two.
			if (StringUtils.isEmpty(name) && StringUtils.isEmpty(description)) {
				errors.add("Fatal: Empty name and empty description");
				continue;
			}
			if (StringUtils.isEmpty(name)) {
				errors.add("Empty name for description: " + description);
				continue;
			}
			if (StringUtils.isEmpty(description)) {
				errors.add("Empty description for trigger: " + name);
			}
		}

		if (errors.isEmpty()) {
			return Optional.empty();
		}

		StringBuilder errorMessage = new StringBuilder();
		// Example: project "p" with one entry ("", "x") gives "Empty triggers for p:\nEmpty name
		// for description: x".
		errorMessage.append("Empty triggers for ").append(project).append(":");
		for (String error : errors) {
			errorMessage.append("\n").append(error);
		}

		return Optional.of(errorMessage.toString());
	}

	/** Returns all triggers with a periodic trigger rule. */
	public synchronized List<AnalysisTrigger> getPeriodicTriggers() {
		// Returns a copy of the internal list, so a reload() does not change it under the caller.
		return new ArrayList<>(periodicTriggers);
	}

	/** Returns all triggers with a external data trigger rule. */
	public synchronized List<AnalysisTrigger> getExternalDataTriggers() {
		return new ArrayList<>(externalDataTriggers);
	}

	/**
	 * Return the set of all delta stores read by any trigger (based on the
	 * configuration files, not the store directory contents).
	 */
	public synchronized Set<String> getAllDeltaStores() {
		// Only contains stores named by the currently loaded triggers, so it is empty after a
		// failed load.
		return triggersByDelta.getKeys();
	}

	/**
	 * Return all triggers that should consume (among others) the provided delta
	 * store.
	 */
	public synchronized List<AnalysisTrigger> getTriggersConsumingDelta(
			String storeName) {
		// Unknown store names yield an empty list, not null.
		return triggersByDelta.getCollectionOrEmpty(storeName);
	}

	/** Reload trigger compilations. */
	public synchronized void reload() {
		// Clearing before loading means a failed load leaves an empty cache, not stale triggers.
		periodicTriggers.clear();
		externalDataTriggers.clear();
		triggersByName.clear();
		triggersByDelta.clear();

		try {
			loadTriggers();
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Reloading of trigger data failed: " + e.getMessage(),
					e);
		}
	}
}
