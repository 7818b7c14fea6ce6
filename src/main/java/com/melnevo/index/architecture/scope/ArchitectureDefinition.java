package com.melnevo.index.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;

/**
 * An architecture: the root of the component tree, with the settings of the architecture file (whether code is
 * mapped by file or by type, the scope of the analysis, the policy for dependencies no policy covers, finding
 * creation) and its constraints.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** Whether files (instead of types) are mapped to components. */
	private final boolean fileBased;

	/** Which findings the analysis creates. */
	private final EFindingCreationType findingCreation;

	/** The pattern of the code in the analysis scope (empty for all). */
	private final String scopeIncludePattern;

	/** The pattern of the code excluded from the analysis scope (empty for none). */
	private final String scopeExcludePattern;

	/** Who created and modified the architecture when. */
	private ArchitectureCreationModificationInfo creationModificationInfo;

	/** Whether code mappings use the legacy semantics (patterns on type names instead of paths). */
	private final boolean legacyCodeMapping;

	/** Whether only the structure is modeled (no policies are assessed). */
	private final boolean structureOnly;

	/** The policy for dependencies that no policy covers. */
	private EPolicyType defaultPolicy = EPolicyType.DENY;

	/** The constraints. */
	private final List<Constraint> constraints = new ArrayList<>();

	/** The components by name; built on demand. */
	private @Nullable Map<String, ComponentNode> nameLookup;

	/** The types in scope that no component matches, as found by the assessment. */
	private final List<String> orphans = new ArrayList<>();

	/** Constructor. */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			@Nullable String scopeIncludePattern, @Nullable String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationModificationInfo, boolean legacyCodeMapping,
			boolean structureOnly) {
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = StringUtils.emptyIfNull(scopeIncludePattern);
		this.scopeExcludePattern = StringUtils.emptyIfNull(scopeExcludePattern);
		this.creationModificationInfo = creationModificationInfo;
		this.legacyCodeMapping = legacyCodeMapping;
		this.structureOnly = structureOnly;
	}

	/** Whether the uniform path is that of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return UniformPathUtils.isArchitectureFile(uniformPath);
	}

	/** Returns whether files (instead of types) are mapped to components. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings the analysis creates. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the pattern of the code in scope (empty for all). */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the pattern of the code excluded from scope (empty for none). */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns whether the type (or file) is in the scope of the analysis. */
	public boolean isIncludedInScope(String type) {
		return (scopeIncludePattern.isEmpty() || Pattern.compile(scopeIncludePattern).matcher(type).matches())
				&& (scopeExcludePattern.isEmpty() || !Pattern.compile(scopeExcludePattern).matcher(type).matches());
	}

	/** Returns who created and modified the architecture when. */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationModificationInfo;
	}

	/** Sets who created and modified the architecture when. */
	public void setCreationAndModificationInfo(ArchitectureCreationModificationInfo creationModificationInfo) {
		this.creationModificationInfo = creationModificationInfo;
	}

	/** Returns whether code mappings use the legacy semantics. */
	public boolean isLegacyCodeMapping() {
		return legacyCodeMapping;
	}

	/** Returns whether only the structure is modeled. */
	public boolean isStructureOnly() {
		return structureOnly;
	}

	/** Returns the policy for dependencies that no policy covers. */
	public EPolicyType getDefaultPolicy() {
		return defaultPolicy;
	}

	/** Sets the policy for dependencies that no policy covers. */
	public void setDefaultPolicy(EPolicyType defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	/** Adds constraints. */
	public void addConstraints(Collection<Constraint> newConstraints) {
		constraints.addAll(newConstraints);
	}

	/** Returns the constraints. */
	public List<Constraint> getConstraints() {
		return constraints;
	}

	/** Returns all components (without the architecture itself). */
	public List<ComponentNode> getAllComponents() {
		return getAllSubComponents();
	}

	/** Returns all explicit and implicit policies. */
	public List<DependencyPolicy> getAllPolicies() {
		List<DependencyPolicy> result = new ArrayList<>(getOutgoingPolicies());
		for (ComponentNode component : getAllComponents()) {
			result.addAll(component.getOutgoingPolicies());
		}
		return result;
	}

	/** Returns the component with the given name, the architecture for its own name, or {@code null}. */
	public @Nullable ComponentNode getComponentByName(String componentName) {
		if (nameLookup == null) {
			nameLookup = new HashMap<>();
			nameLookup.put(getName(), this);
			for (ComponentNode component : getAllComponents()) {
				nameLookup.put(component.getName(), component);
			}
		}
		return nameLookup.get(componentName);
	}

	/** Discards the lookup of components by name after the component tree changed. */
	public void invalidateNameLookup() {
		nameLookup = null;
	}

	@Override
	public void addSubComponent(ComponentNode subComponent) {
		super.addSubComponent(subComponent);
		invalidateNameLookup();
	}

	/** Returns the orphans found by the assessment. */
	public List<String> getOrphans() {
		return orphans;
	}
}
