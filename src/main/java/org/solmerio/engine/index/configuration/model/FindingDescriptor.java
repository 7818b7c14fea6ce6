package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ECheckNote;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.UnmodifiableList;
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

	/** The name shown to users; the name itself is the finding type id. */
	@JsonProperty("readableName")
	private final String readableName;

	/** The enablement the finding has before any profile sets it. */
	@JsonProperty("defaultFindingEnablement")
	private final EFindingEnablement defaultFindingEnablement;

	/** The options that parameterize the check producing this finding. */
	@JsonProperty("referencedOptions")
	private final List<ConfigOptionDescriptorBase> referencedOptions = new ArrayList<>();

	/** Notes on what the check producing this finding needs (e.g. licenses of the external tool). */
	@JsonProperty("checkNotes")
	private final List<ECheckNote> checkNotes = new ArrayList<>();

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
		this(name, name, tool, languages, defaultEnablement, visibility, description,
				defaultEnablement == EFindingEnablement.AUTO);
	}

	/** Constructor for a finding type with an id (the name) and a readable name. */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description,
				defaultEnablement == EFindingEnablement.AUTO);
	}

	/** Constructor for a finding type with an id (the name) and a readable name. */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description) {
		this(id, readableName, tool, languages, defaultEnablement, visibility, description,
				defaultEnablement == EFindingEnablement.AUTO);
	}

	/** Constructor for a finding type that may be set to auto enabled if autoAllowed is set. */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description, boolean autoAllowed) {
		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description,
				autoAllowed);
	}

	/** Constructor. */
	private FindingDescriptor(String name, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description,
			boolean autoAllowed) {
		super(name, description, visibility);
		this.tool = tool;
		this.languages.addAll(languages);
		this.findingEnablement = defaultEnablement;
		// Fixed at construction; later setValue calls do not change whether auto is allowed.
		this.autoAllowed = autoAllowed;
		this.readableName = readableName;
		this.defaultFindingEnablement = defaultEnablement;
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// MELNEVO findings need no external tool and are always considered present.
		return tool == EAnalysisTool.MELNEVO || tools.contains(tool);
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Case-insensitive; an unknown or null value becomes null and is reported as a
		// configuration error.
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, optionValue);
		if (value == null) {
			throw new ProjectConfigurationException("Invalid value for finding " + getName() + ": " + optionValue);
		}
		this.findingEnablement = value;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the enablement the finding had before any profile set it. */
	public EFindingEnablement getDefaultFindingEnablement() {
		return defaultFindingEnablement;
	}

	/** Adds an option that parameterizes the check producing this finding. */
	public void addReferencedOption(ConfigOptionDescriptorBase option) {
		referencedOptions.add(option);
	}

	/** Returns the options that parameterize the check producing this finding. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getReferencedOptions() {
		return CollectionUtils.asUnmodifiable(referencedOptions);
	}

	/** Sets the notes on what the check producing this finding needs. */
	public void setCheckNotes(List<ECheckNote> checkNotes) {
		this.checkNotes.clear();
		this.checkNotes.addAll(checkNotes);
	}

	/** Returns the notes on what the check producing this finding needs. */
	public UnmodifiableList<ECheckNote> getCheckNotes() {
		return CollectionUtils.asUnmodifiable(checkNotes);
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
		// Category and group are set together; a finding shared by the templates of several code
		// scopes is set once per code scope, to the same category and group.
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		CCSMAssert.isTrue(mappedCategory == null || (mappedCategory.equals(category) && mappedGroup.equals(group)),
				"May not set another category/group!");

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

	/**
	 * Returns a copy (not attached to a configuration) with the current enablement, property descriptions and
	 * referenced options, used as the descriptor of another code scope.
	 */
	/* package */ FindingDescriptor copy() {
		FindingDescriptor copy = new FindingDescriptor(getName(), readableName, tool, languages,
				defaultFindingEnablement, getVisibility(), getDescription(), autoAllowed);
		copy.findingEnablement = findingEnablement;
		copy.propertyDescriptions.putAll(propertyDescriptions);
		copy.referencedOptions.addAll(referencedOptions);
		copy.checkNotes.addAll(checkNotes);
		return copy;
	}

	/** Create new descriptor with overwritten finding description */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String updatedFindingDescription) {
		// The new descriptor starts from the current enablement, so autoAllowed is recomputed from
		// it and may differ from this one. Requires the category and group to be already mapped.
		FindingDescriptor newDescriptor = new FindingDescriptor(getName(), readableName, getTool(), getLanguages(),
				getEnablement(), getVisibility(), updatedFindingDescription, autoAllowed);
		newDescriptor.setMappedCategoryAndGroup(getMappedCategory(), getMappedGroup());
		return newDescriptor;
	}

}
