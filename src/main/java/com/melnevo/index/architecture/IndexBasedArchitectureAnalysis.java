package com.melnevo.index.architecture;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.DependencyPolicy;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Assesses the architectures of a project (the ".architecture" files) whenever they or the dependencies in their
 * scope change. Stores the assessments and creates findings for the violating dependencies and, if the
 * architecture asks for it, for the types no component matches.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class IndexBasedArchitectureAnalysis extends ChangeProcessorAnalysisStep {

	/** The extension of architecture files. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** The category of architecture findings. */
	public static final String FINDING_CATEGORY = "Architecture Conformance";

	/** The group of violation findings. */
	public static final String VIOLATION_GROUP = "Architecture violation";

	/** The group of orphan findings. */
	public static final String ORPHAN_GROUP = "Unmatched Types";

	/** The finding property naming the architecture. */
	public static final String ARCHITECTURE_PROPERTY = "Architecture";

	/** The finding property naming the depending type. */
	public static final String SOURCE_PROPERTY = "Source";

	/** The finding property naming the type depended on. */
	public static final String TARGET_PROPERTY = "Target";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changes of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The changes of the file dependencies. */
	@DeltaSource(ArchitectureFileDependenciesIndex.class)
	private KeyDelta fileDependencyDelta;

	/** The changes of the type dependencies. */
	@DeltaSource(ArchitectureTypeDependenciesIndex.class)
	private KeyDelta typeDependencyDelta;

	/** The content holding the architecture files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The file dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureFileDependenciesIndex fileDependenciesIndex;

	/** The type dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureTypeDependenciesIndex typeDependenciesIndex;

	/** The files of the types. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** The types each file declares, with their dependencies (for the types the type index names no file for). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	/** The project's meta data (for the configured languages). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** The assessments to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** The findings to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The findings schema. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deleted = filterArchitectures(contentDelta.getDeletedKeysAsStrings());
		assessmentIndex.removeAssessments(deleted);
		for (String architecturePath : deleted) {
			findingsIndex.removeFindingsForPartitions(List.of(getFindingsPartition(architecturePath)));
		}
		Set<String> toAssess = new TreeSet<>(filterArchitectures(contentDelta.getAddedOrChangedKeysAsStrings()));
		if (!fileDependencyDelta.isEmpty() || !typeDependencyDelta.isEmpty()) {
			toAssess.addAll(assessmentIndex.getAllAssessmentUniformPaths());
			toAssess.removeAll(deleted);
		}
		if (toAssess.isEmpty()) {
			return;
		}
		Set<ELanguage> languages = AnalysisProfileUtils
				.getConfiguredLanguages(metaIndex);
		ListMap<String, String> typeToFiles = typeIndex.getTypeFileLookupMap();
		PairList<String, ArchitectureAssessmentInfo> assessments = new PairList<>();
		// type-based architectures share their scope, so the declaring files are added once
		boolean declaringFilesAdded = false;
		for (String architecturePath : toAssess) {
			ArchitectureDefinition architecture = readArchitecture(contentIndex, architecturePath);
			findingsIndex.removeFindingsForPartitions(List.of(getFindingsPartition(architecturePath)));
			if (architecture == null) {
				assessmentIndex.removeAssessments(List.of(architecturePath));
				continue;
			}
			Map<String, ListMap<String, ElementLocation>> scope = architecture.isFileBased()
					? fileDependenciesIndex.getDependencyLocations()
					: typeDependenciesIndex.getDependencyLocations();
			if (!architecture.isFileBased() && !declaringFilesAdded
					&& !typeToFiles.getKeys().containsAll(scope.keySet())) {
				addDeclaringFiles(typeToFiles);
				declaringFilesAdded = true;
			}
			assess(architecture, toSetMap(scope), getParallelTaskExecutor());
			ITypeToFileLookup lookup = ITypeToFileLookup.create(architecture, typeToFiles);
			assessments.add(architecturePath,
					ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture, lookup, languages));
			storeFindings(architecture, scope, lookup);
		}
		assessmentIndex.setAssessments(assessments);
	}

	/**
	 * Adds the files of the types the type index names no file for (Kotlin types and Python modules outside packages,
	 * which the dependency extractors name otherwise than the type index): the files whose type dependencies are theirs.
	 */
	private void addDeclaringFiles(ListMap<String, String> typeToFiles) throws StorageException {
		ListMap<String, String> declaringFiles = new ListMap<>();
		for (ImmutablePair<String, ArrayList<TypeDependencies>> entry : typeDependencyIndex.getAllTypeDependencies()) {
			entry.getSecond().stream().map(TypeDependencies::getType)
					.filter(type -> !typeToFiles.containsCollection(type))
					.forEach(type -> declaringFiles.add(type, entry.getFirst()));
		}
		typeToFiles.addAll(declaringFiles);
	}

	/** Assesses the architecture for the dependencies in scope and annotates it with the result. */
	public static void assess(ArchitectureDefinition architecture, SetMap<String, String> scope,
			IParallelTaskExecutor parallelTaskExecutor) {
		Set<String> types = new TreeSet<>(scope.getKeys());
		types.addAll(scope.getValues());
		TypeComponentMapping mapping = new TypeComponentMapping(
				new TypeToComponentMapper(architecture, parallelTaskExecutor).map(types));
		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, mapping,
				new ArchitectureAssessor(architecture, scope, mapping).getAllDependencies());
		annotator.assess();
		annotator.annotateArchitectureWithResult();
	}

	/** Returns the types (or files) in scope with the types they depend on. */
	public static SetMap<String, String> toSetMap(Map<String, ListMap<String, ElementLocation>> scope) {
		SetMap<String, String> result = new SetMap<>();
		scope.forEach((type, dependencies) -> result.addAll(type, dependencies.getKeys()));
		return result;
	}

	/** Reads the architecture file from the content index, or returns {@code null} if it is missing or invalid. */
	public static @Nullable ArchitectureDefinition readArchitecture(TokenElementIndex contentIndex,
			String architecturePath) throws StorageException {
		TokenElementInfo element = contentIndex.getTokenElement(architecturePath);
		if (element == null) {
			return null;
		}
		try {
			return ArchitectureDefinitionReader.read(architecturePath, element.getText());
		} catch (SolmeRioException e) {
			LOGGER.warn("Cannot read architecture {}: {}", architecturePath, e.getMessage());
			return null;
		}
	}

	/** Returns the architecture files among the paths. */
	public static List<String> filterArchitectures(List<String> uniformPaths) {
		return uniformPaths.stream().filter(path -> path.endsWith(ARCHITECTURE_FILE_EXTENSION)).toList();
	}

	/** Returns the findings partition of the architecture's findings. */
	public static String getFindingsPartition(String architecturePath) {
		return "architecture:" + architecturePath;
	}

	/** Creates the findings of the assessed architecture. */
	private void storeFindings(ArchitectureDefinition architecture,
			Map<String, ListMap<String, ElementLocation>> scope, ITypeToFileLookup lookup) throws StorageException {
		if (!architecture.getFindingCreation().createsViolationFindings()) {
			return;
		}
		Map<String, ArrayList<IndexFinding>> findingsByPath = new LinkedHashMap<>();
		for (DependencyPolicy policy : architecture.getAllPolicies()) {
			if (policy.getAssessmentType() != EAssessmentType.INVALID) {
				continue;
			}
			for (TypeDependency dependency : policy.getDependencies()) {
				if (!policy.isTolerated(dependency)) {
					addViolationFinding(architecture, policy, dependency, scope, lookup, findingsByPath);
				}
			}
		}
		if (architecture.getFindingCreation().createsOrphanFindings()) {
			for (String orphan : architecture.getOrphans()) {
				String file = Objects.requireNonNullElse(lookup.getFile(orphan), orphan);
				IndexFinding finding = new IndexFinding(ORPHAN_GROUP, FINDING_CATEGORY,
						"Type " + orphan + " is not matched by any component of architecture " + architecture.getName(),
						new ElementLocation(file));
				finding.setProperty(ARCHITECTURE_PROPERTY, architecture.getName());
				addFinding(findingsByPath, file, finding, ETrafficLightColor.YELLOW);
			}
		}
		findingsIndex.setFindings(getFindingsPartition(architecture.getName()), PairList.fromMap(findingsByPath),
				findingsSchemaIndex.getFindingsSchema());
	}

	private static void addViolationFinding(ArchitectureDefinition architecture, DependencyPolicy policy,
			TypeDependency dependency, Map<String, ListMap<String, ElementLocation>> scope, ITypeToFileLookup lookup,
			Map<String, ArrayList<IndexFinding>> findingsByPath) {
		String file = Objects.requireNonNullElse(lookup.getFile(dependency.from()), dependency.from());
		ElementLocation location = new ElementLocation(file);
		ListMap<String, ElementLocation> locations = scope.get(dependency.from());
		if (locations != null && locations.containsCollection(dependency.to())
				&& !locations.getCollection(dependency.to()).isEmpty()) {
			location = locations.getCollection(dependency.to()).getFirst();
		}
		IndexFinding finding = new IndexFinding(VIOLATION_GROUP, FINDING_CATEGORY,
				"Dependency from " + dependency.from() + " to " + dependency.to() + " violates the policy from "
						+ policy.getSource().getName() + " to " + policy.getTarget().getName(),
				location);
		finding.setProperty(ARCHITECTURE_PROPERTY, architecture.getName());
		finding.setProperty(SOURCE_PROPERTY, dependency.from());
		finding.setProperty(TARGET_PROPERTY, dependency.to());
		addFinding(findingsByPath, location.getUniformPath(), finding, ETrafficLightColor.RED);
	}

	private static void addFinding(Map<String, ArrayList<IndexFinding>> findingsByPath, String uniformPath,
			IndexFinding finding, ETrafficLightColor assessment) {
		finding.setAssessment(assessment);
		findingsByPath.computeIfAbsent(uniformPath, key -> new ArrayList<>()).add(finding);
	}
}
