/*
 * Configures the Astree tool through the rule-based base class, using the Astree message manager
 * and the name "Astree", with per-code-scope options. Every rule gives an empty description and
 * the same supported-language group, whatever the rule is.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.EnumSet;

public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

    /**
     * Protected, so instances are created only from this package or from subclasses.
     */
    protected AstreeConfiguration() throws ProjectConfigurationException  {
        super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
		declareCodeScopeAware();
    }

	@Override
	protected String getDescription(String ruleId) {
		return "";
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguage(Rule rule) {
		// The rule argument is ignored, so each Astree rule is treated as supporting the C, C++
		// and MS CLI language group.
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}
}
