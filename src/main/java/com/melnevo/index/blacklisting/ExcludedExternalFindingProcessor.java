/*
 * Reads every finding that was added or changed in the tracked-findings delta, plus every finding
 * with a recorded blacklist event, and sorts them by the values of their external false-positive
 * and toleration properties. It first removes externally tolerated blacklist entries for findings
 * now marked as neither. It then writes blacklist infos and ADDED events for findings that are
 * marked but not yet blacklisted. For findings that are already blacklisted and come from priority
 * tools, it rewrites copies of their stored infos. Writes go to the event index, then the
 * branch-agnostic index through its timestamp-checked methods, then the branch blacklist index.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.index.blacklisting.FindingBlacklistInfo.IApprovalState;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link AnalysisStep} which processes the findings delta and adds all findings that have the embedded
 * "Marked as False Positive externally" or "Tolerated Externally" property (to be found in key-value-pairs of
 * {@link TrackedFinding}) to the {@link FindingBlacklistIndex}, and removes externally tolerated findings that are
 * no longer marked.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ExcludedExternalFindingProcessor extends ChangeProcessorAnalysisStep {

	/** Delta of all findings. */
	@DeltaSource(TrackedFindingsByIdIndex.class)
	private KeyDelta findingsDelta;

	// Lookup of findings by ID; the streams in getExternallyToleratedFindings drop any null
	// entries it returns.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsIndex;

	// Supplies finding type descriptions per code scope, from which each finding's analysis tool
	// is read.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	// Branch blacklist; its set of finding IDs decides whether a marked finding counts as new or
	// already blacklisted.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	// Written only through setIfNewer and removeIfNewer, which compare stored infos under the
	// store lock before changing anything.
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private BranchAgnosticFindingBlacklistIndex branchAgnosticFindingBlacklistIndex;

	// Its finding IDs are always inspected again, and a REMOVE event blocks re-adding findings
	// from non-priority tools.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistEventIndex findingBlacklistEventIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	// Gives the default branch name used to decide default-branch-only tolerations.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	// Server-wide option that can disable toleration or false-positive marking per quality
	// indicator.
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	public void execute() throws Exception {
		// Returning early when all three groups are empty avoids reading the whole blacklist
		// index.
		ExternalFindings findings = getExternallyToleratedFindings();
		if (findings.toleratedFindings.isEmpty() && findings.untoleratedFindings.isEmpty() &&
				findings.falsePositiveFindings.isEmpty()) {
			return;
		}

		// Read once for both steps. Untolerated findings have both properties set to FALSE, so
		// they never appear in the TRUE groups, and removals in the first step cannot change the
		// new-versus-existing split in the second.
		Set<String> allMarkedFindingIds = new HashSet<>(findingBlacklistIndex.getAllFindingIds());

		if (!findings.untoleratedFindings.isEmpty()) {
			handleNoLongerMarkedFindings(findings, allMarkedFindingIds);
		}
		if (!findings.toleratedFindings.isEmpty() || !findings.falsePositiveFindings.isEmpty()) {
			handleNewlyMarkedFindings(findings, allMarkedFindingIds);
		}
	}

	// When no ADDED event was produced, nothing is written at all, including the copied infos for
	// already blacklisted findings.
	private void handleNewlyMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		FindingBlacklistInfosAndEvents dto = createBlacklistInfos(findings, allMarkedFindingIds);
		if (dto.events.isEmpty()) {
			return;
		}
		// Events are stored before either blacklist index is updated.
		findingBlacklistEventIndex.storeEvents(dto.events);

		// The branch-agnostic index keeps the stored info unless the new one supersedes it; the
		// branch index below is overwritten unconditionally.
		branchAgnosticFindingBlacklistIndex.setIfNewer(dto.infos);

		findingBlacklistIndex.setBlacklistInfos(dto.infos);
	}

	/**
	 * Splits external findings into four groups (newly or already marked, false positive or tolerated) and creates
	 * blacklist infos and events:
	 * <ol>
	 *   <li>Newly marked → create info + ADDED event</li>
	 *   <li>Already marked → copy existing info for priority tools, no event</li>
	 * </ol>
	 */
	private FindingBlacklistInfosAndEvents createBlacklistInfos(
			ExternalFindings findings, Set<String> allMarkedFindingIds) throws StorageException {
		// Each marked group is split by membership in the current blacklist, giving four disjoint
		// lists.
		List<TrackedFinding> newlyFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(finding -> !allMarkedFindingIds.contains(finding.getId())).toList();
		List<TrackedFinding> newlyToleratedFindings = findings.toleratedFindings.stream()
				.filter(finding -> !allMarkedFindingIds.contains(finding.getId())).toList();
		List<TrackedFinding> existingFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(finding -> allMarkedFindingIds.contains(finding.getId())).toList();
		List<TrackedFinding> existingToleratedFindings = findings.toleratedFindings.stream()
				.filter(finding -> allMarkedFindingIds.contains(finding.getId())).toList();

		// All four lists feed a single schema query, because getTool expects a description for
		// every finding it is given.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(newlyFalsePositiveFindings);
		allFindings.addAll(newlyToleratedFindings);
		allFindings.addAll(existingFalsePositiveFindings);
		allFindings.addAll(existingToleratedFindings);

		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions = getFindingTypeDescriptions(
				allFindings);

		PairList<String, FindingBlacklistInfo> infos = new PairList<>();
		List<FindingBlacklistEvent> events = new ArrayList<>();

		FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption.getInstance(projectOptionIndex);

		// False positives are added before tolerations, so infos and events keep that order.
		addBlacklistInfosAndEvents(newlyFalsePositiveFindings, EFindingBlacklistType.FALSE_POSITIVE,
				findingTypeDescriptions,
				approvalOption,
				infos,
				events);
		addBlacklistInfosAndEvents(newlyToleratedFindings, EFindingBlacklistType.TOLERATION,
				findingTypeDescriptions,
				approvalOption,
				infos,
				events);

		// Already blacklisted findings add infos but never events.
		addBlacklistInfosAndEventsPreservingApproval(existingFalsePositiveFindings, findingTypeDescriptions,
				infos);
		addBlacklistInfosAndEventsPreservingApproval(existingToleratedFindings, findingTypeDescriptions, infos);

		return new FindingBlacklistInfosAndEvents(infos, events);
	}

	// Pairs infos keyed by finding ID with the ADDED events that go with the new ones.
	private record FindingBlacklistInfosAndEvents(
			PairList<String, FindingBlacklistInfo> infos,
			List<FindingBlacklistEvent> events) {
	}

	// Skips findings from internal tools, tolerations the branch or options forbid, and
	// non-priority findings whose event is a REMOVE; builds an info and an ADDED event for each
	// remaining finding. For example, a toleration from a default-branch-only tool on a feature
	// branch yields nothing.
	private void addBlacklistInfosAndEvents(
			List<TrackedFinding> findings,
			EFindingBlacklistType blacklistType,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
			FindingExclusionApprovalOption approvalOption,
			PairList<String, FindingBlacklistInfo> infos,
			List<FindingBlacklistEvent> events) throws StorageException {
		// Loaded once per call and reused for every finding in the loop.
		BlacklistingOption blacklistingOption = BlacklistingOption.getBlacklistingOption(serverOptionIndex);
		boolean onDefaultBranch = isOnDefaultBranch();

		for (TrackedFinding finding : findings) {
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);
			if (tool.isInternal()) {
				continue;
			}

			if (blacklistType == EFindingBlacklistType.TOLERATION &&
					ExternalFindingExclusionPolicy.isToleratedOnlyOnDefaultBranch(tool) && !onDefaultBranch) {
				continue;
			}

			if (blacklistType == EFindingBlacklistType.TOLERATION &&
					blacklistingOption.isTolerationDisabledForQualityIndicator(finding.getCategoryName())) {
				continue;
			}

			if (blacklistType == EFindingBlacklistType.FALSE_POSITIVE &&
					blacklistingOption.isFalsePositiveDisabledForQualityIndicator(finding.getCategoryName())) {
				continue;
			}

			// For non-priority tools, a REMOVE event for the finding means its exclusion was taken
			// away, so the external mark does not add it back.
			if (!ExternalFindingExclusionPolicy.isPriorityTool(tool)) {
				FindingBlacklistEvent event = findingBlacklistEventIndex.getEvent(finding.getId());
				if (event != null && event.getType() == EFindingBlacklistUpdateType.REMOVE) {
					continue;
				}
			}

			String toolName = tool.getReadableName();
			String rationale = createRationale(blacklistType, toolName, finding);

			IApprovalState approvalState = determineApprovalState(finding, tool, approvalOption, toolName, rationale);

			// Stamped with the scheduling commit's timestamp and the tool name as user; the final
			// true marks it as tolerated externally, which handleNoLongerMarkedFindings filters on
			// when removing.
			FindingBlacklistInfo info = new FindingBlacklistInfo(
					finding.getId(),
					getSchedulingCommit().getTimestamp(),
					toolName,
					rationale,
					blacklistType,
					approvalState,
					true
			);
			infos.add(info.getFindingId(), info);

			FindingBlacklistEvent event = FindingBlacklistEvent.createAddedEvent(
					info.getFindingId(),
					info.getRationale(),
					info.getUser(),
					finding.getLocation().getUniformPath(),
					info
			);
			events.add(event);
		}
	}

	/**
	 * Keeps existing approval state and toleration info for already marked findings whose tools are priority tools
	 * according to {@link ExternalFindingExclusionPolicy}.
	 */
	private void addBlacklistInfosAndEventsPreservingApproval(
			List<TrackedFinding> findings,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
			PairList<String, FindingBlacklistInfo> infos) throws StorageException {
		// Skips the index read when there is nothing to preserve.
		if (findings.isEmpty()) {
			return;
		}

		List<String> findingIds = findings.stream().map(TrackedFinding::getId).toList();
		List<FindingBlacklistInfo> existingInfos = findingBlacklistIndex.getBlacklistInfos(findingIds);
		// Keyed by finding ID so findings without a stored info are skipped; Collectors.toMap
		// throws IllegalStateException on duplicate IDs.
		Map<String, FindingBlacklistInfo> existingInfoMap = existingInfos.stream()
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, info -> info));

		for (TrackedFinding finding : findings) {
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);
			// Only priority tools get their stored info rewritten; others are left untouched.
			if (tool.isInternal() || !ExternalFindingExclusionPolicy.isPriorityTool(tool)) {
				continue;
			}

			FindingBlacklistInfo existingInfo = existingInfoMap.get(finding.getId());
			if (existingInfo == null) {
				continue;
			}

			// Every field, including timestamp and approval state, is copied from the stored info,
			// so the rewrite leaves its content unchanged.
			FindingBlacklistInfo info = new FindingBlacklistInfo(
					finding.getId(),
					existingInfo.getTimestamp(),
					existingInfo.getUser(),
					existingInfo.getRationale(),
					existingInfo.getType(),
					existingInfo.getApprovalState(),
					existingInfo.isToleratedExternally()
			);
			infos.add(info.getFindingId(), info);
		}
	}

	// For a tool named X with the toleration message "legacy", this returns "Tolerated in external
	// tool X: legacy"; a blank or non-string message omits the suffix.
	private static String createRationale(EFindingBlacklistType blacklistType, String toolName,
			TrackedFinding finding) {
		if (blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			return "Marked as False Positive in external tool " + toolName;
		} else {
			Object tolerationMessage = finding.getProperty("External Toleration Message");
			if (tolerationMessage instanceof String message && !message.isBlank()) {
				return "Tolerated in external tool " + toolName + ": " + message;
			}
			return "Tolerated in external tool " + toolName;
		}
	}

	// Returns false when the project has no default branch name.
	private boolean isOnDefaultBranch() throws StorageException {
		Optional<String> defaultBranchName = projectMetaIndex.getDefaultBranchNameIfExists();
		return defaultBranchName.isPresent() && defaultBranchName.get().equals(getSchedulingCommit().getBranchName());
	}

	// Returns Pending only when the tool does not skip the approval workflow and the option asks
	// for it for this finding; otherwise Approved with the tool name and the commit timestamp as
	// approver and time.
	private IApprovalState determineApprovalState(
			TrackedFinding finding,
			EAnalysisTool tool,
			FindingExclusionApprovalOption approvalOption,
			String toolName,
			String rationale) {
		boolean toolSupportsApprovalWorkflow = !ExternalFindingExclusionPolicy.skipsApprovalWorkflow(tool);
		boolean approvalWorkflowConfiguredForFinding = approvalOption.shouldUseApprovalWorkflow(finding);
		boolean useApprovalWorkflow = toolSupportsApprovalWorkflow && approvalWorkflowConfiguredForFinding;

		if (useApprovalWorkflow) {
			return new IApprovalState.Pending();
		}
		return new IApprovalState.Approved(
				toolName,
				getSchedulingCommit().getTimestamp(),
				rationale
		);
	}

	// Groups type IDs by code scope so that all descriptions come from one schema query.
	private CodeScopeAware<Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			List<TrackedFinding> newlyToleratedFindings
	) throws StorageException {
		CodeScopeAware<Set<String>> typeIdsByCodeScope = CodeScopeAware.empty();
		for (TrackedFinding finding : newlyToleratedFindings) {
			typeIdsByCodeScope
					.getOrComputeValue(finding.getCodeScopeName(), it -> new HashSet<>())
					.add(finding.getTypeId());
		}
		return schemaIndex.getFindingTypeDescriptions(typeIdsByCodeScope);
	}

	// Relies on the description map holding both the finding's code scope and its type ID, as
	// built by getFindingTypeDescriptions from the same findings.
	private static EAnalysisTool getTool(TrackedFinding finding,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions) {
		return findingTypeDescriptions.getValue(finding.getCodeScopeName()).get(finding.getTypeId()).getTool();
	}

	// Only untolerated findings still in the blacklist are considered, and among their infos only
	// those flagged as tolerated externally are removed, so other exclusions remain.
	private void handleNoLongerMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		List<TrackedFinding> markedAsUntolerated = findings.untoleratedFindings.stream()
				.filter(it -> allMarkedFindingIds.contains(it.getId())).toList();
		List<TrackedFinding> removableFindings = retainFindingsWhoseTolerationMayBeRemoved(markedAsUntolerated);
		List<FindingBlacklistInfo> blacklistInfos = findingBlacklistIndex.getBlacklistInfos(
				removableFindings.stream().map(TrackedFinding::getId).toList());
		List<FindingBlacklistInfo> infosToRemove = blacklistInfos.stream()
				.filter(FindingBlacklistInfo::isToleratedExternally).toList();
		if (!infosToRemove.isEmpty()) {
			findingBlacklistIndex
					.removeFromBlacklist(infosToRemove.stream().map(FindingBlacklistInfo::getFindingId).toList());
			// Each removed info's timestamp goes to removeIfNewer, which deletes the
			// branch-agnostic entry only when the entry stored there is older or absent.
			PairList<String, Long> infos = infosToRemove.stream()
					.map(i -> Pair.<String, Long>createPair(i.getFindingId(), i.getTimestamp()))
					.collect(PairList.toPairList());
			branchAgnosticFindingBlacklistIndex.removeIfNewer(infos);
		}
	}

	// On the default branch, every candidate may lose its toleration. Elsewhere, findings whose
	// tool is tolerated only on the default branch are filtered out.
	private List<TrackedFinding> retainFindingsWhoseTolerationMayBeRemoved(
			List<TrackedFinding> untoleratedFindings
	) throws StorageException {
		if (untoleratedFindings.isEmpty() || isOnDefaultBranch()) {
			return untoleratedFindings;
		}

		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions =
				getFindingTypeDescriptions(untoleratedFindings);

		return untoleratedFindings.stream()
				.filter(finding -> {
					EAnalysisTool tool = ExternalFindingExclusionPolicy.resolveTool(finding, findingTypeDescriptions);
					return !ExternalFindingExclusionPolicy.isToleratedOnlyOnDefaultBranch(tool);
				})
				.toList();
	}

	// Findings with a blacklist event are inspected even when unchanged in the delta, so
	// event-related marks are checked on every run.
	private ExternalFindings getExternallyToleratedFindings() throws StorageException {
		Set<String> changedFindings = new HashSet<>(findingsDelta.getAddedOrChangedKeysAsStrings());
		changedFindings.addAll(findingBlacklistEventIndex.getAllFindingIds());
		List<TrackedFinding> findings = trackedFindingsIndex.getFindings(new ArrayList<>(changedFindings));
		// Groups by the raw property value; only the Boolean TRUE and FALSE buckets are used
		// later, so other values are ignored.
		Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Marked as False Positive externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Marked as False Positive externally")));

		Map<Object, List<TrackedFinding>> findingsByToleratedProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Tolerated Externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Tolerated Externally")));

		List<TrackedFinding> trackedFindings =
				getFindingsThatShouldBeRemovedFromExclusion(findingsByFalsePositiveProperty,
						findingsByToleratedProperty);
		return new ExternalFindings(
				findingsByFalsePositiveProperty.getOrDefault(Boolean.TRUE, CollectionUtils.emptyList()),
				findingsByToleratedProperty.getOrDefault(Boolean.TRUE, CollectionUtils.emptyList()),
				trackedFindings);
	}

	// A finding counts only if both properties are present and FALSE; one with toleration FALSE
	// and no false-positive property is absent from the FALSE bucket and so is excluded.
	private static List<TrackedFinding> getFindingsThatShouldBeRemovedFromExclusion(
			Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty,
			Map<Object, List<TrackedFinding>> findingsByToleratedProperty) {
		List<TrackedFinding> findingsThatAreNotTolerated =
				findingsByToleratedProperty.getOrDefault(Boolean.FALSE, CollectionUtils.emptyList());
		List<TrackedFinding> findingsThatAreNotFalsePositives =
				findingsByFalsePositiveProperty.getOrDefault(Boolean.FALSE, CollectionUtils.emptyList());
		return new ArrayList<>(
				CollectionUtils.intersectionSet(findingsThatAreNotTolerated, findingsThatAreNotFalsePositives));
	}

	// The three groups handed from getExternallyToleratedFindings to the two handlers.
	private record ExternalFindings(
			List<TrackedFinding> falsePositiveFindings,
			List<TrackedFinding> toleratedFindings,
			List<TrackedFinding> untoleratedFindings) {
	}

}
