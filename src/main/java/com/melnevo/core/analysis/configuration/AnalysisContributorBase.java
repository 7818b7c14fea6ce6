package com.melnevo.core.analysis.configuration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of analysis contributors that register analysis configurations, each for all languages or for some
 * languages only. Each configuration whose languages occur in a code scope is registered in the scope's template; one
 * instance of the configuration serves all code scopes of the project.
 */
public abstract class AnalysisContributorBase implements IAnalysisContributor {

	/** The languages that are no program code (natural-language texts). */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.TEXT, ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.NL_ISSUES);

	/** The registered configurations. */
	private final List<Registration> registrations = new ArrayList<>();

	/** The storage system of the current contribution; available to the configuration factories. */
	protected @Nullable GlobalStorageSystem globalStorageSystem;

	/** Registers a configuration for all languages. */
	protected void registerContributor(
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory) {
		registrations.add(new Registration(factory, null, false, null));
	}

	/**
	 * Registers the configuration of the given analysis tool: it is only created for (and registered in) code scopes
	 * whose analysis profile uses the tool and one of its languages.
	 */
	protected void registerToolContributor(EAnalysisTool tool,
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory) {
		registrations.add(new Registration(factory, tool.getSupportedLanguages(), false, tool));
	}

	/** Registers a configuration for the given languages. */
	protected void registerContributor(
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory,
			ELanguage... languages) {
		registerContributor(factory, Set.of(languages));
	}

	/** Registers a configuration for the given languages. */
	protected void registerContributor(
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory,
			Set<ELanguage> languages) {
		registrations.add(new Registration(factory, languages, false, null));
	}

	/** Registers a configuration for code scopes with program code (not only natural-language texts). */
	protected void registerCodeOnlyContributor(
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory) {
		registrations.add(new Registration(factory, null, true, null));
	}

	/** Contributors without other needs run in the order of their registration, before the default ones. */
	@Override
	public int orderingHint() {
		return 0;
	}

	@Override
	public void contributeToTemplates(ConfigurationTemplateManager templateManager,
			CodeScopeAware<Set<ELanguage>> languagesPerCodeScope, CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope,
			GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		this.globalStorageSystem = storageSystem;
		// One instance of each configuration serves all code scopes (it keeps its settings per code scope), so it is
		// created on its first applicable scope and registered in the templates of all applicable scopes.
		Map<Registration, AnalysisConfigurationBase> configurations = new IdentityHashMap<>();
		for (CodeScopeName codeScopeName : templateManager.getCodeScopeNames()) {
			ConfigurationTemplate template = templateManager.getConfigurationTemplate(codeScopeName);
			Set<ELanguage> languages = CollectionUtils.emptyIfNull(languagesPerCodeScope.getValue(codeScopeName));
			Set<EAnalysisTool> tools = CollectionUtils.emptyIfNull(toolsPerCodeScope.getValue(codeScopeName));
			for (Registration registration : registrations) {
				if (registration.appliesTo(languages, tools)) {
					AnalysisConfigurationBase configuration = configurations.get(registration);
					if (configuration == null) {
						configuration = registration.factory().get();
						configurations.put(registration, configuration);
					}
					configuration.registerQualityIndicators(template, languages, tools);
					templateManager.addConfiguration(configuration);
				}
			}
		}
	}

	/**
	 * A registered configuration.
	 *
	 * @param factory   creates the configuration
	 * @param languages the languages the configuration is for, null for all
	 * @param codeOnly  whether the configuration is only for program code
	 * @param tool      the analysis tool the configuration is for, or null
	 */
	private record Registration(
			SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory,
			@Nullable Set<ELanguage> languages, boolean codeOnly, @Nullable EAnalysisTool tool) {

		/** Returns whether the configuration applies to a code scope with the given languages and tools. */
		private boolean appliesTo(Set<ELanguage> scopeLanguages, Set<EAnalysisTool> scopeTools) {
			if (codeOnly && NON_CODE_LANGUAGES.containsAll(scopeLanguages)) {
				return false;
			}
			if (tool != null && !scopeTools.contains(tool)) {
				return false;
			}
			return languages == null || scopeLanguages.stream().anyMatch(languages::contains);
		}
	}
}
