package com.melnevo.core.findings;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The category, group and enablement to which a finding type is mapped in a {@link FindingsSchema}. */
@IndexValueClass
public class FindingsSchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String category;

	private final String group;

	private final EFindingEnablement findingEnablement;

	/** Creates the entry from the (configured) descriptor of the finding type. */
	public FindingsSchemaEntry(FindingDescriptor findingDescriptor) {
		this(findingDescriptor.getMappedCategory(), findingDescriptor.getMappedGroup(),
				findingDescriptor.getEnablement());
	}

	/** Constructor. */
	public FindingsSchemaEntry(String category, String group, EFindingEnablement findingEnablement) {
		this.category = category;
		this.group = group;
		this.findingEnablement = findingEnablement;
	}

	/** Returns the category of the findings. */
	public String getCategory() {
		return category;
	}

	/** Returns the group of the findings. */
	public String getGroup() {
		return group;
	}

	/** Returns whether (and with which assessment) the findings are reported. */
	public EFindingEnablement getFindingEnablement() {
		return findingEnablement;
	}

	@Override
	public String toString() {
		return category + "/" + group + " (" + findingEnablement + ")";
	}
}
