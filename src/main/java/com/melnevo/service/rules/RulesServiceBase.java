/*
 * Shared helpers for the rules services. One helper turns the language query parameter into a
 * language constant and rejects unknown values as a bad request. The other builds a configuration
 * template for that single language with every analysis tool returned for it, backed by the global
 * storage system. AnalysisGroupsService calls them in that order, parsing the language before
 * building the template.
 */
package com.melnevo.service.rules;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Common ancestor for RulesServices.
 */
@ASolmeRioServiceParameterDoc(name = RulesServiceBase.LANGUAGE_PARAMETER, methods = EHttpMethod.GET, description = "The language for which the results are returned")
abstract class RulesServiceBase extends SolmeRioServiceBase {

	/** Parameter name for supplying the language. */
	static final String LANGUAGE_PARAMETER = "language";

	/** Extracts the {@link ELanguage} from the query. */
	protected static ELanguage extractLanguageFromQuery(HttpQuery query) throws BadRequestException {
		try {
			// valueOf matches the constant name exactly, including case, so the parameter value
			// must spell a constant as declared.
			return ELanguage.valueOf(query.getStringParameter(LANGUAGE_PARAMETER));
		} catch (IllegalArgumentException exception) {
			// The parameter is read a second time only to put the rejected value into the error
			// message.
			throw new BadRequestException(
					"Currently this language is not supported: " + query.getStringParameter(LANGUAGE_PARAMETER),
					exception);
		}
	}

	/**
	 * Creates a {@link ConfigurationTemplate} representing the current runtime
	 * version for the supplied {@link ELanguage}.
	 */
	protected ConfigurationTemplate createTemplate(ELanguage language) throws InternalServiceException {
		try {
			// The template is restricted to exactly this one language.
			Set<ELanguage> languages = Collections.singleton(language);
			return ConfigRegistry.getInstance()
					.createConfigurationTemplate(languages, EAnalysisTool.getAllToolsFor(language),
							getGlobalStorageSystem());
		} catch (ProjectConfigurationException exception) {
			// Configuration failures are reported as an internal error, unlike unknown languages,
			// which are reported as a bad request.
			throw new InternalServiceException(exception);
		}
	}

}
