package org.solmerio.engine.index.shared;

import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains the results of the ArchitectureAssessment analysis in a serializable format. */
@ExportToTypeScript
public class ArchitectureAssessmentInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name for root block. */
	private static final String ROOT_PROPERTY = "root";

	/** Property name for orphan types. */
	private static final String ORPHANS_PROPERTY = "orphans";

	/** Property name for the file-based flag. */
	private static final String FILE_BASED_PROPERTY = "fileBased";

	/** Property name for the finding creation type. */
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";

	/** Property name for unsupported languages. */
	private static final String UNSUPPORTED_LANGUAGES_PROPERTY = "unsupportedLanguages";

	/** Root block of the architecture hierarchy. */
	@JsonProperty(ROOT_PROPERTY)
	public final ArchitectureComponentInfo root;

	/** Metadata of the architecture */
	@JsonProperty("creationModificationInfo")
	@Nullable
	private ArchitectureCreationModificationInfo creationModificationInfo;

	/**
	 * Types that did not match any block of the architecture, i.e. which have not
	 * been assigned to an architecture block in the assessed architecture.
	 * These types' nodes are displayed as orphans in the UI.
	 */
	@JsonProperty(ORPHANS_PROPERTY)
	private final List<String> orphans;

	/** Policies as defined in the model and returned in the result. */
	@JsonProperty("policies")
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Is the assessed architecture file-based. */
	@JsonProperty(FILE_BASED_PROPERTY)
	public final boolean fileBased;

	/** Finding creation type for mappings to the architecture */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	public final EFindingCreationType findingCreation;

	/** Scope include pattern of the model. */
	@JsonProperty("scopeIncludePattern")
	private String scopeIncludePattern = "";

	/** Scope exclude pattern of the model. */
	@JsonProperty("scopeExcludePattern")
	private String scopeExcludePattern = "";

	/** Architecture constraint as defined in the model and returned in the result. */
	@JsonProperty("constraints")
	private final List<ArchitectureConstraintInfo> constraints = new ArrayList<>();

	/** Set of programming languages that could not be analyzed */
	@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY)
	private final Set<String> unsupportedLanguages = new HashSet<>();

	/** Constructor invoked by Jackson de-serialization. */
	@JsonCreator
	public ArchitectureAssessmentInfo(@JsonProperty(ROOT_PROPERTY) ArchitectureComponentInfo root,
			@JsonProperty(ORPHANS_PROPERTY) Collection<String> orphans,
			@JsonProperty(FILE_BASED_PROPERTY) boolean fileBased,
			@JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingCreation,
			@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY) Collection<String> unsupportedLanguages) {
		// Root and finding creation type must be non-null. Orphans and unsupported languages are
		// not checked, but a null collection fails when it is copied below.
		CCSMAssert.isNotNull(root);
		CCSMAssert.isNotNull(findingCreation);
		this.root = root;
		// Orphans are copied into a new list, so later changes to the caller's collection do not
		// reach this object, its equality or its hash code.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		// Unsupported languages go into a set, so duplicate names in the input keep only one
		// entry.
		this.unsupportedLanguages.addAll(unsupportedLanguages);
	}

	/** Adds a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Adds a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/** Get number of orphans. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Get orphans. */
	public List<String> getOrphans() {
		// Returns the internal list itself, so changes made by the caller affect this object's
		// equality and hash code.
		return orphans;
	}

	/**
	 * Counts the number of violations, i.e. the number of dependencies
	 * that are defined as {@link EAssessmentType#INVALID} and are not tolerated.
	 */
	public int violationCount() {
		// Only policies assessed as INVALID add violations. Each one adds its dependency count
		// minus its tolerated count. For example, 5 dependencies with 2 tolerated adds 3. VALID or
		// null assessment types add nothing.
		int violations = 0;
		for (DependencyPolicyInfo policy : policies) {
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// The two sizes are subtracted as they are. Tolerated dependencies are not matched
				// against the resolved dependency list here.
				violations += policy.dependencies.size()
						- policy.toleratedDependencies.size();
			}
		}
		return violations;
	}

	/**
	 * Returns the {@link EFindingCreationType} for mappings to the architecture.
	 */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Getter */
	public List<DependencyPolicyInfo> getPolicies() {
		// Returns a read-only view. New policies are added only through addPolicy.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Getter */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Setter */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Setter */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/** Getter */
	public List<ArchitectureConstraintInfo> getConstraints() {
		// Returns the internal list itself, so callers can add constraints without going through
		// addConstraint.
		return constraints;
	}

	/** Setter */
	public void setCreationModificationInfo(
			ArchitectureCreationModificationInfo creationModificationInfo) {
		this.creationModificationInfo = creationModificationInfo;
	}

	/** Getter */
	public ArchitectureCreationModificationInfo getCreationModificationInfo() {
		return creationModificationInfo;
	}

	/** Getter */
	public Set<String> getUnsupportedLanguages() {
		// Returns the internal set itself, so changes made by the caller change this object.
		return unsupportedLanguages;
	}

	/** Getter */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Getter */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/**
	 * Contains information about an ArchitectureConstraint defined in a model
	 */
	@ExportToTypeScript
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/**
		 * The same constant names both the JSON field and the creator parameter, which keeps
		 * serialization and deserialization in step.
		 */
		private static final String SOURCE_PATTERN_JSON_PROPERTY_NAME = "sourcePattern";

		private static final String TARGET_PATTERN_JSON_PROPERTY_NAME = "targetPattern";

		/** Constraint source pattern stored in the model. */
		@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME)
		private final String sourcePattern;

		/** Constraint target pattern stored in the model. */
		@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME)
		private final String targetPattern;

		/** Constructor invoked by Jackson De-serialization. */
		@JsonCreator
		public ArchitectureConstraintInfo(
				@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME) String sourcePattern,
				@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME) String targetPattern) {
			CCSMAssert.isNotNull(sourcePattern);
			CCSMAssert.isNotNull(targetPattern);
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ArchitectureConstraintInfo that = (ArchitectureConstraintInfo) o;
			// Two constraints are equal exactly when their source and target patterns are equal.
			return Objects.equals(sourcePattern, that.sourcePattern) && Objects.equals(
					targetPattern, that.targetPattern);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(sourcePattern, targetPattern);
		}
	}

	/**
	 * Contains information about an architecture block stored in a model, including its
	 * matched types and subcomponents.
	 */
	@ExportToTypeScript
	public static class ArchitectureComponentInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/** Name of the architecture block. */
		@JsonProperty("name")
		public final String name;

		/** Position of the architecture block. */
		@JsonProperty("position")
		@ExportAsType("{x: number, y: number}")
		public final Point position;

		/** Dimension of the architecture block. */
		@JsonProperty("dimension")
		@ExportAsType("{width: number, height: number}")
		public final Dimension dimension;

		/** Contains the matched types of this architecture block. */
		@JsonProperty("matchedTypes")
		private final TreeMap<String, String> matchedTypes = new TreeMap<>();

		/** Contains the type mappings of this architecture block. Each element contains two values: the mapping type and the pattern string. */
		@JsonProperty("codeMappings")
		@ExportAsType("['INCLUDE' | 'EXCLUDE' | 'EXCLUDE_COMPONENT', string][]")
		private List<String[]> codeMappings = new ArrayList<>();

		/** Comment of the block. */
		@JsonProperty("comment")
		@Nullable
		private String comment = null;

		/** Stereotype of the architecture block. */
		@JsonProperty("stereotype")
		@Nullable
		public final EStereotype stereotype;

		/** Subcomponents of this block. */
		@JsonProperty("subComponents")
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** List of type patterns that occur within multiple code mappings. */
		@JsonProperty("overlapWarnings")
		private final List<String> overlapWarnings;

		/** List of include type patterns that have no matches at all. */
		@JsonProperty("redundantIncludePatterns")
		private final List<String> redundantIncludePatterns;

		/** List of match counts for this component. */
		@JsonProperty("numberOfMatches")
		private final List<Integer> numberOfMatches;

		/** List of type names matching the patterns inside the code mappings search field */
		@ExportAsType("PairList<string, string>")
		@JsonProperty("typeSearchResults")
		@Nullable
		private PairList<String, String> typeSearchResults = null;

		/** Property name for position. */
		private static final String POSITION_PROPERTY = "position";

		/** Property name for name. */
		private static final String NAME_PROPERTY = "name";

		/** Property name for dimension. */
		private static final String DIMENSION_PROPERTY = "dimension";

		/** Property name for matched types. */
		private static final String MATCHEDTYPES_PROPERTY = "matchedTypes";

		/** Property name for stereotype. */
		private static final String STEREOTYPE_PROPERTY = "stereotype";

		/** Property name for overlap warnings. */
		private static final String OVERLAPWARNINGS_PROPERTY = "overlapWarnings";

		/** Property name for redundant include patterns. */
		private static final String REDUNDANT_INCLUDE_PATTERNS_PROPERTY = "redundantIncludePatterns";

		/** Property name for number of matches. */
		private static final String NUMBER_OF_MATCHES_PROPERTY = "numberOfMatches";

		/** Constructor invoked by Jackson De-serialization. */
		@JsonCreator
		public ArchitectureComponentInfo(
				@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(POSITION_PROPERTY) Point position,
				@JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
				@JsonProperty(MATCHEDTYPES_PROPERTY) Map<String, String> matchedTypes,
				@JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype,
				@JsonProperty(OVERLAPWARNINGS_PROPERTY) List<String> overlapWarnings,
				@JsonProperty(REDUNDANT_INCLUDE_PATTERNS_PROPERTY) List<String> redundantIncludePatterns,
				@JsonProperty(NUMBER_OF_MATCHES_PROPERTY) List<Integer> numberOfMatches) {
			// Name, position, dimension and overlap warnings are required. Stereotype, redundant
			// include patterns and number of matches may be null. Matched types must not be null,
			// because putAll is called on it.
			CCSMAssert.isNotNull(name);
			CCSMAssert.isNotNull(position);
			CCSMAssert.isNotNull(dimension);
			CCSMAssert.isNotNull(overlapWarnings);
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// Matched types are copied into a TreeMap, so they are kept sorted by key and
			// serialize in the same order every time.
			this.matchedTypes.putAll(matchedTypes);
			this.stereotype = stereotype;
			// These lists are stored as given, not copied, so later changes by the caller show up
			// here.
			this.overlapWarnings = overlapWarnings;
			this.redundantIncludePatterns = redundantIncludePatterns;
			this.numberOfMatches = numberOfMatches;
		}

		/** Adds a subcomponent to this block. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			subComponents.add(subComponent);
		}

		/** Sets the type mappings. */
		public void setCodeMappings(List<String[]> mappings) {
			CCSMAssert.isNotNull(mappings);
			// The given list is stored without copying. Null is rejected so that equals and
			// hashCode can always use it.
			codeMappings = mappings;
		}

		public List<String[]> getCodeMappings() {
			return codeMappings;
		}

		public List<String> getOverlapWarnings() {
			return overlapWarnings;
		}

		/** Setter */
		public void setComment(String comment) {
			this.comment = comment;
		}

		/** Getter */
		public String getComment() {
			return comment;
		}

		/** Get subcomponents. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			return subComponents;
		}

		/** Get all subcomponents recursively. */
		public List<ArchitectureComponentInfo> getSubComponentsRecursively() {
			// The result lists the direct children first, then each child's descendants in turn.
			// For example, if A has children B and C, and B has child D, A returns [B, C, D].
			List<ArchitectureComponentInfo> allComponents = new ArrayList<>(
					subComponents);
			for (ArchitectureComponentInfo subBlock : subComponents) {
				allComponents.addAll(subBlock.getSubComponentsRecursively());
			}

			return allComponents;
		}

		/** Getter */
		public Map<String, String> getMatchedTypes() {
			return matchedTypes;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ArchitectureComponentInfo that = (ArchitectureComponentInfo) o;
			// List.equals would compare the String arrays by identity, so each pair is compared by
			// content with Arrays.equals, after checking that the sizes match.
			boolean areMappingsEqual = codeMappings.size() == that.codeMappings.size();
			for (int i = 0; i < codeMappings.size(); i++) {
				areMappingsEqual = areMappingsEqual && Arrays.equals(codeMappings.get(i), that.codeMappings.get(i));
			}
			// Type search results, redundant include patterns and match counts are not part of
			// equality.
			return Objects.equals(name, that.name) && Objects.equals(position, that.position) && Objects.equals(
					dimension, that.dimension) && Objects.equals(matchedTypes, that.matchedTypes) && areMappingsEqual
					&& Objects.equals(comment, that.comment) && stereotype == that.stereotype && Objects.equals(subComponents,
					that.subComponents) && Objects.equals(overlapWarnings, that.overlapWarnings);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(name, position, dimension, matchedTypes, Arrays.deepHashCode(codeMappings.toArray()),
					comment, stereotype, subComponents, overlapWarnings);
		}

		/** Adds a matched type to an architecture block. */
		public void addTypeToSearchResults(String matchedType, String pattern) {
			// The list is created only when the first result arrives, so a block that never
			// receives search results keeps null here.
			if (typeSearchResults == null) {
				typeSearchResults = new PairList<>();
			}
			typeSearchResults.add(matchedType, pattern);
		}
	}

	/**
	 * Contains information about a policy stored in a model, including all dependencies which were
	 * resolved and assessed.
	 */
	@ExportToTypeScript
	public static class DependencyPolicyInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/** The property name for the to component. */
		private static final String TO_PROPERTY = "to";

		/** The property name for the from component. */
		private static final String FROM_PROPERTY = "from";

		/** The property name for the policy type. */
		private static final String POLICY_TYPE_PROPERTY = "policyType";

		/** The property name for the points. */
		private static final String POINTS_PROPERTY = "points";

		/** The property name for the assessment type. */
		private static final String ASSESSMENT_TYPE_PROPERTY = "assessmentType";

		/** Block from the component. */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** Block to the component. */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** Points for the dependency line. */
		@JsonProperty(POINTS_PROPERTY)
		@ExportAsType("Array<{x: number, y: number}>")
		private final List<Point> points;

		/** Type of the dependency policy (e.g. SHALLOW). */
		@JsonProperty(POLICY_TYPE_PROPERTY)
		@Nullable
		private final EPolicyType policyType;

		/** Type of the dependency assessment (e.g. INVALID). */
		@JsonProperty(ASSESSMENT_TYPE_PROPERTY)
		@Nullable
		private final EAssessmentType assessmentType;

		/** Dependencies between types in the system which were resolved. */
		@JsonProperty("dependencies")
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** List of type dependencies in the system that are explicitly tolerated, i.e. not considered to be violations in the architecture assessment */
		@JsonProperty("toleratedDependencies")
		private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor invoked by Jackson De-serialization. */
		@JsonCreator
		public DependencyPolicyInfo(
				@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(POLICY_TYPE_PROPERTY) EPolicyType policyType,
				@JsonProperty(ASSESSMENT_TYPE_PROPERTY) EAssessmentType assessmentType,
				@JsonProperty(POINTS_PROPERTY) List<Point> points) {
			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);
			CCSMAssert.isNotNull(points);
			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			this.points = points;
		}

		/** Adds a dependency between types in the system. */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/** Getter */
		public EAssessmentType getAssessmentType() {
			return assessmentType;
		}

		/** Getter */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/** Getter */
		public String getFrom() {
			return from;
		}

		/** Getter */
		public String getTo() {
			return to;
		}

		/** Adds a dependency to the list of tolerated dependencies. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			this.toleratedDependencies.add(dependency);
		}

		/** Getter */
		public List<TypeDependencyInfo> getDependencies() {
			return CollectionUtils.asUnmodifiable(dependencies);
		}

		/** Associates the {@link TypeDependencyInfo} with a finding id. */
		public void addFindingIdToDependency(TypeDependencyInfo dependency,
				String findingId) {
			// The lookup uses TypeDependencyInfo.equals. A dependency that is not in the list is
			// silently ignored. If several entries are equal, only the first one is replaced.
			int index = dependencies.indexOf(dependency);
			if (index == -1) {
				return;
			}
			// The entry is replaced in place, so the list keeps its order and size. The policy's
			// own equality changes after this call.
			dependencies.set(index,
					new TypeDependencyInfoWithFindings(dependency, findingId));
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DependencyPolicyInfo that = (DependencyPolicyInfo) o;
			return Objects.equals(from, that.from) && Objects.equals(to, that.to)
					&& Objects.equals(points, that.points) && policyType == that.policyType
					&& assessmentType == that.assessmentType
					&& Objects.equals(dependencies, that.dependencies) && Objects.equals(
					toleratedDependencies, that.toleratedDependencies);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(from, to, points, policyType, assessmentType, dependencies,
					toleratedDependencies);
		}
	}

	/**
	 * Contains information about a dependency between types
	 * in the system. This corresponds to a dependency that was resolved
	 * for an architectural dependency policy.
	 */
	@ExportToTypeScript
	public static class TypeDependencyInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/** The property name for the to. */
		protected static final String TO_PROPERTY = "to";

		/** The property name for the from. */
		protected static final String FROM_PROPERTY = "from";

		/** The property name for the toPath. */
		protected static final String TO_PATH_PROPERTY = "toPath";

		/** The property name for the fromPath. */
		protected static final String FROM_PATH_PROPERTY = "fromPath";

		/** Name of from class */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** Name of to class */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** FromPath class */
		@JsonProperty(FROM_PATH_PROPERTY)
		private final String fromPath;

		/** ToPath class */
		@JsonProperty(TO_PATH_PROPERTY)
		private final String toPath;

		/** Constructor invoked by Jackson De-serialization. */
		@JsonCreator
		public TypeDependencyInfo(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(FROM_PATH_PROPERTY) String fromPath,
				@JsonProperty(TO_PATH_PROPERTY) String toPath) {
			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);

			this.from = from;
			this.to = to;
			// A missing path falls back to the type name, so toString, equals and hashCode always
			// see non-null paths.
			this.fromPath = Optional.ofNullable(fromPath).orElse(from);
			this.toPath = Optional.ofNullable(toPath).orElse(to);
		}

		/** Getter */
		public String getTo() {
			return to;
		}

		/** Getter */
		public String getFrom() {
			return from;
		}

		/**
		 * Return from, to, fromPath and toPath. If fromPath or toPath are not given, use from and to,
		 * respectively.
		 *
		 */
		@Override
		public String toString() {
			return from + " -> " + to + " (" + fromPath + " -> " + toPath + ")";
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TypeDependencyInfo that = (TypeDependencyInfo) o;
			return Objects.equals(from, that.from) && Objects.equals(to, that.to)
					&& Objects.equals(fromPath, that.fromPath) && Objects.equals(
					toPath, that.toPath);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(from, to, fromPath, toPath);
		}
	}

	/**
	 * A {@link TypeDependencyInfo} that is associated with a finding id.
	 */
	@ExportToTypeScript
	public static class TypeDependencyInfoWithFindings extends TypeDependencyInfo {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/** The property name for the findingId. */
		private static final String FINDING_ID_PROPERTY = "findingId";

		/** The associated finding. */
		@JsonProperty(FINDING_ID_PROPERTY)
		private String findingId;

		/** Constructor creating a copy of the given dependency with a finding id. */
		public TypeDependencyInfoWithFindings(TypeDependencyInfo parent, String findingId) {
			// Copies the resolved fields of the parent, including paths that fell back to the
			// names.
			this(parent.from, parent.to, parent.fromPath, parent.toPath, findingId);
		}

		/** Constructor invoked by Jackson De-serialization. */
		@JsonCreator
		public TypeDependencyInfoWithFindings(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(FROM_PATH_PROPERTY) String fromPath,
				@JsonProperty(TO_PATH_PROPERTY) String toPath,
				@JsonProperty(FINDING_ID_PROPERTY) String findingId) {
			super(from, to, fromPath, toPath);
			// A finding id is required. The base constructor has already checked from and to.
			CCSMAssert.isNotNull(findingId);
			this.findingId = findingId;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TypeDependencyInfoWithFindings that = (TypeDependencyInfoWithFindings) o;
			return super.equals(o) && Objects.equals(findingId, that.findingId);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(findingId);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ArchitectureAssessmentInfo that = (ArchitectureAssessmentInfo) o;
		// Equality covers every field, including the optional creation metadata, the scope
		// patterns and the unsupported languages.
		return fileBased == that.fileBased && Objects.equals(root, that.root) && Objects
				.equals(creationModificationInfo, that.creationModificationInfo)
				&& Objects.equals(orphans, that.orphans) && Objects.equals(policies,
				that.policies) && findingCreation == that.findingCreation
				&& Objects.equals(scopeIncludePattern, that.scopeIncludePattern)
				&& Objects.equals(scopeExcludePattern, that.scopeExcludePattern)
				&& Objects.equals(constraints, that.constraints) && Objects.equals(
				unsupportedLanguages, that.unsupportedLanguages);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(root, creationModificationInfo, orphans, policies, fileBased,
				findingCreation, scopeIncludePattern, scopeExcludePattern, constraints,
				unsupportedLanguages);
	}
}
