/*
 * Turns raw tracked findings into extended findings that carry the finding type name, the tasks
 * referencing each finding grouped by task status, user-resolved blacklist info and external
 * properties. fromFindingDelta enhances each of the three lists of a delta with shared lookups and
 * attaches a findings summary to each list and to the combined added-or-changed list.
 * fromTrackedFindings and the public buildLookup go through an ExtendedFindingLookup, which
 * bundles the type descriptions, the finding-to-task map and the user alias lookup. Every path
 * ends in enhanceFindings. It drops findings whose code scope and type id have no type description
 * and logs one warning with counts per type.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.ExternalFindingExclusionPolicy;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility class for extended tracked findings. */
public final class ExtendedTrackedFindingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps the given {@link FindingDelta} into an {@link ExtendedFindingDelta} by augmenting the raw findings with
	 * additional data from new finding metadata information from {@link FindingsSchemaIndex} and derived task
	 * associations from {@link TaskIndex}. Only findings for which a {@link FindingTypeDescription} exists are
	 * included in the result.
	 *
	 * @param findingDelta
	 *            the finding delta to extend
	 * @param calculationInfo
	 *            storage wrapper for required access to indexes
	 * @param findingsRetriever
	 *            access to finding retrieval and finding blacklists via
	 *            {@link IFindingsRetriever#getFlaggedFindings(Set, CommitDescriptor)}
	 * @param commits
	 *            the commits to use for the latest on branch retrieval
	 */
	public static ExtendedFindingDelta fromFindingDelta(FindingDelta findingDelta,
			FindingsCalculationInfo calculationInfo, IFindingsRetriever findingsRetriever, CommitDescriptor... commits)
			throws StorageException {
		// The task index and schema index are opened once here. The maps built from them are
		// shared by all three enhanceFindings calls below, so each list is resolved against the
		// same data.
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		// Blacklist info is queried at the latest commit of each given commit's branch, not at the
		// commits themselves. With no commits passed, the map stays empty and no finding gets
		// blacklist info.
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = getBlacklistInfosForBranches(findingsRetriever,
				findingDelta.getAllFindings(), commits);
		// Type descriptions are fetched only for the type ids that actually occur in the delta,
		// per code scope. Findings of any other type cannot occur here, so nothing is lost.
		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(findingDelta.getAllFindings());
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = findingsSchemaIndex
				.getFindingTypeDescriptions(findingTypeIds);
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);
		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem());
		// Delta findings get no external properties: an empty map is passed, so the lookup by
		// finding id yields null for every finding.
		List<ExtendedTrackedFinding> addedFindings = enhanceFindings(findingDelta.getAddedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		List<ExtendedTrackedFinding> findingsInChangedCode = enhanceFindings(findingDelta.getFindingsInChangedCode(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		List<ExtendedTrackedFinding> removedFindings = enhanceFindings(findingDelta.getRemovedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		// This list concatenates added and changed-code findings. A finding present in both lists
		// appears twice in the list passed to the combined summary.
		List<ExtendedTrackedFinding> addedOrChanged = new ArrayList<>(addedFindings);
		addedOrChanged.addAll(findingsInChangedCode);
		return ExtendedFindingDelta.create(addedFindings,
				FindingsSummaryCalculator.createFindingsSummary(addedFindings, false, false, calculationInfo),
				findingsInChangedCode,
				FindingsSummaryCalculator.createFindingsSummary(findingsInChangedCode, false, false, calculationInfo),
				removedFindings,
				FindingsSummaryCalculator.createFindingsSummary(removedFindings, false, false, calculationInfo),
				FindingsSummaryCalculator.createFindingsSummary(addedOrChanged, false, false, calculationInfo));
	}

	/** Returns a {@link CodeScopeAware} instance that contains all finding type ids by code scope name. */
	private static CodeScopeAware<Set<String>> getCodeScopeAwareTypeIds(Collection<TrackedFinding> findings) {
		// Type ids are grouped into a set per code scope name, so duplicates collapse. For
		// example, findings of types A, A, B in scope main and A in scope test give main to {A, B}
		// and test to {A}.
		return CodeScopeAware.fromMap(findings.stream().collect(Collectors.groupingBy(TrackedFinding::getCodeScopeName,
				Collectors.mapping(IndexFinding::getTypeId, Collectors.toSet()))));
	}

	/**
	 * Entries are merged with putAll in the order of the commits array. If two branches flag the
	 * same finding id, the entry from the later commit wins.
	 */
	private static @NonNull Map<String, @NonNull FindingBlacklistInfo> getBlacklistInfosForBranches(
			IFindingsRetriever findingsRetriever, Set<TrackedFinding> findings, CommitDescriptor... commits)
			throws StorageException {
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = new HashMap<>();
		for (CommitDescriptor commit : commits) {
			blacklistInfo.putAll(findingsRetriever.getFlaggedFindings(findings,
					CommitDescriptor.latestOnBranch(commit.getBranchName())));
		}
		return blacklistInfo;
	}

	/**
	 * Maps a list of {@link TrackedFinding} to a list of {@link ExtendedTrackedFinding} by augmenting the raw findings
	 * with additional metadata from the finding metadata information from {@link FindingsSchemaIndex} and derived task
	 * associations from {@link TaskIndex}. Only findings for which a {@link FindingTypeDescription} exists are
	 * included in the result.
	 *
	 * @param allFindings
	 *            the findings to extend
	 * @param calculationInfo
	 *            storage wrapper for required access to indexes
	 * @param findingBlacklistInfoMap
	 *            the blacklist info for the findings
	 */
	public static @NonNull List<ExtendedTrackedFinding> fromTrackedFindings(List<TrackedFinding> allFindings,
			FindingsCalculationInfo calculationInfo, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap)
			throws StorageException {
		// Unlike fromFindingDelta, this path loads external properties (generic properties and due
		// dates) by finding id. It takes blacklist info from the caller instead of querying it.
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(allFindings);
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = findingsSchemaIndex
				.getFindingTypeDescriptions(findingTypeIds);
		ExternalPropertiesIndex externalPropertiesIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(ExternalPropertiesIndex.class, null);
		List<String> findingIds = allFindings.stream().map(TrackedFinding::getId).toList();
		Map<String, ExternalProperties> externalPropertiesMap = externalPropertiesIndex
				.getFindingGenericPropertiesAndDueDates(findingIds);
		return buildLookup(calculationInfo, typeIdToTypeDescription).enhance(allFindings, findingBlacklistInfoMap,
				externalPropertiesMap);
	}

	/**
	 * Builds an {@link ExtendedFindingLookup} that can be used to enhance findings with metadata.
	 *
	 * @param calculationInfo
	 *            storage wrapper for required access to indexes
	 */
	public static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo) throws StorageException {
		// Type descriptions are loaded for every code scope in the project configuration, not just
		// those of particular findings. This lets the returned lookup enhance any later batch of
		// findings of the project.
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		SequencedSet<CodeScopeName> codeScopes = ProjectConfigurationUtils.getProjectConfiguration(calculationInfo.projectId(),
				calculationInfo.indexLayer())
				.getCodeScopeNames();
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = projectStorageSystem
				.openProjectIndex(FindingsSchemaIndex.class, null).getAllFindingTypeDescriptions(codeScopes);
		return buildLookup(calculationInfo, typeIdToTypeDescription);
	}

	private static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription) throws StorageException {
		// The finding-to-task map is rebuilt from all tasks in the task index on every call, so
		// its cost grows with the number of tasks, not with the number of findings.
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);

		return new ExtendedFindingLookup(typeIdToTypeDescription, taskReferencesByFinding,
				UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem()));
	}

	/** Enhances {@link TrackedFinding TrackedFindings} with metadata. */
	public static final class ExtendedFindingLookup {

		/**
		 * Keyed first by code scope, then by type id. A code scope missing here causes every
		 * finding in that scope to be skipped.
		 */
		private final CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription;

		/**
		 * Maps a finding id to every task whose finding ids include it.
		 */
		private final SetMap<String, Task> taskReferencesByFinding;
		private final UserAliasLookup userAliasLookup;

		private ExtendedFindingLookup(
				CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
				SetMap<String, Task> taskReferencesByFinding, UserAliasLookup userAliasLookup) {
			this.typeIdToTypeDescription = typeIdToTypeDescription;
			this.taskReferencesByFinding = taskReferencesByFinding;
			this.userAliasLookup = userAliasLookup;
		}

		/** Converts raw {@link TrackedFinding TrackedFindings} to {@link ExtendedTrackedFinding}. */
		public List<ExtendedTrackedFinding> enhance(List<TrackedFinding> findings,
				Map<String, FindingBlacklistInfo> flaggingInfo,
				Map<String, ExternalProperties> externalPropertiesMap) {
			// Both maps are keyed by finding id. Findings absent from them end up with null
			// blacklist info or null external properties, not an error.
			return enhanceFindings(findings, typeIdToTypeDescription, taskReferencesByFinding, flaggingInfo,
					userAliasLookup, externalPropertiesMap);
		}

		public CodeScopeAware<Map<String, FindingTypeDescription>> getTypeIdToTypeDescription() {
			return typeIdToTypeDescription;
		}

	}

	private static @NonNull List<ExtendedTrackedFinding> enhanceFindings(List<TrackedFinding> allFindings,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
			SetMap<String, Task> taskReferencesByFinding, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap,
			UserAliasLookup userAliasLookup, Map<String, ExternalProperties> externalPropertiesMap) {
		// Every blacklist entry is wrapped with update type ADD, including entries for findings
		// not in allFindings. The keys come from a Map, so toMap cannot meet a duplicate key.
		Map<String, UserResolvedFindingBlacklistInfo> userResolvedFindingBlacklistInfoMap = findingBlacklistInfoMap
				.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new UserResolvedFindingBlacklistInfo(
						entry.getValue(), EFindingBlacklistUpdateType.ADD, userAliasLookup)));

		// Skipped findings are counted per code scope and type id, so the log gets one entry per
		// type instead of one line per finding.
		CounterSet<SkippedFindingType> skippedFindingTypes = new CounterSet<>();
		// The result keeps the input order, minus the skipped findings.
		List<ExtendedTrackedFinding> extendedFindings = new ArrayList<>(allFindings.size());
		for (TrackedFinding finding : allFindings) {
			ExtendedTrackedFinding extendedFinding = getExtendedTrackedFinding(typeIdToTypeDescription,
					taskReferencesByFinding, externalPropertiesMap, finding, userResolvedFindingBlacklistInfoMap);
			if (extendedFinding == null) {
				// We skip findings without a finding type description.
				skippedFindingTypes.inc(new SkippedFindingType(finding.getCodeScopeName(), finding.getTypeId()));
				continue;
			}
			extendedFindings.add(extendedFinding);
		}
		logSkippedFindings(skippedFindingTypes);
		return extendedFindings;
	}

	private static void logSkippedFindings(CounterSet<SkippedFindingType> skippedFindingTypes) {
		if (skippedFindingTypes.isEmpty()) {
			return;
		}
		List<String> summaryPerFindingType = new ArrayList<>();
		// For example, two skipped findings of type X in scope main and one of type Y in scope
		// test give a total of 3 and the entries 'X' in code scope 'main': 2 and 'Y' in code scope
		// 'test': 1. Entry order follows the counter set's iteration.
		for (Pair<SkippedFindingType, Integer> findingTypeAndCount : skippedFindingTypes) {
			SkippedFindingType skippedFindingType = findingTypeAndCount.getFirst();
			summaryPerFindingType
					.add("'" + skippedFindingType.typeId() + "' in code scope '" +
							skippedFindingType.codeScopeName().name() + "': " + findingTypeAndCount.getSecond());
		}
		LOGGER.warn("Skipped {} findings without a finding type description. Number of findings per finding type: {}",
				skippedFindingTypes.getTotal(), String.join(", ", summaryPerFindingType));
	}

	/**
	 * Returns null if the type of the finding is unknown.
	 */
	private static @Nullable ExtendedTrackedFinding getExtendedTrackedFinding(
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
			SetMap<String, Task> taskReferencesByFinding,
			Map<String, ExternalProperties> externalPropertiesMap, TrackedFinding finding,
			Map<String, UserResolvedFindingBlacklistInfo> userResolvedFindingBlacklistInfoMap) {
		// A code scope absent from the description map falls back to an empty map. The type lookup
		// then yields null and the finding is skipped instead of causing an exception.
		Map<String, FindingTypeDescription> typeDescriptionsInCodeScope = Objects.requireNonNullElse(
				typeIdToTypeDescription.getValueOrNull(finding.getCodeScopeName()), Map.of());
		FindingTypeDescription findingTypeDescription = typeDescriptionsInCodeScope.get(finding.getTypeId());
		if (findingTypeDescription == null) {
			return null;
		}
		String typeName = findingTypeDescription.getName();
		// Findings referenced by no task get an empty set, so tasksByStatus is an empty map rather
		// than null.
		Set<Task> tasks = taskReferencesByFinding.getCollectionOrElse(finding.getId(), Set.of());
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus = groupByStatus(tasks);
		UserResolvedFindingBlacklistInfo blacklistInfo = userResolvedFindingBlacklistInfoMap.get(finding.getId());
		// Whether removal is locked depends on the blacklist info and the tool of the finding's
		// type. It can only be decided here, once the type description is known.
		if (blacklistInfo != null) {
			blacklistInfo.withRemovalLocked(ExternalFindingExclusionPolicy.isRemovalLocked(blacklistInfo.getInfo(),
					findingTypeDescription.getTool()));
		}
		ExternalProperties externalProperties = externalPropertiesMap.get(finding.getId());
		return new ExtendedTrackedFinding(finding, typeName, tasksByStatus, blacklistInfo, externalProperties);
	}

	/**
	 * Inverts the task-to-findings relation. A task naming findings f1 and f2 is added under both
	 * ids, and a finding named by two tasks maps to both tasks.
	 */
	private static @NonNull SetMap<String, Task> getTaskReferencesByFinding(TaskIndex taskIndex)
			throws StorageException {
		List<Task> allTasks = taskIndex.getAllTasks();
		SetMap<String, Task> taskReferencesByFinding = new SetMap<>();
		for (Task task : allTasks) {
			for (String findingId : task.getFindingIds()) {
				taskReferencesByFinding.add(findingId, task);
			}
		}
		return taskReferencesByFinding;
	}

	private static ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> groupByStatus(Set<Task> tasks) {
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();

		// CollectionUtils.map is used only for the side effect of adding to resultingTasks; the
		// list it returns is discarded. Each task becomes a SimpleTask of id and subject under its
		// status.
		CollectionUtils.map(tasks, task -> {
			return resultingTasks.add(task.getStatus(),
					new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject()));
		});
		return resultingTasks;
	}

	/** Not instantiable utility class. */
	private ExtendedTrackedFindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Used as the counter key. Record equality covers both components, so the same type id in two
	 * code scopes is counted separately.
	 */
	private record SkippedFindingType(CodeScopeName codeScopeName, String typeId) {
	}

}
