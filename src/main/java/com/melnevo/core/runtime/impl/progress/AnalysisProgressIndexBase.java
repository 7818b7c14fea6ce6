package com.melnevo.core.runtime.impl.progress;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;

import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndex;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the analysis state and progress of a project
 * 
 */
public abstract class AnalysisProgressIndexBase extends IndexBase
		implements IRollbackableIndex {

	/**
	 * Prefix that marks a commit set as a trigger's pre-announcements, so that
	 * loadPreAnnouncements can find these sets again and recover each trigger name by stripping
	 * the prefix.
	 */
	private static final String PRE_ANNOUNCEMENTS_KEY_PREFIX = "pre-announcements-";

	private final DurableCollectionIndex<CommitDescriptor> commitDescriptorDurableCollectionDelegate;

	private final DurableCollectionIndex<ScheduledJob> scheduledJobDurableCollectionDelegate;

	private final DurableCollectionIndex<JobDescriptor> jobDescriptorDurableCollectionDelegate;

	private final DurableCollectionIndex<String> stringDurableCollectionDelegate;

	/**
	 * Delegate for the collections of callers that name their collections themselves (see
	 * {@link #createLocalDurableSet(String)}); kept apart from the named collections above.
	 */
	private final DurableCollectionIndex<Object> genericDurableCollectionDelegate;

	/**
	 * The analysis progress per revision.
	 */
	private final SimpleCrudIndex<ESingletonKey, ArrayList<RevisionAnalysisProgress>> analysisProgressIndex;

	/** Current analysis state. */
	private final SimpleCrudIndex<ESingletonKey, EAnalysisState> analysisStateIndex;

	/**
	 * The current state of all branches.
	 */
	private final ValueIndex<BranchAnalysisStateBase<?>> branchAnalysisStateIndex;

	/**
	 * The ETag of the {@link #analysisProgressIndex} and the salt used to compute
	 * it.
	 */
	private final SimpleCrudIndex<EETagKey, String> analysisEtagIndex;

	/** Compound key for the etag index. */
	@IndexValueClass
	private enum EETagKey {
		/** etag of the {@link #analysisProgressIndex} */
		STATE,

		/** The salt used for the ETag computation. */
		SALT
	}

	/** Constructor */
	protected AnalysisProgressIndexBase(IStore store) {
		super(store);

		// Each delegate gets its own partition, so collection names such as "workDone" and
		// "workOpen" can't clash with the singleton and branch-state indexes in the same store.
		commitDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-commit-descriptor"));
		scheduledJobDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-scheduled-jobs"));
		jobDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-job-descriptors"));
		stringDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-string"));
		genericDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-generic"));
		analysisProgressIndex = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "analysis-progress"), ISerializer.forSerializable());
		// The state is stored by enum ordinal, so reordering or inserting EAnalysisState constants
		// changes the meaning of values that are already persisted.
		analysisStateIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "analysis-state"),
				ISerializer.forEnumOrdinal(EAnalysisState.class));
		branchAnalysisStateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, "branch-analysis-state"));
		// The etag and its salt share one partition, keyed by the ordinal of EETagKey, so the
		// order of STATE and SALT must not change.
		this.analysisEtagIndex = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "analysis-etag"), ISerializer.forEnumOrdinal(EETagKey.class),
				ISerializer.forString());
	}

	/** Opens the appropriate index for the given project ID. */
	public static AnalysisProgressIndexBase open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// Maintenance projects use the single global index, while every other project gets its own
		// non-historized index.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class);
		} else {
			return indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
		}
	}

	/**
	 * Returns a list of all the stored {@link RevisionAnalysisProgress}.
	 */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// An index that has never been written yields an empty list, never null.
		return CollectionUtils.emptyIfNull(analysisProgressIndex.get(ESingletonKey.INSTANCE).orElse(null));
	}

	/** Stores the given analysis progress and updates the etag accordingly. */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		analysisProgressIndex.put(ESingletonKey.INSTANCE, new ArrayList<RevisionAnalysisProgress>(progress));
		// The etag is recomputed on every write, so it changes whenever the progress, the newest
		// log entry or the salt changes.
		analysisEtagIndex.put(EETagKey.STATE, computeEtag(progress, newestLogEntryRepresentation));
	}

	/** Generates the etag based on the given data. */
	private String computeEtag(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// The etag input is the newest log entry, then the salt, then commit string and work done
		// for each revision in list order. The same progress in a different order therefore gives
		// a different etag. The 64-bit xxhash is rendered as unsigned hex, with no zero padding.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.commit().toString()).append(analysisProgress.workDone());
		}
		return Long.toHexString(XXHashUtils.xxhash64(builder.toString()));
	}

	/** Retrieves the ETag salt or creates it if not yet existent. */
	private String getETagSalt() throws StorageException {
		Optional<String> salt = analysisEtagIndex.get(EETagKey.SALT);
		// The salt is created lazily on first use. Rollback calls updateETagSalt directly, so a
		// salt set there is picked up here.
		if (salt.isEmpty()) {
			return updateETagSalt();
		}
		return salt.get();
	}

	/** Creates a new ETag salt and persists it. */
	private String updateETagSalt() throws StorageException {
		// The salt is a fresh 20-character random string. Replacing it makes every later etag
		// differ from all etags handed out before, even when the progress data is identical.
		String salt = StringUtils.randomString(20);
		analysisEtagIndex.put(EETagKey.SALT, salt);
		return salt;
	}

	/** Returns the current analysis state. */
	public EAnalysisState getAnalysisState() throws StorageException {
		// With no stored state, the project counts as being in its initial analysis.
		return analysisStateIndex.get(ESingletonKey.INSTANCE).orElse(EAnalysisState.INITIAL_ANALYSIS);
	}

	/**
	 * Returns the ETag for the current analysis state or an empty string in case
	 * the ETag wasn't yet stored.
	 */
	public String getAnalysisStateEtag() throws StorageException {
		// Before the first setProgress the result is "", which differs from any computed hex etag.
		return analysisEtagIndex.get(EETagKey.STATE).orElse("");
	}

	/** Sets the new analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		analysisStateIndex.put(ESingletonKey.INSTANCE, state);
	}

	/** Stores the analysis state of the given branch. */
	public void storeBranchAnalysisState(String branchName, BranchAnalysisStateBase<?> state) throws StorageException {
		// Writing again under the same branch name replaces that branch's previous state.
		branchAnalysisStateIndex.setValue(branchName, state);
	}

	/** Retrieves the current state of all branches. */
	public Map<String, BranchAnalysisStateBase<?>> loadAllBranchAnalysisStates() throws StorageException {
		return branchAnalysisStateIndex.getAllEntries().toMap();
	}

	/**
	 * Creates (or loads) a durable set to store the pre-announced
	 * {@link CommitDescriptor}s of a trigger in
	 */
	public DurableSet<CommitDescriptor> createDurablePreAnnouncementSet(String triggerName) throws StorageException {
		return commitDescriptorDurableCollectionDelegate
				.createLocalDurableSet(PRE_ANNOUNCEMENTS_KEY_PREFIX + triggerName);
	}

	/**
	 * Creates (or loads) a durable set to store the {@link CommitDescriptor}s whose
	 * open cost is ignored.
	 */
	DurableSet<CommitDescriptor> createOpenCostIgnoredCommitsSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableSet("openCostIgnoredCommits");
	}

	/**
	 * Creates (or loads) a durable set to store the amount of work done for each
	 * {@link CommitDescriptor}
	 */
	DurableCounterSet<CommitDescriptor> createWorkDoneSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workDone");
	}

	/**
	 * Creates (or loads) a durable set to store the amount of work enqueued for
	 * each {@link CommitDescriptor}
	 */
	DurableCounterSet<CommitDescriptor> createWorkOpenSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workOpen");
	}

	/**
	 * Creates (or loads) a durable set to store the currently assigned
	 * {@link ScheduledJob}s of Melnevo
	 */
	public DurableSet<ScheduledJob> createAssignedJobsSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("assignedJobs");
	}

	/**
	 * Creates (or loads) a durable set to store the currently queued
	 * {@link ScheduledJob}s of Melnevo
	 */
	public DurableSet<ScheduledJob> createJobQueueSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("jobQueue");
	}

	/**
	 * Creates (or loads) a durable set to store the currently non-scheduled
	 * triggers (periodic jobs that are done)
	 */
	public DurableSet<String> createExhaustedTriggersSet() throws StorageException {
		return stringDurableCollectionDelegate.createLocalDurableSet("nonScheduledTriggers");
	}

	/**
	 * Returns a distributed durable list for the list of triggers scheduled by
	 * applications.
	 */
	public DurableDistributedList<String> createExternallyScheduledTriggersSet(
			InternalProjectId projectId, IMessageBroker messageBroker) {
		return stringDurableCollectionDelegate.createDistributedDurableList("externallyScheduledTriggers", projectId,
				messageBroker);
	}

	/**
	 * Returns a distributed durable list for the list jobs that were scheduled by
	 * applications.
	 */
	public DurableDistributedList<JobDescriptor> createExternallyScheduledJobsSet(
			InternalProjectId projectId, IMessageBroker messageBroker) {
		return jobDescriptorDurableCollectionDelegate.createDistributedDurableList("externallyScheduledJobs", projectId,
				messageBroker);
	}

	/**
	 * Returns the counting set used to keep track of how often each periodic job has
	 * been executed
	 */
	public DurableCounterSet<String> createPeriodicExecutionCountsSet() throws StorageException {
		return stringDurableCollectionDelegate.createLocalDurableCounterSet("periodicExecutionCounts");
	}

	/** Returns the pre-announcement sets by the name of their trigger. */
	public Map<String, DurableSet<CommitDescriptor>> loadPreAnnouncements() throws StorageException {
		Map<String, DurableSet<CommitDescriptor>> preAnnouncements = commitDescriptorDurableCollectionDelegate
				.getCreatedLocalDurableSets(PRE_ANNOUNCEMENTS_KEY_PREFIX);
		// Keys are turned back into trigger names; for example "pre-announcements-nightly" maps to
		// "nightly".
		return CollectionUtils.map(preAnnouncements, key -> StringUtils.stripPrefix(key, PRE_ANNOUNCEMENTS_KEY_PREFIX),
				Function.identity());
	}

	/**
	 * Creates (or loads) the durable set with the given name. The caller chooses the element type; it must be the
	 * same whenever the set is opened.
	 */
	@SuppressWarnings("unchecked")
	public <T> DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		return (DurableSet<T>) genericDurableCollectionDelegate.createLocalDurableSet(name);
	}

	/**
	 * Creates (or loads) the durable counter set with the given name. The caller chooses the element type; it must be
	 * the same whenever the set is opened.
	 */
	@SuppressWarnings("unchecked")
	public <T> DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
		return (DurableCounterSet<T>) genericDurableCollectionDelegate.createLocalDurableCounterSet(name);
	}

	/**
	 * Returns the distributed durable list with the given name, shared by all servers. The caller chooses the element
	 * type; it must be the same whenever the list is opened.
	 */
	public <T> DurableDistributedList<T> createDistributedDurableList(String name, IMessageBroker messageBroker) {
		return new DurableDistributedList<>(new DelegatingPartitionStore(store, "durable-generic-list:" + name));
	}

	/** Rolls back with a fresh rollback id (see {@link #performRollback(Map, UUID)}). */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		performRollback(timestampByBranch, UUID.randomUUID());
	}

	/**
	 * Moves the analysis state back (to the initial analysis if a branch is rolled back entirely) and changes the
	 * etag salt.
	 */
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// A timestamp of 0 for a branch means it is rolled back entirely.
		if (timestampByBranch.containsValue(0L)) {
			// in case any branch is completely deleted, we just reset the state
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			// otherwise, we need to go through the state transition
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}
		// A new salt makes the next computed etag differ from every etag given out before the
		// rollback, even if the progress is recomputed to the same values.
		updateETagSalt();
	}

}
