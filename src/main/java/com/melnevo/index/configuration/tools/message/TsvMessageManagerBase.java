package com.melnevo.index.configuration.tools.message;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.Collection;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Base class for a message manager that reads messages from a TSV file with no additional metadata.
 */
public abstract class TsvMessageManagerBase implements IMessageManager {

	/** Collection of check mappings (Checks w/o quality model) */
	protected final Map<String, CheckMapping> checkMappings;

	/** Constructor parametrized by location of TSV file */
	protected TsvMessageManagerBase(Resource mappingsFile) {
		this(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile,
				true, true));
	}

	/** Constructor with already read check mappings. */
	protected TsvMessageManagerBase(Map<String, CheckMapping> checkMappings) {
		this.checkMappings = checkMappings;
	}

	@Override
	public abstract String getFindingCategoryName();

	@Override
	public String getFindingsGroupNameFor(String checkId) {
		// Throws a NullPointerException for an unknown check ID; callers should check hasRule
		// first.
		return checkMappings.get(checkId).group;
	}

	@Override
	public String getReadableNameFor(String checkId) {
		// Same precondition as above: the check ID must exist in the mappings.
		return checkMappings.get(checkId).getReadableCheckName();
	}

	@Override
	public boolean hasRule(String checkId) {
		return checkMappings.containsKey(checkId);
	}

	public Collection<CheckMapping> getRules() {
		// A live view of the mapping values, not a copy.
		return checkMappings.values();
	}

	public Map<String, CheckMapping> getCheckMappings() {
		// Returns the internal map itself, so changes made by callers affect this manager.
		return checkMappings;
	}
}
