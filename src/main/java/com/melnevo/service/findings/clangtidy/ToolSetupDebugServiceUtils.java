package com.melnevo.service.findings.clangtidy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.TypeConversionException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

/**
 * Utilities for the debug services that write the execution setup of an analysis tool: they read the parameters of
 * the tool's trigger.
 */
public final class ToolSetupDebugServiceUtils {

	private ToolSetupDebugServiceUtils() {
	}

	/**
	 * Loads a code scope aware list parameter of the trigger; if it is not set, the code scope gets an empty list.
	 */
	public static CodeScopeAware<List<String>> loadCodeScopeAwareListParameter(
			TriggerDescription.Parameters<String> triggerParameters, String parameterName, CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(parameterName);
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, Collections.emptyList());
		}
		return parameter.get().as(new TypeReference<CodeScopeAware<List<String>>>() {
		});
	}

	/**
	 * Loads a code scope aware pair list parameter of the trigger; if it is not set, the code scope gets an empty
	 * pair list.
	 */
	public static CodeScopeAware<PairList<String, String>> loadCodeScopeAwarePairListParameter(
			TriggerDescription.Parameters<String> triggerParameters, String parameterName, CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(parameterName);
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, PairList.emptyPairList());
		}
		return parameter.get().as(new TypeReference<CodeScopeAware<PairList<String, String>>>() {
		});
	}
}
