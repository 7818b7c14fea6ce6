/*
 * Turns an architecture assessment and its architecture definition into the
 * ArchitectureAssessmentDto tree. buildArchitectureAssessmentDto is the entry point: it loads code
 * findings and component-to-spec-item ids once, then hands them to the recursive component builder
 * and to the policy builder. Each type dependency is linked to its violation finding by looking up
 * its (from, to) pair. Creator and modifier names are expanded into first and last names only
 * where the VIEW permission allows. Type search results attach, to each matched type that hits the
 * search pattern, the first include code mapping that matches it.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import com.melnevo.index.architecture.DependencyPolicyInfo;
import com.melnevo.index.architecture.TypeDependencyInfo;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureComponentDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureCreationModificationDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureCreationModificationDto.ArchitectureUserDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Converts internal architecture assessment information into the DTO format exposed by the API, including resolution
 * of permissions and user information.
 */
public class ArchitectureAssessmentDtoConverter {

	/**
	 * Used only to warn when a type dependency has more than one candidate finding.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Decides whether a user's first and last names may be shown in resolveUser.
	 */
	private final ServicePermissions permissions;
	/**
	 * Supplies the mapping from component names to spec item ids used for matchedSpecItemIds.
	 */
	private final SpecItemMappingToIdsEvaluator specItemEvaluator;

	public ArchitectureAssessmentDtoConverter(
			ServicePermissions permissions,
			SpecItemMappingToIdsEvaluator specItemEvaluator
	) {
		this.permissions = permissions;
		this.specItemEvaluator = specItemEvaluator;
	}

	/**
	 * Builds an {@link ArchitectureAssessmentDto} for the given assessment and architecture.
	 * Permission checks are performed against {@link #permissions}.
	 */
	public ArchitectureAssessmentDto buildArchitectureAssessmentDto(
			ArchitectureDefinition architecture,
			ArchitectureAssessmentInfo assessmentInfo,
			ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption,
			Pattern typeSearchPattern,
			UserIndex userIndex
	) throws StorageException {
		// Loaded once for the whole code root and reused for every policy, rather than queried per
		// dependency.
		Map<UniformPath, List<TrackedFinding>> findings = FindingsServiceUtils.getFindingsVirtualPathAware(storageSystem,
				historyAccessOption, UniformPath.EType.CODE.root());
		// Computed once and passed down the whole component recursion, so each component is a map
		// lookup by name.
		Map<String, List<MelnevoIssueId>> specItemIdsForComponents = specItemEvaluator.getComponentToSpecItemIds();
		return new ArchitectureAssessmentDto(
				buildArchitectureComponentDto(architecture, assessmentInfo.getRoot(),
						specItemIdsForComponents,
						typeSearchPattern),
				assessmentInfo.getOrphans(),
				buildDependencyPolicies(architecture, assessmentInfo, findings),
				assessmentInfo.fileBased,
				assessmentInfo.legacyCodeMapping,
				assessmentInfo.structureOnly,
				assessmentInfo.findingCreation,
				assessmentInfo.getConstraints(),
				assessmentInfo.getUnsupportedLanguages(),
				assessmentInfo.getViolationCount(),
				buildCreationModificationDto(architecture.getCreationAndModificationInfo(), userIndex),
				architecture.getScopeIncludePattern(),
				architecture.getScopeExcludePattern()
		);
	}

	/**
	 * Both users go through resolveUser, so the same permission rule applies to creator and
	 * modifier.
	 */
	private ArchitectureCreationModificationDto buildCreationModificationDto(
			ArchitectureCreationModificationInfo creationModificationInfo, UserIndex userIndex
	) throws StorageException {
		return new ArchitectureCreationModificationDto(
				resolveUser(userIndex, creationModificationInfo.getCreatedBy()),
				creationModificationInfo.getCreationDate(),
				resolveUser(userIndex, creationModificationInfo.getLastModifiedBy()),
				creationModificationInfo.getModificationDate()
		);
	}

	/**
	 * Resolves user information for the given user name.
	 * <p>
	 * Permission checks are performed by {@link #permissions}.
	 */
	public ArchitectureUserDto resolveUser(UserIndex userIndex, @Nullable String userName)
			throws StorageException {
		// A missing creator or modifier yields a null DTO rather than one with a null username.
		if (userName == null) {
			return null;
		}

		// Stays null both when viewing is not permitted and when the index has no such user. Both
		// cases give a DTO carrying only the username.
		User resolvedUser = null;
		// Names are only resolved if the current user may view the given user
		if (permissions.hasBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW)) {
			resolvedUser = userIndex.getUser(userName);
		}
		if (resolvedUser == null) {
			return new ArchitectureUserDto(userName, null, null);
		} else {
			return new ArchitectureUserDto(userName, resolvedUser.getFirstName(), resolvedUser.getLastName());
		}
	}

	/**
	 * Builds one DTO per policy in the assessment's order. The violation findings are grouped once
	 * by (from, to) type pair and shared across all policies.
	 */
	private static List<ArchitectureDependencyPolicyDto> buildDependencyPolicies(
			ArchitectureDefinition architecture,
			ArchitectureAssessmentInfo assessmentInfo,
			Map<UniformPath, List<TrackedFinding>> findingsByPath
	) {
		// Maps each (from type, to type) pair to the ids of the findings reported for it in this
		// architecture.
		ListMap<Pair<String, String>, String> findings = ArchitectureAssessmentUtils.getViolationFindingsForArchitecture(
				architecture,
				findingsByPath);
		List<ArchitectureDependencyPolicyDto> result = new ArrayList<>();
		for (DependencyPolicyInfo policy : assessmentInfo.getPolicies()) {
			// Regular and tolerated dependencies go through the same lookup. A tolerated
			// dependency can therefore also carry a finding id.
			List<ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> allowedViolations = buildTypeDependencies(
					architecture,
					policy.getDependencies(),
					findings);
			List<ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> toleratedViolations = buildTypeDependencies(
					architecture,
					policy.getToleratedDependencies(),
					findings);
			ArchitectureDependencyPolicyDto dependencyPolicyDto = new ArchitectureDependencyPolicyDto(
					policy.getFrom(),
					policy.getTo(),
					policy.getPoints(),
					policy.getPolicyType(),
					policy.getAssessmentType(),
					allowedViolations,
					toleratedViolations
			);
			result.add(dependencyPolicyDto);
		}
		return result;
	}

	private static List<ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> buildTypeDependencies(
			ArchitectureDefinition architecture,
			Collection<TypeDependencyInfo> typeDependencies,
			ListMap<Pair<String, String>, String> findings
	) {
		// Preserves the input order, giving one DTO per type dependency.
		List<ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> result = new ArrayList<>(typeDependencies.size());
		for (TypeDependencyInfo typeDependency : typeDependencies) {
			result.add(buildTypeDependencyDto(architecture, typeDependency, findings));
		}
		return result;
	}

	/**
	 * Looks up the finding for the dependency's exact (from, to) pair. When the lookup yields
	 * several ids, it logs a warning and keeps the first.
	 */
	private static ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto buildTypeDependencyDto(
			ArchitectureDefinition architecture,
			TypeDependencyInfo typeDependency,
			ListMap<Pair<String, String>, String> findings
	) {
		List<String> candidates = findings.getCollection(new Pair<>(typeDependency.getFrom(), typeDependency.getTo()));
		String findingId = null;
		// No entry for the pair leaves findingId null.
		if (candidates != null) {
			// More than one finding for the same pair is logged, but the conversion still
			// proceeds.
			if (candidates.size() != 1) {
				LOGGER.warn(
						"Found {} findings for violation of dependency {} in architecture {}. Expected exactly one.",
						candidates.size(), typeDependency, architecture.getName());
			}
			// With candidates ["f1", "f2"], the warning reports 2 and the DTO gets "f1".
			findingId = candidates.getFirst();
		}
		return new ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto(
				typeDependency.getFrom(),
				typeDependency.getTo(),
				typeDependency.getFromPath(),
				typeDependency.getToPath(),
				findingId
		);
	}

	/**
	 * Recursive: each component is rebuilt with its sub-components in order, so the DTO tree has
	 * the same shape as the assessment tree.
	 */
	private static ArchitectureComponentDto buildArchitectureComponentDto(
			ArchitectureDefinition architecture,
			ArchitectureComponentInfo component,
			Map<String, List<MelnevoIssueId>> specItemsForComponents,
			@Nullable Pattern typeSearchPattern
	) {
		// The architecture's own node supplies the spec item mapping, code mappings and
		// description, which the assessment info does not hold.
		ComponentNode componentNode = architecture.getComponentByName(component.name);
		// The same architecture, spec item map and search pattern are passed unchanged to every
		// level.
		List<ArchitectureComponentDto> subComponentDtos = CollectionUtils.map(component.getSubComponents(),
				subComponent -> buildArchitectureComponentDto(architecture, subComponent, specItemsForComponents,
						typeSearchPattern));
		return new ArchitectureComponentDto(
				component.name,
				component.position,
				component.dimension,
				component.getMatchedTypes(),
				component.stereotype,
				subComponentDtos,
				buildOverlaps(component),
				component.getRedundantIncludePatterns(),
				component.getNumberOfMatches(),
				componentNode.getSpecItemMapping(),
				specItemsForComponents.getOrDefault(component.name, Collections.emptyList()),
				getTypeSearchResults(componentNode, component, typeSearchPattern),
				componentNode.getCodeMappings(),
				componentNode.getDescription()
		);
	}

	private static ArchitectureComponentDto.OverlapsDto buildOverlaps(ArchitectureComponentInfo component) {
		SetMap<String, String> componentOverlaps = component.getComponentOverlaps();
		// Sends the overlap map as is and again with keys and values swapped, so clients can look
		// up overlaps from either side.
		return new ArchitectureComponentDto.OverlapsDto(componentOverlaps.getRaw(), componentOverlaps.invert().getRaw());
	}

	// Takes in a ComponentNode, which is needed to find out WHY a type is matched, as the
	// ArchitectureComponentInfo does not carry the component's code mappings.
	private static PairList<String, String> getTypeSearchResults(
			ComponentNode componentNode,
			ArchitectureComponentInfo componentInfo,
			@Nullable Pattern typeSearchPattern
	) {
		// A null search pattern yields an empty list, not null.
		PairList<String, String> result = new PairList<>();
		if (typeSearchPattern == null) {
			return result;
		}
		Map<String, String> matchedTypes = componentInfo.getMatchedTypes();
		for (String matchedType : matchedTypes.keySet()) {
			// find() matches anywhere in the name: the pattern "Service" hits
			// "com.foo.UserService".
			if (typeSearchPattern.matcher(matchedType).find()) {
				// Obtain the type's matching pattern from the component's code mappings
				String pattern = determineMatchingPattern(componentNode, matchedType);
				result.add(matchedType, pattern);
			}
		}
		return result;
	}

	/**
	 * Returns the first INCLUDE mapping, in code-mapping order, whose pattern matches the whole
	 * type name. Exclude mappings are never returned.
	 */
	private static String determineMatchingPattern(ComponentNode component, String matchedType) {
		for (CodeMapping codeMapping : component.getCodeMappings()) {
			ECodeMappingType codeMappingType = codeMapping.getType();
			String pattern = codeMapping.getPattern();
			// String.matches needs the full name to match: "com\\.foo\\..*" matches "com.foo.Bar",
			// but "foo" alone does not.
			if (codeMappingType == ECodeMappingType.INCLUDE && matchedType.matches(pattern)) {
				return pattern;
			}
		}
		// Every matched type is expected to come from some include pattern, so reaching this point
		// breaks that expectation.
		CCSMAssert.fail("Obtained a matched type that is not matched by any include pattern: " + matchedType
				+ "! This should never happen!");
		return null;
	}

}
