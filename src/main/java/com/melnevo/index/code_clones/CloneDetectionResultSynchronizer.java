package com.melnevo.index.code_clones;

import com.google.common.base.Verify;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.QualityModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes the clone detection results with all relevant indices.
 */
public class CloneDetectionResultSynchronizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the finding group assigned to clones.
	 */
	public static final String CLONES_FINDING_GROUP = "Clones";

	/**
	 * The name of the finding group assigned to cross component clones that were mapped to component definitions.
	 */
	public static final String CROSS_COMPONENT_CLONES_FINDING_GROUP = "Cross Component Clones";

	/**
	 * The name of the finding group assigned to intra component clones that were mapped to component definitions to be
	 * only reported once per mapped file inside one component.
	 */
	public static final String INTRA_COMPONENT_CLONES_FINDING_GROUP = "Intra Component Clones";

	/**
	 * The name of the finding group assigned to specification clones.
	 */
	public static final String SPECIFICATION_CLONES_FINDING_GROUP = "Specification Clones";

	/**
	 * Upper bound on sibling locations attached to a single finding.
	 */
	private static final int MAX_CLONE_SIBLINGS = 16;

	public static final String LENGTH_PROPERTY = "Length";
	public static final String GAPS_PROPERTY = "Gaps";

	/**
	 * Property that contains all "cross-component-clones"-components
	 */
	private static final String COMPONENT_PROPERTY = "Components";

	/**
	 * The partition in which we store the clone findings.
	 */
	/* package */ static final String CLONE_FINDINGS_PARTITION = "clones";

	/**
	 * The partition in which we store cross component clone findings.
	 */
	private static final String CROSS_COMPONENT_CLONE_FINDINGS_PARTITION = "cross-component-clones";

	/**
	 * The partition in which we store intra component clone findings.
	 */
	private static final String INTRA_COMPONENT_CLONE_FINDINGS_PARTITION = "intra-component-clones";

	/**
	 * The partition in which we store the units metrics.
	 */
	public static final String UNITS_PARTITION = "units";

	/**
	 * The partition in which we store the cloned units metrics.
	 */
	public static final String CLONED_UNITS_PARTITION = "cloned-units";

	/**
	 * The partition in which we store the cross component cloned units metrics.
	 */
	public static final String CROSS_COMPONENT_CLONED_UNITS_PARTITION = "cross-component-cloned-units";

	/**
	 * The partition in which we store the intra component cloned units metrics.
	 */
	public static final String INTRA_COMPONENT_CLONED_UNITS_PARTITION = "intra-component-cloned-units";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneListIndex cloneListIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneClassIndex cloneClassIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * The parameter name for accessing the metric coverage flag of this processor.
	 */
	public static final String ENABLE_CLONE_COVERAGE_METRIC_PARAMETER = "enable-clone-coverage-metric";

	/**
	 * The parameter name for accessing whether to report normal clone findings.
	 */
	public static final String REPORT_NORMAL_CLONES_PARAMETER = "report-normal-clones";

	@StepParameter(ENABLE_CLONE_COVERAGE_METRIC_PARAMETER)
	private CodeScopeAware<Boolean> enableCloneCoverageMetric = CodeScopeAware.empty();

	@StepParameter(REPORT_NORMAL_CLONES_PARAMETER)
	private CodeScopeAware<Boolean> reportNormalClones = CodeScopeAware.empty();

	/**
	 * The parameter name for accessing whether to report cross component clones.
	 */
	public static final String REPORT_CROSS_COMPONENT_CLONES_PARAMETER = "report-cross-component-clones";

	/**
	 * The parameter name for accessing whether to report intra component clones.
	 */
	public static final String REPORT_INTRA_COMPONENT_CLONES_PARAMETER = "report-intra-component-clones";

	@StepParameter(value = REPORT_CROSS_COMPONENT_CLONES_PARAMETER, optional = true)
	private boolean reportCrossComponentClones = false;

	@StepParameter(value = REPORT_INTRA_COMPONENT_CLONES_PARAMETER, optional = true)
	private boolean reportIntraComponentClones = false;

	/**
	 * The parameter name for accessing an architecture configuration to report cross component clones.
	 */
	public static final String CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER = "cross-component-clones-architecture";

	/**
	 * The parameter name for accessing whether exclusive intra component clone detection is enabled.
	 */
	public static final String EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER = "exclusive-intra-component-detection";
	/**
	 * Default value for param {@link #CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER}.
	 */
	public static final String DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE = "clone_analysis_components.architecture";

	@StepParameter(value = CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER, optional = true)
	private String crossComponentClonesArchitecture = DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE;
	@StepParameter(value = EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER, optional = true)
	private boolean exclusiveIntraComponentDetection = false;

	/**
	 * Helper for comparing clones against architecture definitions.
	 */
	private @Nullable CloneComponentHelper componentHelper = null;

	public boolean reportCrossOrIntraComponentClones() {
		return reportCrossComponentClones || reportIntraComponentClones;
	}

	/**
	 * Returns the path to the file containing the component definitions to be used for cross component clone reporting.
	 */
	public String getCrossComponentClonesArchitectureFile() {
		return crossComponentClonesArchitecture;
	}

	/**
	 * Whether exclusive intra clone detection is enabled, disabling cross component clone detection.
	 */
	public boolean useExclusiveIntraComponentDetection() {
		return this.exclusiveIntraComponentDetection;
	}

	/**
	 * The clone classes that will be computed and persisted by this processor.
	 */
	private final Map<String, CloneClassInfo> newCloneClassValues = new HashMap<>();

	/**
	 * Verify the configuration.
	 * <p>
	 * If clone findings are enabled in at least one code scope, ensures that the clone coverage metric is only enabled
	 * in code scopes in which clone findings are enabled as well.
	 */
	public void verifyCodeScopeConfiguration() throws ProjectConfigurationException {
		// Collects the scopes where normal clone findings are explicitly switched on. Scopes
		// without an entry count as off here.
		Set<CodeScopeName> scopesWithFindings = reportNormalClones.parameter()
				.entrySet().stream().filter(Map.Entry::getValue)
				.map(Map.Entry::getKey).collect(Collectors.toSet());
		if (scopesWithFindings.isEmpty()) {
			// findings are not computed at all, so we can skip this validation here
			return;
		}

		// Sorting gives the error message a stable scope order.
		List<String> scopesWithMetricButNoFinding = enableCloneCoverageMetric.parameter()
				.entrySet().stream().filter(Map.Entry::getValue)
				.map(Map.Entry::getKey)
				.filter(Predicate.not(scopesWithFindings::contains))
				.map(CodeScopeName::toString)
				.sorted().toList();

		if (!scopesWithMetricButNoFinding.isEmpty()) {
			throw new ProjectConfigurationException(
					"Since code clone findings are enabled in at least one code scope, "
							+ "the code clone coverage metric can be enabled only if code clone findings are "
							+ "also enabled in the respective code scope. The following code scopes violate "
							+ "this constraint: " + String.join(", ", scopesWithMetricButNoFinding));
		}
	}

	/**
	 * Returns the full set of uniform paths that are involved in the same clone classes as any of the uniform paths in
	 * the given list.
	 */
	public Set<String> getPathsOfChangedCloneClasses(List<String> inputPaths)
			throws StorageException {
		Set<String> result = new HashSet<>(inputPaths);
		Set<String> currentPaths = new HashSet<>(inputPaths);
		Set<String> additionalPaths;

		// Grows the path set transitively. Each round looks up clone classes of only the newly
		// found paths, then collects all their paths. The loop stops when a round adds nothing to
		// the result.
		do {
			List<String> cloneClassIds = getClonesClassesForPaths(new ArrayList<>(currentPaths));
			additionalPaths = new HashSet<>(getPathsFromCloneClasses(cloneClassIds));

			// Drops the paths already in the result. Once no new paths can be added to the result set, the loop
			// terminates.
			additionalPaths.removeAll(result);

			// Only the paths new to this round are queried next. Paths already seen are never
			// looked up again.
			currentPaths = additionalPaths;
		} while (result.addAll(additionalPaths));

		// The result holds the input paths and all added paths.
		LOGGER.debug("Added {} additional paths for {} original input paths",
				(result.size() - inputPaths.size()), inputPaths.size());

		return result;
	}

	private Set<String> getPathsFromCloneClasses(List<String> cloneClassIds) throws StorageException {
		return cloneClassIndex.getCloneClasses(cloneClassIds).stream()
				.filter(Objects::nonNull)
				.flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(CloneInfo::getUniformPath)
				.collect(Collectors.toSet());
	}

	private List<String> getClonesClassesForPaths(List<String> inputPaths) throws StorageException {
		return cloneListIndex.getCloneLists(inputPaths).stream().filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.map(CloneInfo::getCloneClassId).distinct().toList();
	}

	/**
	 * Persists the found clone detection result, consisting of clones and clone classes, with findings
	 */
	public void persistDetectionResults(List<String> uniformPaths, Collection<CloneClass> cloneClasses,
										Map<String, Integer> uniformPathToUnitCount,
										CloneComponentHelper componentHelper,
										Map<String, CodeScopeName> uniformPathToCodeScope,
										CodeScopeAware<Integer> minCloneLengthPerCodeScope,
										boolean setGapFindingProperty) throws StorageException {
		// Kept in a field because convertToFinding reads it for the component property and
		// collectValuesIntra relies on it.
		this.componentHelper = componentHelper;
		ListMap<String, Clone> uniformPathToIntraComponentClones = new ListMap<>();
		ListMap<String, Clone> uniformPathToCrossComponentClones = new ListMap<>();

		ReportedClones reportedClones = new ReportedClones(minCloneLengthPerCodeScope, uniformPathToCodeScope);

		// In exclusive intra mode every clone counts as intra component, and the cross component
		// map stays empty for the metrics step.
		if (exclusiveIntraComponentDetection) {
			cloneClasses.stream()
					.flatMap(cloneClass -> cloneClass.getClones().stream())
					.forEach(clone ->
							uniformPathToIntraComponentClones.add(clone.getUniformPath(), clone)
					);
			persistClonesAndFindingsForExclusiveIntra(uniformPaths, uniformPathToIntraComponentClones,
					uniformPathToCodeScope, reportedClones);
		} else {
			// Stays null without a component helper, so partitioning treats every clone class as
			// intra component.
			Predicate<Collection<Clone>> isCrossComponent = null;
			if (componentHelper != null) {
				isCrossComponent =
						componentHelper.getCrossComponentPredicate(
								CloneAnalysisUtils.getCloneUniformPaths(cloneClasses));
			}
			partitionCrossAndIntraComponentClones(
					cloneClasses,
					isCrossComponent,
					reportedClones,
					uniformPathToCrossComponentClones,
					uniformPathToIntraComponentClones
			);

			persistClonesAndFindings(uniformPaths, uniformPathToIntraComponentClones,
					uniformPathToCrossComponentClones, uniformPathToCodeScope, reportedClones, setGapFindingProperty);
		}

		persistMetrics(uniformPaths,
				uniformPathToIntraComponentClones,
				uniformPathToCrossComponentClones,
				uniformPathToUnitCount,
				uniformPathToCodeScope,
				reportedClones);
	}

	private static void partitionCrossAndIntraComponentClones(
			@NonNull Collection<CloneClass> cloneClasses,
			@Nullable Predicate<Collection<Clone>> isCrossComponent,
			@NonNull ReportedClones reportedClones, @NonNull ListMap<String, Clone> uniformPathToCrossComponentClones,
			@NonNull ListMap<String, Clone> uniformPathToIntraComponentClones) {
		for (CloneClass cloneClass : cloneClasses) {
			// The predicate sees only the reported clones of a class. A class with no reported
			// clones gets an empty collection.
			if (isCrossComponent != null && isCrossComponent.test(reportedClones.of(cloneClass))) {
				cloneClass.getClones().forEach(clone ->
						uniformPathToCrossComponentClones.add(clone.getUniformPath(), clone)
				);
			} else {
				// without an architecture predicate, all clones count as intra component clones
				cloneClass.getClones().forEach(clone ->
						uniformPathToIntraComponentClones.add(clone.getUniformPath(), clone)
				);
			}
		}
	}

	private void persistClonesAndFindings(
			List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones,
			ListMap<String, Clone> uniformPathToCrossComponentClones,
			Map<String, CodeScopeName> uniformPathToCodeScope,
			ReportedClones reportedClones, boolean setGapFindingProperty) throws StorageException {
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCloneFindingValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues = new PairList<>();

		collectValues(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones,
				newCloneListValues, newCloneFindingValues, newCrossComponentCloneFindingValues,
				newIntraComponentCloneFindingValues, uniformPathToCodeScope, reportedClones, setGapFindingProperty);

		// An empty batch skips the index write. Paths with no clones still get an empty list, so
		// they only skip the write when no paths were given.
		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setCloneLists(newCloneListValues);
		}

		CodeScopeAware<FindingsSchema> findingSchemasPerCodeScope =
				getFindingSchemasPerCodeScope(uniformPathToCodeScope);

		// Plain clone findings are written only when neither cross nor intra component reporting
		// is on, because those modes replace the normal partition.
		if (!reportCrossOrIntraComponentClones() && !newCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CLONE_FINDINGS_PARTITION, newCloneFindingValues, findingSchemasPerCodeScope,
					uniformPathToCodeScope);
		}

		if (reportCrossComponentClones && !newCrossComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION,
					newCrossComponentCloneFindingValues, findingSchemasPerCodeScope,
					uniformPathToCodeScope);
		}

		if (reportIntraComponentClones && !newIntraComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION,
					newIntraComponentCloneFindingValues, findingSchemasPerCodeScope,
					uniformPathToCodeScope);
		}
	}

	private CodeScopeAware<FindingsSchema> getFindingSchemasPerCodeScope(
			Map<String, CodeScopeName> uniformPathToCodeScope) throws StorageException {
		// Keeps first-seen scope order and drops duplicate scopes before fetching schemas.
		SequencedSet<CodeScopeName> codeScopeNames = new LinkedHashSet<>(uniformPathToCodeScope.values());
		return findingsSchemaIndex.getFindingSchemasPerCodeScope(codeScopeNames);
	}

	/**
	 * Collects the clone lists and the clone findings of all given paths into the given pair lists.
	 */
	private void collectValues(
			List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones,
			ListMap<String, Clone> uniformPathToCrossComponentClones,
			PairList<String, ArrayList<CloneInfo>> newCloneListValues,
			PairList<String, ArrayList<IndexFinding>> newCloneFindingValues,
			PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues,
			PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues,
			Map<String, CodeScopeName> uniformPathToCodeScope, ReportedClones reportedClones,
			boolean setGapFindingProperty) {
		// The converter fills newCloneClassValues as a side effect. Those values are persisted
		// later by persistCloneClasses.
		CloneToInfoConverter cloneToInfoConverter = new CloneToInfoConverter(newCloneClassValues);
		for (String uniformPath : uniformPaths) {
			// The clone list stores intra clones first, then cross component clones. Each path
			// gets an entry even when it has no clones, which overwrites stale lists.
			List<Clone> clones = new ArrayList<>(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath));
			clones.addAll(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath));
			newCloneListValues.add(uniformPath, cloneToInfoConverter.convertClones(clones));

			// Work item paths always get specification clone findings, whatever the per-scope
			// normal clone setting says.
			if (WiaUtils.isWorkItemPath(uniformPath)) {
				newCloneFindingValues.add(uniformPath,
						convertToFindings(clones, SPECIFICATION_CLONES_FINDING_GROUP, "", reportedClones,
								setGapFindingProperty));
			} else if (reportNormalClones.getValue(uniformPathToCodeScope.get(uniformPath))) {
				newCloneFindingValues.add(uniformPath, convertToFindings(clones, CLONES_FINDING_GROUP, "", reportedClones,
						setGapFindingProperty));
			}
			if (reportCrossComponentClones) {
				newCrossComponentCloneFindingValues.add(uniformPath,
						convertToFindings(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath),
								CROSS_COMPONENT_CLONES_FINDING_GROUP, "Cross Component ",
								reportedClones, setGapFindingProperty));
			}
			if (reportIntraComponentClones) {
				newIntraComponentCloneFindingValues.add(uniformPath,
						convertToFindings(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath),
								INTRA_COMPONENT_CLONES_FINDING_GROUP, "Intra Component ",
								reportedClones, setGapFindingProperty));
			}
		}
	}

	/**
	 * Reports clones per mapped file, if the file is in only one component, otherwise reports per mapped file per
	 * component, so that each clone instance appears only once in each component.
	 */
	private void persistClonesAndFindingsForExclusiveIntra(
			List<String> uniformPaths, ListMap<String,
			Clone> uniformPathToIntraComponentClones,
			Map<String, CodeScopeName> uniformPathToCodeScope,
			ReportedClones reportedClones) throws StorageException {

		// Exclusive intra mode needs intra reporting on and cross reporting off. It also needs a
		// component helper for the path mapping.
		Verify.verify(exclusiveIntraComponentDetection
				&& reportIntraComponentClones
				&& !reportCrossComponentClones);
		Verify.verifyNotNull(componentHelper);
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues = new PairList<>();

		collectValuesIntra(uniformPaths, uniformPathToIntraComponentClones,
				newCloneListValues,
				newIntraComponentCloneFindingValues, reportedClones);

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setCloneLists(newCloneListValues);
		}

		// Schemas are fetched only when there is something to write.
		if (!newIntraComponentCloneFindingValues.isEmpty()) {
			CodeScopeAware<FindingsSchema> findingSchemasPerCodeScope =
					getFindingSchemasPerCodeScope(uniformPathToCodeScope);
			findingsIndex.setFindings(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION,
					newIntraComponentCloneFindingValues, findingSchemasPerCodeScope,
					uniformPathToCodeScope);
		}
	}

	private void collectValuesIntra(List<String> uniformPaths,
			ListMap<String, Clone> uniformPathToIntraComponentClones,
			PairList<String, ArrayList<CloneInfo>> newCloneListValues,
			PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues,
			ReportedClones reportedClones) {
		TypeToComponentMapper.MappingResult componentMapping =
				componentHelper.createComponentMappingForPaths(uniformPaths);
		CloneToInfoConverter cloneToInfoConverter = new CloneToInfoConverter(newCloneClassValues);
		for (String uniformPath : uniformPaths) {
			List<Clone> clones = uniformPathToIntraComponentClones.getCollection(uniformPath);
			Set<ComponentNode> componentsForPath = componentMapping.getMappedComponentsForType(uniformPath);
			// Mapped paths without clones get empty entries, which clear findings from earlier
			// runs. Unmapped paths without clones are left untouched.
			if (clones == null || clones.isEmpty()) {
				if (!componentsForPath.isEmpty()) {
					newCloneListValues.add(uniformPath, new ArrayList<>(0));
					newIntraComponentCloneFindingValues.add(uniformPath, new ArrayList<>(0));
				}
				continue;
			}
			// Clones in a path with no component are not persisted at all, not even in the clone
			// list.
			if (componentsForPath.isEmpty()) {
				LOGGER.error("Encountered path that is not mapped to a component but contains clones. Skipping.\n" +
						"path='{}'\n" +
						"clones={}", uniformPath, clones);
				continue;
			}

			newCloneListValues.add(uniformPath, cloneToInfoConverter.convertClones(clones));
			ArrayList<IndexFinding> findings = new ArrayList<>();
			// A path in several components uses one finding per location, so a clone is not
			// repeated once per component.
			if (componentsForPath.size() > 1) {
				collectExclusiveIntraFindingsInSharedPath(clones, findings, reportedClones);
			} else {
				collectExclusiveIntraFindingsInUnsharedPath(clones, findings, reportedClones);
			}
			newIntraComponentCloneFindingValues.add(uniformPath, findings);
		}
	}

	/**
	 * Uses {@link IndexFinding#addSiblingLocation(ElementLocation)} when a clone class appears multiple times inside a
	 * path to not overwhelm the UI with too much information.
	 */
	private static void collectExclusiveIntraFindingsInUnsharedPath(
			@NonNull Collection<Clone> clones, @NonNull ArrayList<IndexFinding> findings,
			ReportedClones reportedClones) {
		for (Clone clone : clones) {
			if (!reportedClones.isReported(clone)) {
				continue;
			}

			List<Clone> reportedSiblings = reportedClones.of(clone.getCloneClass());
			TextRegionLocation cloneLocation = clone.getLocation();
			String message =
					"Intra-component Clone in '%s' with %d instances of length %d"
							.formatted(clone.getComponent(), reportedSiblings.size(), clone.getLengthInUnits());
			List<TextRegionLocation> siblings = reportedSiblings.stream()
					.map(Clone::getLocation)
					.filter(location -> !location.equals(cloneLocation))
					.distinct().toList();
			IndexFinding finding =
					createExclusiveIntraFinding(message, cloneLocation, reportedSiblings.size(),
							clone.getLengthInUnits(),
							List.of(clone.getComponent()), siblings);
			findings.add(finding);
		}
	}

	/**
	 * To avoid the quadratic growth of the number of findings we create only one finding per location. This is also
	 * important for readability, as in some files clones appear hundreds of times.
	 */
	private static void collectExclusiveIntraFindingsInSharedPath(
			@NonNull Collection<Clone> clones,
			@NonNull ArrayList<IndexFinding> findings, ReportedClones reportedClones) {
		ListMap<TextRegionLocation, Clone> locationToClones = new ListMap<>();
		clones.stream().filter(reportedClones::isReported)
				.forEach(clone ->
						locationToClones.add(clone.getLocation(), clone)
				);
		for (Map.Entry<TextRegionLocation, List<Clone>> entry : locationToClones.entrySet()) {
			List<Clone> locationClones = entry.getValue();
			TextRegionLocation location = entry.getKey();
			// A location holding a single clone gets the normal per-clone finding.
			if (locationClones.size() < 2) {
				collectExclusiveIntraFindingsInUnsharedPath(Collections.singletonList(locationClones.getFirst()),
						findings, reportedClones);
				continue;
			}

			List<String> componentNames = locationClones.stream().map(Clone::getComponent)
					.distinct().sorted()
					.toList();
			// Merges the reported siblings of every clone class at this location. Duplicate
			// locations are removed below.
			List<Clone> totalClones = locationClones.stream()
					.flatMap(clone -> reportedClones.of(clone.getCloneClass()).stream())
					.toList();
			List<TextRegionLocation> siblings = totalClones.stream().map(Clone::getLocation)
					.filter(cloneLocation -> !cloneLocation.equals(location))
					.distinct().toList();
			// Counts this location plus each distinct other location. For example, three other
			// distinct locations give four instances.
			int instanceCount = siblings.size() + 1;
			// Assumes all clones at one location have the same length, since the location keys the
			// map.
			int lengthInUnits = locationClones.getFirst().getLengthInUnits();
			String message =
					"Intra-component Clone for %d components with %d instances of length %d"
							.formatted(componentNames.size(), instanceCount, lengthInUnits);
			IndexFinding finding =
					createExclusiveIntraFinding(message, location, instanceCount, lengthInUnits,
							componentNames, siblings);
			findings.add(finding);
		}
	}

	private static @NonNull IndexFinding createExclusiveIntraFinding(String message, TextRegionLocation location,
																	 int instanceCount, int lengthInUnits, Collection<String> componentNames,
																	 Collection<TextRegionLocation> siblings) {
		IndexFinding finding = new IndexFinding(INTRA_COMPONENT_CLONES_FINDING_GROUP,
				QualityModel.ECategory.REDUNDANCY.getName(), message, location);
		finding.setProperty("Instances", instanceCount);
		finding.setProperty("Length", lengthInUnits);
		finding.setProperty("Components", String.join(", ", componentNames));
		// Caps the attached sibling locations at MAX_CLONE_SIBLINGS, while the Instances property
		// still holds the full count.
		siblings.stream().limit(MAX_CLONE_SIBLINGS).forEach(finding::addSiblingLocation);
		return finding;
	}

	private ArrayList<IndexFinding> convertToFindings(List<Clone> clones, String findingGroup,
													  String messagePrefix,
													  ReportedClones reportedClones,
													  boolean setGapFindingProperty) {
		return clones.stream()
				.filter(reportedClones::isReported)
				.map(clone ->
						convertToFinding(clone, findingGroup, messagePrefix,
								reportedClones.of(clone.getCloneClass()),
								setGapFindingProperty))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	private IndexFinding convertToFinding(Clone clone, String findingGroup,
										  String messagePrefix,
										  List<Clone> reportedClones,
										  boolean setGapFindingProperty) {
		// The instance count includes this clone itself. For example, a class with three reported
		// clones gives "Clone with 3 instances".
		String message = messagePrefix + "Clone with " + reportedClones.size() + " instances of length "
				+ clone.getLengthInUnits();

		// The getWorkItemCloneLocation usage here is needed as long as WIA does not support to use fine-grained regions
		// in requirements from different documents.
		// We cannot just use the region for the whole document because many clones span across the whole
		// requirement
		// and we then cover almost the whole document, and thus find no relevant area for the clone anymore.
		IndexFinding finding = new IndexFinding(findingGroup, QualityModel.ECategory.REDUNDANCY.getName(), message,
				CloneWiaUtils.getWorkItemCloneLocation(clone).orElse(clone.getLocation()));

		// We are not interested in the length of the longest clone, but rather in the length of the piece of duplicate
		// code. Therefore, we use the length of the current clone
		finding.setProperty("Instances", reportedClones.size()); // we counted itself as well
		finding.setProperty(LENGTH_PROPERTY, clone.getLengthInUnits());

		if (setGapFindingProperty) {
			finding.setProperty(GAPS_PROPERTY, clone.gapCount());
		}

		int siblingCount = 0;
		for (Clone sibling : reportedClones) {
			// Skips the clone itself by equality, so a sibling equal to it is skipped too.
			if (sibling.equals(clone)) {
				continue;
			}
			finding.addSiblingLocation(
					CloneWiaUtils.getWorkItemCloneLocation(sibling).orElse(sibling.getLocation()));
			// Stops after MAX_CLONE_SIBLINGS (16) sibling locations, even when more are reported.
			if (++siblingCount >= MAX_CLONE_SIBLINGS) {
				break;
			}
		}

		// The components property is set only on cross component findings, and only when a
		// component helper exists. If the helper has no cached names it uses "-UNKNOWN-".
		if (componentHelper != null && findingGroup.equals(CROSS_COMPONENT_CLONES_FINDING_GROUP)) {
			finding.setProperty(COMPONENT_PROPERTY,
					componentHelper.getCachedCrossComponentNames(clone).orElse("-UNKNOWN-"));
		}

		return finding;
	}

	private void persistMetrics(List<String> uniformPaths,
								ListMap<String, Clone> uniformPathToIntraComponentClones,
								ListMap<String, Clone> uniformPathToCrossComponentClones,
								Map<String, Integer> uniformPathToUnitCount,
								Map<String, CodeScopeName> uniformPathToCodeScope,
								ReportedClones reportedClones) throws StorageException {

		// Combines both maps so the coverage metric counts units covered by any reported clone.
		ListMap<String, Clone> uniformPathToAllClones = new ListMap<>(uniformPathToIntraComponentClones);
		uniformPathToAllClones.addAll(uniformPathToCrossComponentClones);

		PairList<String, Double> unitsValues = new PairList<>();
		PairList<String, Double> allClonedUnitsValues = new PairList<>();
		PairList<String, Double> crossComponentClonedUnitsValues = new PairList<>();
		PairList<String, Double> intraComponentClonedUnitsValues = new PairList<>();

		for (String uniformPath : uniformPaths) {
			// Skip work item path
			if (WiaUtils.isWorkItemPath(uniformPath)) {
				continue;
			}

			Integer unitCount = uniformPathToUnitCount.get(uniformPath);
			// Without a unit count no metric is written for the path, neither units nor cloned
			// units.
			if (unitCount == null) {
				LOGGER.error("Missing unit count for {}. Cannot update metrics.", uniformPath);
				continue;
			}

			unitsValues.add(uniformPath, (double) unitCount);
			// The cloned units metric is written only for scopes that enable it. In other scopes
			// the old value is not overwritten here.
			if (enableCloneCoverageMetric.getValue(uniformPathToCodeScope.get(uniformPath))) {
				allClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToAllClones.getCollectionOrEmpty(uniformPath),
								reportedClones));
			}
			if (reportCrossOrIntraComponentClones()) {
				crossComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath),
								reportedClones));
				intraComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath),
								reportedClones));
			}
		}

		// Units and cloned units are always written, even when the cloned units list is empty.
		metricsIndex.setMetricValues(Arrays.asList(unitsValues, allClonedUnitsValues),
				Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
		if (reportCrossOrIntraComponentClones()) {
			metricsIndex.setMetricValues(List.of(crossComponentClonedUnitsValues),
					List.of(CROSS_COMPONENT_CLONED_UNITS_PARTITION));
			metricsIndex.setMetricValues(List.of(intraComponentClonedUnitsValues),
					List.of(INTRA_COMPONENT_CLONED_UNITS_PARTITION));
		}
	}


	private static int calculateCloneUnits(List<Clone> clones, ReportedClones reportedClones) {
		if (CollectionUtils.isNullOrEmpty(clones)) {
			return 0;
		}
		RegionSet regions = new RegionSet();
		for (Clone clone : clones) {
			if (!reportedClones.isReported(clone)) {
				continue;
			}
			// Regions are inclusive, so the end is start + length - 1. For example, start 10 and
			// length 5 cover units 10 to 14. The region set merges overlapping clones so shared
			// units are counted once.
			regions.add(new Region(clone.getStartUnitIndexInElement(),
					clone.getStartUnitIndexInElement() + clone.getLengthInUnits() - 1));
		}
		return regions.getPositionCount();
	}

	/**
	 * Stores newly found clone classes in the index.
	 */
	public void persistCloneClasses() throws StorageException {
		// Locks the map while it is read and written to the index.
		synchronized (newCloneClassValues) {
			if (!newCloneClassValues.isEmpty()) {
				cloneClassIndex.setCloneClasses(PairList.fromMap(newCloneClassValues));
			}
		}
	}

	/**
	 * Removes paths deleted from the index.
	 */
	public void persistDeletions(List<String> deletedPaths) throws StorageException {
		if (deletedPaths.isEmpty()) {
			return;
		}

		cloneListIndex.removeEntries(deletedPaths);
		// Normal clone findings and base metrics are always removed. The component partitions are
		// cleared only when their reporting is on.
		findingsIndex.removeFindingsForPartitionsAndPaths(CLONE_FINDINGS_PARTITION, deletedPaths);
		metricsIndex.removeEntries(deletedPaths, Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
		if (reportCrossComponentClones) {
			findingsIndex.removeFindingsForPartitionsAndPaths(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION,
					deletedPaths);
		}
		if (reportIntraComponentClones) {
			findingsIndex.removeFindingsForPartitionsAndPaths(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION,
					deletedPaths);
		}
		if (reportCrossOrIntraComponentClones()) {
			metricsIndex.removeEntries(deletedPaths,
					Arrays.asList(CROSS_COMPONENT_CLONED_UNITS_PARTITION, INTRA_COMPONENT_CLONED_UNITS_PARTITION));
		}
	}

	/**
	 * Removes all clone classes that are related to any of the given uniform paths.
	 */
	public void removeCloneClassesForPaths(List<String> uniformPaths) throws StorageException {
		// Looks up clone class ids through the clone lists, so this must run before those lists
		// are replaced or removed.
		cloneClassIndex.removeCloneClasses(getClonesClassesForPaths(uniformPaths));
	}

	/**
	 * A clone is only reported if its clone class has at least two clones that reach the min clone length. The min
	 * clone length may differ per code scope, so clones are filtered by the min clone length of their code scope.
	 * <p>
	 * This class implements both filtering steps and stores the results to prevent the performance penalty of
	 * recomputing them on subsequent calls with the same input.
	 */
	private static class ReportedClones {
		private final CodeScopeAware<Integer> minCloneLengthPerCodeScope;
		private final Map<String, CodeScopeName> uniformPathToCodeScope;
		/**
		 * Caches the minimum length per code scope so the scope-aware lookup runs once per scope
		 * per detection run.
		 */
		private final Map<CodeScopeName, Integer> codeScopeToMinCloneLength = new HashMap<>();
		/**
		 * Keys compare by identity, so two equal but distinct clone class objects get separate
		 * cache entries.
		 */
		private final Map<CloneClass, List<Clone>> cloneClassToReportedClones = new IdentityHashMap<>();

		private ReportedClones(CodeScopeAware<Integer> minCloneLengthPerCodeScope,
							   Map<String, CodeScopeName> uniformPathToCodeScope) {
			this.minCloneLengthPerCodeScope = minCloneLengthPerCodeScope;
			this.uniformPathToCodeScope = uniformPathToCodeScope;
		}

		private boolean isReported(Clone clone) {
			CloneClass cloneClass = clone.getCloneClass();
			// Clones without a clone class are always reported; the class lookups below would fail
			// on them.
			if (cloneClass == null) {
				return true;
			}
			// A clone is reported only if it meets its own scope's minimum and at least one other
			// sibling in the class does as well.
			return reachesMinCloneLength(clone) && !of(cloneClass).isEmpty();
		}

		private List<Clone> of(CloneClass cloneClass) {
			// Results are cached per clone class by identity, so repeated calls for the same class
			// reuse one list. A class with fewer than two qualifying clones maps to an empty list,
			// which suppresses every clone of that class.
			return cloneClassToReportedClones.computeIfAbsent(cloneClass, key -> {
				List<Clone> clones = key.getClones().stream()
						.filter(this::reachesMinCloneLength)
						.toList();
				if (clones.size() < 2) {
					return List.of();
				}
				return clones;
			});
		}

		private boolean reachesMinCloneLength(Clone clone) {
			CodeScopeName codeScope =
					Objects.requireNonNullElse(
							uniformPathToCodeScope.get(clone.getUniformPath()),
							CodeScopeName.DEFAULT
					);
			int minCloneLength =
					codeScopeToMinCloneLength.computeIfAbsent(codeScope, minCloneLengthPerCodeScope::getValueWithDefault);
			// Compares the class-wide normalized length, not this clone's own length, so all
			// instances of a class pass or fail together within one code scope. A clone whose path
			// has no code scope entry falls back to the default scope's minimum.
			return Objects.requireNonNull(clone.getCloneClass()).getNormalizedLength() >= minCloneLength;
		}
	}
}
