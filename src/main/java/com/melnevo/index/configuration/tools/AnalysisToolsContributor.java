package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Contributes the configurations of the analysis tools (internal and external ones), each for the languages its tool
 * supports.
 */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Creates the tool configurations. */
	private static final List<SupplierWithException<ToolConfigurationBase, ProjectConfigurationException>> TOOL_CONFIGURATIONS = List
			.of(ABAPLintConfiguration::new, CodeInspectorConfiguration::new, DartLintConfiguration::new,
					ESLintConfiguration::new, FindbugsConfiguration::new, Flake8Configuration::new,
					FxCopConfiguration::new, GoLangCILintConfiguration::new, HorusecConfiguration::new,
					JQAssistantConfiguration::new, KubeScoreConfiguration::new, LegacyRaexConfiguration::new,
					ModelAdvisorConfiguration::new, MypyConfiguration::new, PCLintConfiguration::new,
					PHPStanConfiguration::new, PowerShellScriptAnalyzerConfiguration::new, PylintConfiguration::new,
					RaexConfiguration::new, SemgrepConfiguration::new, SonarLintConfiguration::new,
					StyleCopConfiguration::new, SwiftLintConfiguration::new);

	/**
	 * Constructor. A configuration that cannot be created is reported (unchecked) as {@link
	 * ProjectConfigurationException}, also when it is created for a template.
	 */
	public AnalysisToolsContributor() {
		for (SupplierWithException<ToolConfigurationBase, ProjectConfigurationException> factory : TOOL_CONFIGURATIONS) {
			Function<Object, ToolConfigurationBase> creator = CollectionUtils.asSneakyFunction(ignored -> factory.get());
			registerContributor(() -> creator.apply(null), creator.apply(null).getTool().getSupportedLanguages());
		}
	}

	/** Creates the configurations of all tools, e.g. to check the availability of the tools. */
	public List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem storageSystem)
			throws ProjectConfigurationException {
		globalStorageSystem = storageSystem;
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		for (SupplierWithException<ToolConfigurationBase, ProjectConfigurationException> factory : TOOL_CONFIGURATIONS) {
			configurations.add(factory.get());
		}
		return configurations;
	}
}
