package com.melnevo.core.analysis.configuration.model;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.ConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the analysis configurations: each contributes options, metrics and findings to the configuration
 * template and creates the indexes and triggers of its analysis when a project is configured.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/** Creates the indexes and triggers of the analysis for the project; calls {@link #configureProjectInternal}. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureProjectInternal(proxy);
	}

	/** Creates the indexes and triggers of the analysis for the project. Does nothing by default. */
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// no indexes or triggers by default
	}

	/**
	 * Applies the options a quality indicator (of the given name) of the project's analysis profile sets for this
	 * configuration, after the configuration created its indexes and triggers. Configurations that derive extra
	 * triggers or parameters from indicator-specific options override this; by default the options were already
	 * written to the configuration's fields, so nothing more is needed.
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// the option values are already set on the fields by the project creator
	}

	/**
	 * Registers this configuration (and its groups and options) in the given template of a code scope with the given
	 * languages and tools. By default, the configuration is registered whatever the languages and tools are.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}

	/**
	 * Returns the modifier that adjusts the triggers of the project after all configurations created theirs, or null
	 * if this configuration needs none (the default).
	 */
	public @Nullable ProjectConfigurationModifierBase provideConfigurationModifier() {
		return null;
	}

	/** Returns whether this is a core configuration, which every project executes. */
	public boolean isCoreConfiguration() {
		return false;
	}

	/**
	 * Returns whether the analysis of this configuration works on the project as a whole (e.g. on the architecture or
	 * on all Simulink models) rather than file by file.
	 */
	public boolean isGlobalAnalysis() {
		return false;
	}

	/** Returns the configurations that must be executed before this one. */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return List.of();
	}
}
