package com.melnevo.core.analysis.configuration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.shared.CodeScopeName;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;

/**
 * Holds the configuration template of each code scope of a project and the analysis configurations contributed to
 * them.
 */
public class ConfigurationTemplateManager {

	/** The templates by code scope. */
	private final Map<CodeScopeName, ConfigurationTemplate> templates = new LinkedHashMap<>();

	/** The contributed configurations by class (the last contributed instance of each class). */
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> configurations = new LinkedHashMap<>();

	/** Sets the template of the given code scope. */
	public void setConfigurationTemplate(CodeScopeName codeScopeName, ConfigurationTemplate template) {
		templates.put(codeScopeName, template);
	}

	/** Returns the template of the given code scope, or null if there is none. */
	public @Nullable ConfigurationTemplate getConfigurationTemplate(CodeScopeName codeScopeName) {
		return templates.get(codeScopeName);
	}

	/** Returns all templates. */
	public Collection<ConfigurationTemplate> getConfigurationTemplates() {
		return Collections.unmodifiableCollection(templates.values());
	}

	/** Returns the code scopes that have a template. */
	public Set<CodeScopeName> getCodeScopeNames() {
		return Collections.unmodifiableSet(templates.keySet());
	}

	/** Returns the analysis group of the given name in the template of the given code scope, or null. */
	public @Nullable AnalysisGroupDescriptor getAnalysisGroup(String name, CodeScopeName codeScopeName) {
		ConfigurationTemplate template = templates.get(codeScopeName);
		if (template == null) {
			return null;
		}
		return template.getAnalysisGroup(name);
	}

	/** Records a configuration contributed to one of the templates. */
	public void addConfiguration(AnalysisConfigurationBase configuration) {
		configurations.put(configuration.getClass(), configuration);
	}

	/** Returns the contributed configurations by class. */
	public Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> getAllConfigurations() {
		return Collections.unmodifiableMap(configurations);
	}
}
