/*
 * Configures FindBugs as a code-scope-aware analysis tool whose rule descriptions come from
 * FindbugsMessageManager rather than from description files.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Configures findbugs as analysis tool.
 */
public class FindbugsConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public FindbugsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FINDBUGS, "FindBugs", "findbugs/check-mappings.tsv", "");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		try {
			FindbugsMessageManager findbugsMessageManager = FindbugsMessageManager.getInstance();
			// The rule id is treated as a short description: it is first mapped to a bug type, and
			// that type's detailed description is returned.
			return findbugsMessageManager
					.getDetailedDescription(findbugsMessageManager.getTypeForShortDescription(ruleId));
		} catch (SolmeRioException e) {
			// The overridden method declares no checked exception, so a failed message lookup is
			// rethrown as an unchecked AssertionError.
			throw new AssertionError(e);
		}
	}

}
