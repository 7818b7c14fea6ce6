package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes one finding type with its tool, languages, enablement and mapped category and group.
 */
@ExportToTypeScript
public class FindingDescriptor extends ConfigurationItemBase implements Serializable {

	/** Version id */
	private static final long serialVersionUID = 1L;

	/** The tool that can create this finding */
	@JsonProperty("tool")
	private final EAnalysisTool tool;

	/** The supported languages for this finding */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** Whether this finding is enabled */
	@JsonProperty("findingEnablement")
	private EFindingEnablement findingEnablement;

	/** Whether this finding is initially enabled with auto-mode */
	@JsonProperty("autoAllowed")
	private final boolean autoAllowed;
	
	/** Mapping of property names to their descriptions */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();
	
	/** The category assigned to this finding in Melnevo */
	@JsonProperty("mappedCategory")
	private String mappedCategory = null;
	
	/** The group to which this finding belongs in Melnevo */
	@JsonProperty("mappedGroup")
	private String mappedGroup = null;

	/** Constructor */
	public FindingDescriptor(String name, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		this(name, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description);
	}

	/** Constructor */
	public FindingDescriptor(String name, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description) {
		super(name, description, visibility);
		this.tool = tool;
		this.languages.addAll(languages);
		this.findingEnablement = defaultEnablement;
		// Derived once from the default; later setValue calls do not change whether auto is
		// allowed.
		this.autoAllowed = defaultEnablement == EFindingEnablement.AUTO;
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// MELNEVO findings need no external tool and are always considered present.
		return tool == EAnalysisTool.MELNEVO || tools.contains(tool);
	}

	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// Case-insensitive; an unknown or null value becomes null and is reported as a
		// configuration error.
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, optionValue);
		if (value == null) {
			throw new ProjectConfigurationException("Invalid value for finding " + getName() + ": " + optionValue);
		}
		this.findingEnablement = value;
	}

	/** Returns the finding enablement */
	public EFindingEnablement getEnablement() {
		return findingEnablement;
	}
	
	/** Sets a description for the given property */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}
	
	/** Returns property descriptions */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}
	
	/** Sets the category and group to which the finding maps */
	public void setMappedCategoryAndGroup(String category, String group) {
		// Category and group are set together, exactly once; the assertion on mappedCategory
		// guards against a second call.
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		CCSMAssert.isTrue(mappedCategory == null, "May not set category/group twice!");

		this.mappedCategory = category;
		this.mappedGroup = group;
	}
	/** Returns the category to which the finding maps */
	public String getMappedCategory() {
		// Fails if setMappedCategoryAndGroup was never called.
		CCSMAssert.isNotNull(mappedCategory, "Category not yet initialized!");
		return mappedCategory;
	}

	/** Returns the group to which the finding belongs */
	public String getMappedGroup() {
		CCSMAssert.isNotNull(mappedGroup, "Group not yet initialized!");
		return mappedGroup;
	}
	
	@Override
	public String toString() {
		return getName() + " (" + tool + ") : " + findingEnablement;
	}

	public Set<ELanguage> getLanguages() {
		return languages;
	}

	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns whether this finding is allowed to be set to auto enabled */
	public boolean isAutoAllowed() {
		return autoAllowed;
	}

	@Override
	public boolean isActive() {
		// AUTO and any other non-OFF enablement count as active.
		return findingEnablement != EFindingEnablement.OFF;
	}

	/** Create new descriptor with overwritten finding description */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String updatedFindingDescription) {
		// The new descriptor starts from the current enablement, so autoAllowed is recomputed from
		// it and may differ from this one. Requires the category and group to be already mapped.
		FindingDescriptor newDescriptor = new FindingDescriptor(getName(), getTool(), getLanguages(),
				getEnablement(), getVisibility(), updatedFindingDescription);
		newDescriptor.setMappedCategoryAndGroup(getMappedCategory(), getMappedGroup());
		return newDescriptor;
	}

}
