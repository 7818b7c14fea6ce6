package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Encapsulates all policy decisions around findings that were marked via import
 * of an external upload:
 *
 * <ul>
 * <li>which analysis tools are priority tools,</li>
 * <li>which markings may not be removed (externally tolerated findings of a
 * priority tool),</li>
 * <li>which tools bypass the merge-approval workflow, and</li>
 * <li>which tools are tolerated only on the default branch.</li>
 * </ul>
 */
public final class ExternalFindingExclusionPolicy {

	/**
	 * Tools whose merge-approval workflow is skipped entirely.
	 */
	private static final Set<EAnalysisTool> TOOLS_WITHOUT_APPROVAL_WORKFLOW = Set.of(EAnalysisTool.FORTIFY,
			EAnalysisTool.JQASSISTANT);

	/**
	 * Tools whose externally imported markings are locked against removal.
	 */
	private static final Set<EAnalysisTool> TOOLS_WITH_PRIORITY = Set.of(EAnalysisTool.FORTIFY);

	/**
	 * Tools whose uploads are tolerated only on the default branch.
	 */
	private static final Set<EAnalysisTool> TOOLS_TOLERATED_ONLY_ON_DEFAULT_BRANCH = Set.of(EAnalysisTool.JQASSISTANT);

	private ExternalFindingExclusionPolicy() {
		// Utility class, no instances
	}

	/**
	 * Returns whether the given tool is a priority tool (see
	 * {@link #TOOLS_WITH_PRIORITY}).
	 */
	public static boolean isPriorityTool(@Nullable EAnalysisTool tool) {
		return tool != null && TOOLS_WITH_PRIORITY.contains(tool);
	}

	/**
	 * Returns whether uploads from the given tool are tolerated only on the
	 * default branch (see {@link #TOOLS_TOLERATED_ONLY_ON_DEFAULT_BRANCH}).
	 */
	public static boolean isToleratedOnlyOnDefaultBranch(@Nullable EAnalysisTool tool) {
		return tool != null && TOOLS_TOLERATED_ONLY_ON_DEFAULT_BRANCH.contains(tool);
	}

	/**
	 * Returns whether uploads from the given tool skip the merge-approval workflow
	 * entirely (see {@link #TOOLS_WITHOUT_APPROVAL_WORKFLOW}).
	 */
	public static boolean skipsApprovalWorkflow(@Nullable EAnalysisTool tool) {
		return tool != null && TOOLS_WITHOUT_APPROVAL_WORKFLOW.contains(tool);
	}

	/**
	 * Returns whether the given blacklist entry was tolerated externally and
	 * stems from a priority tool, and must therefore not be removable.
	 */
	public static boolean isRemovalLocked(@Nullable FindingBlacklistInfo info, @Nullable EAnalysisTool tool) {
		// Both conditions are needed: an externally tolerated finding from a non-priority tool
		// stays removable, and so does a priority-tool finding tolerated by other means. A null
		// info or an unresolved tool never locks.
		return info != null && info.isToleratedExternally() && isPriorityTool(tool);
	}

	/**
	 * Resolves the {@link EAnalysisTool} that produced a given finding, based on
	 * its type ID. Returns {@code null} if no type description is available for
	 * the finding.
	 */
	public static @Nullable EAnalysisTool resolveTool(TrackedFinding finding,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeDescriptions) {
		// Descriptions are keyed first by code scope, then by type ID. A missing scope or type
		// yields null, which isRemovalLocked treats as not locked.
		Map<String, FindingTypeDescription> descriptionsByTypeId = typeDescriptions.getValueOrNull(
				finding.getCodeScopeName());
		if (descriptionsByTypeId == null) {
			return null;
		}
		FindingTypeDescription description = descriptionsByTypeId.get(finding.getTypeId());
		if (description == null) {
			return null;
		}
		return description.getTool();
	}

	/**
	 * Returns the IDs of all given findings which are removal locked (see
	 * {@link #isRemovalLocked}). The type descriptions are looked up in one
	 * batched index access.
	 */
	public static Set<String> determineRemovalLockedFindingIds(Collection<TrackedFinding> findings,
			Map<String, FindingBlacklistInfo> infoByFindingId,
			FindingsSchemaIndex schemaIndex) throws StorageException {
		// Applies the same externally-tolerated check as isRemovalLocked, so the schema index is
		// only queried for findings that can be locked at all. Null elements of the collection are
		// skipped.
		List<TrackedFinding> importedMarkings = findings.stream()
				.filter(Objects::nonNull)
				.filter(finding -> isImportedMarking(infoByFindingId.get(finding.getId()))).toList();
		// Skips the index access entirely when no finding was marked by import.
		if (importedMarkings.isEmpty()) {
			return Set.of();
		}

		CodeScopeAware<Map<String, FindingTypeDescription>> typeDescriptions = resolveTypeDescriptions(
				importedMarkings, schemaIndex);

		Set<String> lockedFindingIds = new HashSet<>();
		for (TrackedFinding finding : importedMarkings) {
			EAnalysisTool tool = resolveTool(finding, typeDescriptions);
			if (isRemovalLocked(infoByFindingId.get(finding.getId()), tool)) {
				lockedFindingIds.add(finding.getId());
			}
		}
		return lockedFindingIds;
	}

	private static boolean isImportedMarking(@Nullable FindingBlacklistInfo info) {
		return info != null && info.isToleratedExternally();
	}

	private static CodeScopeAware<Map<String, FindingTypeDescription>> resolveTypeDescriptions(
			Collection<TrackedFinding> findings,
			FindingsSchemaIndex schemaIndex) throws StorageException {
		CodeScopeAware<Set<String>> typeIdsByCodeScope = CodeScopeAware.empty();
		for (TrackedFinding finding : findings) {
			// Groups type IDs per code scope so that one call covers all scopes, and duplicate
			// types collapse. For example, three findings of two types in one scope become one
			// scope entry with two IDs.
			typeIdsByCodeScope.getOrComputeValue(finding.getCodeScopeName(),
					ignored -> new HashSet<>()).add(finding.getTypeId());
		}
		return schemaIndex.getFindingTypeDescriptions(typeIdsByCodeScope);
	}
}
