/*
 * Serves REST endpoints for a project's architecture assessments, reading project indices at the
 * history point resolved from the optional `t` parameter. The GET-by-path endpoint loads a stored
 * assessment and its definition. The POST endpoint instead turns a submitted architecture into a
 * definition, maps types to components, computes and annotates dependencies, and converts the
 * result into assessment info. Both paths then go through `buildArchitectureAssessmentDto`, which
 * adds tracked findings, spec item matches and optional type search hits to a nested component
 * tree and a list of dependency policies. The listing endpoint merges stored assessments with
 * pending uploads and tags each path as added, modified, deleted or unchanged.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.DependencyPolicyInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.TypeDependencyInfo;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureComponentDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureCreationModificationDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureCreationModificationDto.ArchitectureUserDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * All endpoints sit under the project path; index opening, permissions and history resolution come
 * from `ApiBase`.
 */
@Path("api/projects/{project}/architectures/assessments")
public class ArchitectureAssessmentService extends ApiBase {

	/**
	 * Used only to warn when a violated dependency maps to a number of finding ids other than one.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Reads an already computed assessment and its definition for one uniform path; no type search
	 * is applied here.
	 */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture assessment", description = "Returns the architecture assessment with the identifier in the path parameter. "
			+ "Returns an empty assessment if an unknown identifier is given.", tags = "Architecture")
	public ArchitectureAssessmentDto getArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture is defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Uniform path of requested architecture") @PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Checked before any index is opened, so a project without architecture analysis gets an
		// explicit server error naming the project.
		checkArchitectureAssessmentIndexExists(projectId);
		// Both indices below are opened with this same option, so the assessment and the
		// definition reflect the same commit.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class, historyOption);
		// The suppression covers only the deprecated call that opens the content token index by
		// name.
		@SuppressWarnings("deprecation")
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		// Assessment and definition are both looked up by the string form of the same uniform
		// path.
		ArchitectureAssessmentInfo assessmentInfo = ArchitectureAssessmentUtils.getAssessmentInfo(
				uniformPath.toString(), architectureAssessmentIndex);
		ArchitectureDefinition architecture = ArchitectureAssessmentUtils.getArchitectureDefinition(uniformPath.toString(),
				contentIndex);

		// A null pattern makes every component's type search result an empty list.
		return buildArchitectureAssessmentDto(architecture, assessmentInfo, historyOption, null);
	}

	/**
	 * Assembles the response from a definition and its assessment info, shared by the GET and POST
	 * endpoints. Findings and spec item matches are loaded once and reused across the whole
	 * component tree and all policies.
	 */
	private ArchitectureAssessmentDto buildArchitectureAssessmentDto(ArchitectureDefinition architecture,
			ArchitectureAssessmentInfo assessmentInfo, HistoryAccessOption historyOption,
			@Nullable Pattern typeSearchPattern) throws StorageException {
		// Findings are loaded for the whole code root rather than per component, because violation
		// findings are later matched to dependencies only by their (from, to) pair.
		Map<UniformPath, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsVirtualPathAware(
				getProjectStorageSystem(), historyOption, UniformPath.codeRoot());
		// Spec items are evaluated on the branch of the requested history point, so component
		// matches follow the same branch as the assessment.
		Map<String, List<MelnevoIssueId>> matchedSpecItemIds = findMatchedSpecItemIds(architecture,
				historyOption.getBranchName());

		// The root component is expanded recursively; the argument order must follow the DTO
		// constructor exactly.
		return new ArchitectureAssessmentDto(buildArchitectureComponentDto(architecture, assessmentInfo.getRoot(),
				matchedSpecItemIds, typeSearchPattern), assessmentInfo.getOrphans(),
				buildDependencyPolicies(architecture, assessmentInfo, findingsByPath), assessmentInfo.fileBased,
				assessmentInfo.legacyCodeMapping, assessmentInfo.structureOnly, assessmentInfo.findingCreation
				, assessmentInfo.getConstraints(), assessmentInfo.getUnsupportedLanguages(),
				assessmentInfo.getViolationCount(), buildCreationModificationDto(
				architecture.getCreationAndModificationInfo()), architecture.getScopeIncludePattern(),
				architecture.getScopeExcludePattern());
	}

	/**
	 * Resolves creator and last modifier into user DTOs, opening the global user index once and
	 * sharing it between both lookups.
	 */
	private ArchitectureCreationModificationDto buildCreationModificationDto(
			ArchitectureCreationModificationInfo creationModificationInfo) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		return new ArchitectureCreationModificationDto(
				resolveUser(userIndex, creationModificationInfo.getCreatedBy()),
				creationModificationInfo.getCreationDate(),
				resolveUser(userIndex, creationModificationInfo.getLastModifiedBy()),
				creationModificationInfo.getModificationDate());
	}

	/**
	 * Returns null for a null name. Otherwise the DTO always carries the raw name, and adds first
	 * and last name only when the caller may view that user and the index has an entry. For
	 * example, an unviewable user "jdoe" gives a DTO with "jdoe" and two null name parts.
	 */
	private ArchitectureUserDto resolveUser(UserIndex userIndex, @Nullable String userName) throws StorageException {
		if (userName == null) {
			return null;
		}
		User resolvedUser = null;
		// The permission check comes before the lookup, so names of users the caller may not see
		// are never read.
		if (getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW)) {
			resolvedUser = userIndex.getUser(userName);
		}
		// Covers both a denied permission and a user missing from the index.
		if (resolvedUser == null) {
			return new ArchitectureUserDto(userName, null, null);
		}
		return new ArchitectureUserDto(userName, resolvedUser.getFirstName(), resolvedUser.getLastName());
	}

	/**
	 * Builds one DTO per policy, in the order the assessment lists them. The (from, to) to finding
	 * ids map is computed once and shared between actual and tolerated dependencies of every
	 * policy.
	 */
	private static List<ArchitectureDependencyPolicyDto> buildDependencyPolicies(
			ArchitectureDefinition architecture, ArchitectureAssessmentInfo assessmentInfo,
			Map<UniformPath, List<TrackedFinding>> findingsByPath) {
		ListMap<Pair<String, String>, String> findingIdsByDependency = ArchitectureAssessmentUtils
				.getViolationFindingsForArchitecture(architecture, findingsByPath);
		List<ArchitectureDependencyPolicyDto> result = new ArrayList<>();
		for (DependencyPolicyInfo policyInfo : assessmentInfo.getPolicies()) {
			List<ArchitectureTypeDependencyDto> dependencies = buildTypeDependencies(architecture,
					policyInfo.getDependencies(), findingIdsByDependency);
			List<ArchitectureTypeDependencyDto> toleratedDependencies = buildTypeDependencies(architecture,
					policyInfo.getToleratedDependencies(), findingIdsByDependency);
			result.add(new ArchitectureDependencyPolicyDto(policyInfo.getFrom(), policyInfo.getTo(),
					policyInfo.getPoints(), policyInfo.getPolicyType(), policyInfo.getAssessmentType(), dependencies,
					toleratedDependencies));
		}
		return result;
	}

	/** Returns an intermediate representation of the given {@link TypeDependencyInfo}s. */
	private static List<ArchitectureTypeDependencyDto> buildTypeDependencies(ArchitectureDefinition architecture,
			Collection<TypeDependencyInfo> dependencies, ListMap<Pair<String, String>, String> findingIdsByDependency) {
		// Presized because exactly one DTO is produced per input dependency.
		List<ArchitectureTypeDependencyDto> result = new ArrayList<>(dependencies.size());
		for (TypeDependencyInfo dependency : dependencies) {
			result.add(buildTypeDependencyDto(architecture, dependency, findingIdsByDependency));
		}
		return result;
	}

	/**
	 * Attaches at most one finding id to a dependency. With no entry for its (from, to) pair the
	 * id stays null. With several ids a warning is logged and the first one is used, e.g. ["f1",
	 * "f2"] yields "f1".
	 */
	private static ArchitectureTypeDependencyDto buildTypeDependencyDto(ArchitectureDefinition architecture,
			TypeDependencyInfo dependency, ListMap<Pair<String, String>, String> findingIdsByDependency) {
		// The lookup key is the exact from/to pair, so a dependency whose ends differ in any
		// character finds no finding.
		List<String> ids = findingIdsByDependency.getCollection(new Pair<>(dependency.getFrom(), dependency.getTo()));
		String findingId = null;
		if (ids != null) {
			if (ids.size() != 1) {
				LOGGER.warn("Found {} findings for violation of dependency {} in architecture {}. Expected exactly one.",
						ids.size(), dependency, architecture.getName());
			}
			findingId = ids.getFirst();
		}
		return new ArchitectureTypeDependencyDto(dependency.getFrom(), dependency.getTo(),
				dependency.getFromPath(), dependency.getToPath(), findingId);
	}

	/**
	 * Pairs assessment data for a component with its definition node, looked up by component name,
	 * and recurses depth-first so children are built before the parent DTO.
	 */
	private static ArchitectureComponentDto buildArchitectureComponentDto(ArchitectureDefinition architecture,
			ArchitectureComponentInfo component, Map<String, List<MelnevoIssueId>> matchedSpecItemIds,
			@Nullable Pattern typeSearchPattern) {
		// The node supplies spec item mapping, code mappings and description, which the assessment
		// info does not carry.
		ComponentNode componentNode = architecture.getComponentByName(component.name);
		List<ArchitectureComponentDto> subComponents = CollectionUtils.map(component.getSubComponents(),
				subComponent -> buildArchitectureComponentDto(architecture, subComponent, matchedSpecItemIds, typeSearchPattern));

		// Overlaps are passed both as stored and inverted, so the client sees each overlap from
		// both components' sides.
		return new ArchitectureComponentDto(
				component.name, component.position, component.dimension,
				component.getMatchedTypes(), component.stereotype, subComponents,
				new ArchitectureComponentDto.OverlapsDto(component.getComponentOverlaps().getRaw(),
						component.getComponentOverlaps().invert().getRaw()), component.getRedundantIncludePatterns(),
				component.getNumberOfMatches(), componentNode.getSpecItemMapping(),
				matchedSpecItemIds.getOrDefault(component.name, Collections.emptyList()),
				getTypeSearchResults(componentNode, component, typeSearchPattern), componentNode.getCodeMappings(),
				componentNode.getDescription());
	}

	/**
	 * Returns (matched type, include pattern) pairs for the component's matched types found by the
	 * search pattern; a null pattern yields an empty list.
	 */
	private static PairList<String, String> getTypeSearchResults(ComponentNode componentNode,
			ArchitectureComponentInfo componentInfo, @Nullable Pattern typeSearchPattern) {
		PairList<String, String> result = new PairList<>();
		if (typeSearchPattern == null) {
			return result;
		}

		Map<String, String> matchedTypes = componentInfo.getMatchedTypes();
		for (String matchedType : matchedTypes.keySet()) {
			// Uses find, so the search hits anywhere in the name: pattern "Util" selects
			// "com.x.StringUtils". The include pattern is then checked with full-string matching.
			if (typeSearchPattern.matcher(matchedType).find()) {
				String pattern = determineMatchingPattern(componentNode, matchedType);
				result.add(matchedType, pattern);
			}
		}
		return result;
	}

	/**
	 * Flattens the project's type-to-files lookup into a single file per type at the requested
	 * history point.
	 */
	@GET
	@Path("type-to-file-lookup")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a lookup mapping from types to files.", description = "Returns the lookup mapping from "
			+ "types to files. In the context of architecture assessments the lookup can be used to map from unmapped types of type based "
			+ "architectures to their respective code file location.", tags = "Architecture")
	public Map<String, String> getTypeToFileLookup(@Parameter(description = "This parameter can be used to pass a " +
			"timestamp giving the time " +
			"(in milliseconds " +
			"since 1970) for " +
			"which the data " +
			"should be provided. " +
			"This can optionally " +
			"be prefixed by the " +
			"name of the branch, " +
			"followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws SolmeRioException {
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		TypeIndex typeIndex =
				openProjectIndex(TypeIndex.class, historyOption);
		Map<String, String> result = new HashMap<>();
		// Only the first file of each type is kept; a type present in two files is reported with
		// the first one only.
		typeIndex.getTypeFileLookupMap().forEach(entry -> result.put(entry.getKey(), entry.getValue().getFirst()));
		return result;
	}

	/** Returns a list of all available architecture definitions. Architectures are returned independent of their assessment
	 * state. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architecture assessments", description = "Returns available architecture assessments."
			+ " All architectures in analyzed and in pending commits are returned including tags on the state of their " +
			"analysis " + "(added, modified, deleted). Returns an empty list if no assessments available.", tags =
			"Architecture")
	public List<ArchitectureOverviewInfo> getAllArchitectureAssessments(
			@Parameter(description = "ID of the project where architectures are defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Same existence check as the single-assessment endpoint, applied before the history
		// option is resolved.
		checkArchitectureAssessmentIndexExists(projectId);
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class, historyOption);

		// The result also includes paths that exist only as pending uploads.
		return getArchitectureInfos(architectureAssessmentIndex, historyOption);
	}

	/**
	 * Assesses a submitted architecture against the dependency data at the requested history point
	 * and returns the result with optional type search hits.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Assess architecture definition", description = "Returns the architecture assessment of the "
			+ "given architecture definition.", tags = "Architecture")
	public ArchitectureAssessmentDto postArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture should be defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "A type search query pattern") @QueryParam("type-search") Pattern typeSearch,
			@RequestBody(description = "Architecture data", required = true) ArchitectureInfo architectureInfo)
			throws SolmeRioException {
		// Both the dependency list index and the type dependency index are required; if either is
		// missing the request fails before any index is opened.
		if (!(projectIndexExists("dependencies") && projectIndexExists("type-dependencies"))) {
			throw new InternalServerErrorException(
					"Dependency list and type dependency indices do not exist. Please check if architecture analysis is "
							+ "enabled for project " + projectId + ".");
		}
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// Converts the submitted editor data into a definition object that the next steps
		// annotate.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		// `getArchitectureDefinition` annotates and returns the same instance, so `architecture`
		// passed to the DTO builder below already carries the assessment results.
		ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup,
				typeDependencyIndex, historyAccessOption);
		// Built from the annotated definition together with the raw type-to-files map.
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
		// The meta index is opened without the requested history option, so the configured
		// languages do not depend on `t`.
		Set<ELanguage> projectLanguages = AnalysisProfileUtils.getConfiguredLanguages(openProjectIndex(MetaIndex.class,
				null));
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(
				annotatedArchitecture, typeToFileLookup, projectLanguages);

		return buildArchitectureAssessmentDto(architecture, architectureAssessment, historyAccessOption, typeSearch);
	}

	/**
	 * Evaluates the definition's spec item mappings for the current user and branch and returns
	 * spec item ids keyed by component name, which is how the component builder looks them up.
	 */
	private Map<String, List<MelnevoIssueId>> findMatchedSpecItemIds(ArchitectureDefinition architecture,
			String branchName) throws StorageException {
		SpecItemMappingToIdsEvaluator evaluator = new SpecItemMappingToIdsEvaluator(
				openProjectIndex(SpecItemHistoryIndex.class, null), getGlobalStorageSystem(), getProjectStorageSystem(),
				getUser(), branchName);
		evaluator.evaluate(architecture);
		return evaluator.getComponentToSpecItemIds();
	}

	/** Finds the pattern that matched the type */
	private static String determineMatchingPattern(ComponentNode component, String matchedType) {
		for (CodeMapping codeMapping : component.getCodeMappings()) {
			ECodeMappingType codeMappingType = codeMapping.getType();
			String pattern = codeMapping.getPattern();
			if (codeMappingType == ECodeMappingType.INCLUDE) {
				if (matchedType.matches(pattern)) {
					return pattern;
				}
			}
		}

		// Reaching this point means a type counted as matched fits none of the component's include
		// patterns; the null return follows the failed assertion.
		CCSMAssert.fail("Obtained a matched type that is not matched by any include pattern: " + matchedType + "! This should " +
				"never happen!");
		return null;
	}

	/** Analyzes the dependencies in the given {@link ArchitectureDefinition} by the {@link ArchitectureAssessor} and returns the
	 * annotated {@link ArchitectureDefinition} after that. */
	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption) throws SolmeRioException {

		// Starts empty and is replaced in the file-based branch by the index's own map.
		SetMap<String, String> scope = new SetMap<>();
		if (architecture.isFileBased()) {
			ArchitectureFileDependenciesIndex architectureFileDependenciesIndex = openProjectIndex(ArchitectureFileDependenciesIndex.class, historyAccessOption);
			scope = architectureFileDependenciesIndex.getDependencies();
		} else {
			ArchitectureTypeDependenciesIndex architectureTypeDependenciesIndex = openProjectIndex(ArchitectureTypeDependenciesIndex.class, historyAccessOption);
			Map<String, ListMap<String, ElementLocation>> dependencyLocationsByType = architectureTypeDependenciesIndex.getDependencyLocations();
			for (Entry<String, ListMap<String, ElementLocation>> entry : dependencyLocationsByType.entrySet()) {
				// Only the dependency targets are kept per type; their element locations are
				// dropped because the scope needs only which types depend on which.
				scope.addAll(entry.getKey(), entry.getValue().getKeys());
			}
		}

		TypeToComponentMapper mapper =
				new TypeToComponentMapper(architecture, getParallelTaskExecutor());
		// The parallel task executor lets the mapper spread its work; `TypeComponentMapping` is
		// built afterwards from the populated mapper.
		mapper.map(getTypes(architecture, typeDependencyIndex, typeToFilesLookup));

		TypeComponentMapping typeComponentMapping = new TypeComponentMapping(mapper);
		// The assessor evaluates dependencies only within `scope`, using the fresh
		// type-to-component mapping.
		UnmodifiableList<Dependency> allDependencies = new ArchitectureAssessor(architecture, scope, typeComponentMapping)
				.getAllDependencies();

		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, typeComponentMapping, allDependencies);
		// `assess` runs before `annotateArchitectureWithResult`, so the annotation writes the
		// results just computed.
		annotator.assess();
		annotator.annotateArchitectureWithResult();

		return architecture;
	}

	/**
	 * Collects the type names to map onto components; the list may hold duplicates. File-based:
	 * each pair's key plus dependency targets with no file lookup entry, so a key K depending on B
	 * (has a file) and C (has none) gives K and C. Type-based: every type and all of its
	 * dependency targets.
	 */
	private static List<String> getTypes(ArchitectureDefinition architectureDefinition, TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeFileLookupMap) throws StorageException {
		List<String> types = new ArrayList<>();
		if (architectureDefinition.isFileBased()) {
			PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex.getAllTypeDependencies();
			types.addAll(typeDependencies.extractFirstList());
			typeDependencies.extractSecondList().stream().flatMap(Collection::stream)
					.flatMap(t -> t.getDependencies().stream())
					.filter(type -> !typeFileLookupMap.containsCollection(type))
					.forEach(types::add);
		} else {
			List<ArrayList<TypeDependencies>> dependencies =
					typeDependencyIndex.getAllTypeDependencies().extractSecondList();
			for (ArrayList<TypeDependencies> deps : dependencies) {
				// In the type-based case every owning type and all of its targets are added,
				// whether or not they have a file.
				types.addAll(deps.stream().map(TypeDependencies::getType).toList());
				for (TypeDependencies depsv : deps) {
					Set<String> dependencyLocations = depsv.getDependencies();
					types.addAll(dependencyLocations);
				}
			}
		}
		return types;
	}

	/**
	 * Fails with a server error naming the project when the "architecture-assessment" index is
	 * absent.
	 */
	private void checkArchitectureAssessmentIndexExists(
			PublicProjectId projectId) throws StorageException {
		if (!projectIndexExists("architecture-assessment")) {
			throw new InternalServerErrorException(
					"Architecture assessment index does not exist. Please check if architecture analysis is enabled " +
							"for project " + projectId + ".");
		}
	}

	/**
	 * Lists every path that is stored or pending. The token elements are fetched in one batch, and
	 * the loop pairs them with paths by position, so the returned list must line up with
	 * `architecturePaths`.
	 */
	private List<ArchitectureOverviewInfo> getArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex,
			HistoryAccessOption historyOption) throws StorageException {
		//create list of architecture information including their pending changes
		Map<String, EArchitectureUploadType> uploadsInProgress =
				ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(), historyOption);
		List<String> existingArchitectures = architectureAssessmentIndex.getAllAssessmentUniformPaths();
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes =
				getPendingArchitectureChangeTypes(existingArchitectures, uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex =
				openProjectIndex(BasicTokenElementIndex.class, historyOption);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		// The union covers both sets, so a pending upload with no stored assessment still appears;
		// the order follows the union set's iteration.
		List<String> architecturePaths =
				new ArrayList<>(CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		List<BasicTokenElementInfo> architectureElements =
				basicTokenElementIndex.getTokenElements(architecturePaths);

		for (int i = 0; i < architecturePaths.size(); i++) {
			// May be null for an upload path that none of the classification rules covers.
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			ArchitectureAssessmentInfo assessment =
					ArchitectureAssessmentUtils.getAssessmentInfo(architecturePaths.get(i),
							architectureAssessmentIndex);
			architectureInfos.add(createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i),
					changeType, assessment));
		}

		return architectureInfos;
	}

	/**
	 * Builds one overview row. Counts default to zero, finding creation to NONE and both
	 * timestamps to -1 when the assessment is absent; each timestamp also stays -1 when its date
	 * is null.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
			BasicTokenElementInfo architectureElement, EArchitecturePendingChangeType changeType,
			ArchitectureAssessmentInfo assessment) {
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = -1;
		long modificationTimestamp = -1;

		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.getViolationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo =
					assessment.getCreationModificationInfo();
			if (creationModificationInfo != null) {
				// `Optional` substitutes the -1 default for a missing date.
				creationTimestamp =
						Optional.ofNullable(creationModificationInfo.getCreationDate()).orElse(creationTimestamp);
				modificationTimestamp =
						Optional.ofNullable(creationModificationInfo.getModificationDate()).orElse(modificationTimestamp);
			}
		}

		// True only for architectures present in the content and not pending deletion; a pending
		// ADD without a token element gives false.
		boolean isRepositoryArchitecture =
				changeType != EArchitecturePendingChangeType.DELETE && architectureElement != null;

		return new ArchitectureOverviewInfo(uniformPath, changeType, isRepositoryArchitecture, violations,
				orphans, findingCreation, creationTimestamp, modificationTimestamp);
	}

	/**
	 * Classifies each path. Delete uploads become DELETE; add uploads become MODIFY when the path
	 * already exists, otherwise ADD; remaining existing paths become NONE. Example: existing {a,
	 * b, c} and uploads {a: ADD, b: DELETE, d: ADD} give a MODIFY, b DELETE, c NONE, d ADD.
	 */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			List<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();

		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.ADD, (s) -> s.getKey()));

		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.DELETE, (s) -> s.getKey()));

		// A delete upload is marked even when the path has no stored assessment.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}

		// An add upload for an existing path is treated as a modification and removed from the
		// added set, so no path gets both tags.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		addedPaths.removeAll(modifiedPaths);

		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}

		// Existing paths without any add or delete upload end up here and are reported as
		// unchanged.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);

		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}

		return pendingChangeTypes;
	}

}
