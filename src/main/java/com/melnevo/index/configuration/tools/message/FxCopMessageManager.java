package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.FxCopConfiguration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;

import org.solmerio.lib.commons.resources.Resource;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Static cache for FxCop messages. */
public class FxCopMessageManager extends TsvMessageManagerBase {

	private static FxCopMessageManager instance;

	private FxCopMessageManager() {
		// Reads the mappings without quality model information, unlike the base class constructor
		// that takes a resource.
		super(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsvWithoutQualityModel(
				Resource.of(FxCopConfiguration.class,
						"message/fxcop/check-mappings.tsv"),
				true, true));
	}

	/** Returns the singleton instance of the messages manager. */
	public synchronized static FxCopMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	/** Uses the full path to look up the category, otherwise returns null. */
	@Override
	public @Nullable String getFindingsGroupNameFor(String ruleName) {
		// Lookup is by substring, so the first key containing the rule name wins; with several
		// matches the result depends on the map's iteration order.
		for (String rulePath : checkMappings.keySet()) {
			if (rulePath.contains(ruleName)) {
				return checkMappings.get(rulePath).group;
			}
		}
		return null;
	}

	/** Uses the path to look up the rule, otherwise returns an empty string. */
	@Override
	public @NonNull String getReadableNameFor(String rulePath) {
		// Returns the whole matching mapping key, not a shorter readable name.
		for (String checkPath : checkMappings.keySet()) {
			if (checkPath.contains(rulePath)) {
				return checkPath;
			}
		}
		return "";
	}

	@Override
	public boolean hasRule(String rulePath) {
		// Uses the same substring match as the two lookups above, so a true result means they find
		// an entry.
		return checkMappings.keySet().stream().anyMatch(checkPath -> checkPath.contains(rulePath));
	}

	@Override
	public String getFindingCategoryName() {
		return "FxCop";
	}
}
