package com.melnevo.core.analysis.configuration;

import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.spi.IMelnevoService;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Contributes analysis configurations to the configuration templates of the code scopes of a project. Found through
 * the class index.
 */
public interface IAnalysisContributor extends IMelnevoService {

	/** Contributors run in ascending order of this hint. */
	int orderingHint();

	/** Contributes to the templates of the given manager, one per code scope. */
	void contributeToTemplates(ConfigurationTemplateManager templateManager,
			CodeScopeAware<Set<ELanguage>> languagesPerCodeScope, CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope,
			GlobalStorageSystem storageSystem) throws ProjectConfigurationException;
}
