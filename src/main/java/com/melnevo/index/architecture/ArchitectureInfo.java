/*
 * Holds an architecture as the editor's JSON describes it, built by Jackson through the annotated
 * constructor and fields. Scalar settings such as flags, name, scope patterns, authorship data and
 * the finding-creation type arrive as constructor arguments. The component tree, policies and
 * constraints arrive through fields instead. The getters hand back the stored values and the
 * internal lists themselves, so readers see and can change the same lists that deserialization
 * filled.
 */
package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import com.melnevo.index.architecture.scope.Constraint;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Wrapper class for creating the architecture from the editor's JSON data.
 */
public class ArchitectureInfo {

	/**
	 * Kept as a constant because the JSON key differs from the constructor parameter name
	 * findingCreationType.
	 */
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";

	@JsonProperty
	private final boolean isFileBased;

	@JsonProperty
	private final boolean legacyCodeMapping;

	@JsonProperty
	private final boolean structureOnly;

	@JsonProperty
	private EFindingCreationType findingCreation;

	@JsonProperty
	private String name;

	@JsonProperty
	private final String scopeIncludePattern;

	@JsonProperty
	private final String scopeExcludePattern;

	@JsonProperty
	private final @Nullable String createdBy;

	@JsonProperty
	private final @Nullable Long creationDate;

	@JsonProperty
	private @Nullable String lastModifiedBy;

	@JsonProperty
	private @Nullable Long modificationDate;

	/**
	 * The editor sends top-level components under the key root; getComponents exposes them under
	 * that other name.
	 */
	@JsonProperty
	private final List<ArchitectureEditorComponentInfo> root = new ArrayList<>();

	/**
	 * Policies, constraints and components are not constructor arguments; they start empty and
	 * Jackson fills them through the fields, so absent keys leave empty lists.
	 */
	@JsonProperty
	private final List<ArchitecturePolicyInfo> policies = new ArrayList<>();

	@JsonProperty
	private final List<Constraint> constraints = new ArrayList<>();

	/**
	 * The three flags are primitive booleans, so a JSON object that leaves one out yields false,
	 * while the boxed Long dates stay null when absent.
	 */
	@JsonCreator
	public ArchitectureInfo(@JsonProperty boolean isFileBased, @JsonProperty boolean legacyCodeMapping,
							@JsonProperty boolean structureOnly, @JsonProperty String name,
							@JsonProperty String scopeIncludePattern,
							@JsonProperty String scopeExcludePattern, @JsonProperty String createdBy,
							@JsonProperty Long creationDate,
							@JsonProperty String lastModifiedBy, @JsonProperty Long modificationDate,
							@JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingCreationType) {
		this.isFileBased = isFileBased;
		this.legacyCodeMapping = legacyCodeMapping;
		this.structureOnly = structureOnly;
		this.name = name;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.lastModifiedBy = lastModifiedBy;
		this.modificationDate = modificationDate;
		// The value is read from the JSON key findingCreation, not from the parameter's own name,
		// and is stored under that key's name.
		this.findingCreation = findingCreationType;
	}

	/**
	 * Returns the live list rather than a copy, so adding or removing components changes this
	 * object.
	 */
	public List<ArchitectureEditorComponentInfo> getComponents() {
		return root;
	}

	public List<ArchitecturePolicyInfo> getPolicies() {
		return policies;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public String getName() {
		return name;
	}

	public boolean isFileBased() {
		return isFileBased;
	}

	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/**
	 * Can return null because createdBy is nullable, even though this return type does not say so.
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * A missing creation date in the JSON gives null here, so unboxing it without a check can
	 * throw.
	 */
	public Long getCreationDate() {
		return creationDate;
	}

	/**
	 * Like getCreatedBy, this can return null for a missing key.
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/**
	 * Can be null; callers must check before unboxing.
	 */
	public Long getModificationDate() {
		return modificationDate;
	}

	public boolean isLegacyCodeMapping() {
		return legacyCodeMapping;
	}

	public boolean isStructureOnly() {
		return structureOnly;
	}
}
