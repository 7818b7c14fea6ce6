package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Contributes the configurations of the analysis tools (internal and external ones). A tool's configuration is only
 * created for code scopes whose analysis profile uses the tool (and one of its languages), as creating it reads the
 * tool's check data.
 */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Creates the tool configurations, by tool. */
	private static final List<Map.Entry<EAnalysisTool, SupplierWithException<ToolConfigurationBase, ProjectConfigurationException>>> TOOL_CONFIGURATIONS = List
			.of(Map.entry(EAnalysisTool.ABAPLINT, ABAPLintConfiguration::new),
					Map.entry(EAnalysisTool.ASTREE, AstreeConfiguration::new),
					Map.entry(EAnalysisTool.CLANG_TIDY, ClangTidyConfiguration::new),
					Map.entry(EAnalysisTool.CPPCHECK, CppcheckExternalConfiguration::new),
					Map.entry(EAnalysisTool.CPPCHECK_INTERNAL, CppcheckOpenSourceConfiguration::new),
					Map.entry(EAnalysisTool.CPPCHECK_PREMIUM, CppcheckPremiumConfiguration::new),
					Map.entry(EAnalysisTool.CODE_INSPECTOR, CodeInspectorConfiguration::new),
					Map.entry(EAnalysisTool.DART_LINT, DartLintConfiguration::new),
					Map.entry(EAnalysisTool.ESLINT, ESLintConfiguration::new),
					Map.entry(EAnalysisTool.FINDBUGS, FindbugsConfiguration::new),
					Map.entry(EAnalysisTool.FLAKE8, Flake8Configuration::new),
					Map.entry(EAnalysisTool.FXCOP, FxCopConfiguration::new),
					Map.entry(EAnalysisTool.GOLANG_CI_LINT, GoLangCILintConfiguration::new),
					Map.entry(EAnalysisTool.HORUSEC, HorusecConfiguration::new),
					Map.entry(EAnalysisTool.JQASSISTANT, JQAssistantConfiguration::new),
					Map.entry(EAnalysisTool.KUBE_SCORE, KubeScoreConfiguration::new),
					Map.entry(EAnalysisTool.RAEX, LegacyRaexConfiguration::new),
					Map.entry(EAnalysisTool.MODEL_ADVISOR, ModelAdvisorConfiguration::new),
					Map.entry(EAnalysisTool.MYPY, MypyConfiguration::new),
					Map.entry(EAnalysisTool.PC_LINT, PCLintConfiguration::new),
					Map.entry(EAnalysisTool.PHPSTAN, PHPStanConfiguration::new),
					Map.entry(EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER, PowerShellScriptAnalyzerConfiguration::new),
					Map.entry(EAnalysisTool.PYLINT, PylintConfiguration::new),
					Map.entry(EAnalysisTool.SEMGREP, SemgrepConfiguration::new),
					Map.entry(EAnalysisTool.SONAR_LINT, SonarLintConfiguration::new),
					Map.entry(EAnalysisTool.STYLECOP, StyleCopConfiguration::new),
					Map.entry(EAnalysisTool.SWIFT_LINT, SwiftLintConfiguration::new));

	/**
	 * Constructor. A configuration that cannot be created is reported (unchecked) as {@link
	 * ProjectConfigurationException} when it is created for a template.
	 */
	public AnalysisToolsContributor() {
		for (Map.Entry<EAnalysisTool, SupplierWithException<ToolConfigurationBase, ProjectConfigurationException>> entry : TOOL_CONFIGURATIONS) {
			SupplierWithException<ToolConfigurationBase, ProjectConfigurationException> factory = entry.getValue();
			Function<Object, ToolConfigurationBase> creator = CollectionUtils.asSneakyFunction(ignored -> factory.get());
			registerToolContributor(entry.getKey(), () -> creator.apply(null));
		}
		// the external findings of the uploads (of each tool of EAnalysisTool.CUSTOM_FINDINGS_TOOLS) and the custom
		// metrics read their descriptions from the global storage; a template holds one configuration of a class, so
		// each tool's findings configuration is of a class of its own
		registerToolContributor(EAnalysisTool.CUSTOM,
				() -> new ExternalAnalysisFindingsConfiguration(EAnalysisTool.CUSTOM, globalStorageSystem));
		registerToolContributor(EAnalysisTool.ROSLYN,
				() -> new ExternalAnalysisFindingsConfiguration(EAnalysisTool.ROSLYN, globalStorageSystem) {
				});
		registerToolContributor(EAnalysisTool.PARASOFT_CPP_TEST,
				() -> new ExternalAnalysisFindingsConfiguration(EAnalysisTool.PARASOFT_CPP_TEST, globalStorageSystem) {
				});
		registerToolContributor(EAnalysisTool.FORTIFY,
				() -> new ExternalAnalysisFindingsConfiguration(EAnalysisTool.FORTIFY, globalStorageSystem) {
				});
		registerToolContributor(EAnalysisTool.SONARQUBE,
				() -> new ExternalAnalysisFindingsConfiguration(EAnalysisTool.SONARQUBE, globalStorageSystem) {
				});
		registerToolContributor(EAnalysisTool.CUSTOM_METRICS,
				() -> new CustomExternalMetricsConfiguration(globalStorageSystem));
	}

	/** Creates the configurations of all tools, e.g. to check the availability of the tools. */
	public List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem storageSystem)
			throws ProjectConfigurationException {
		globalStorageSystem = storageSystem;
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		for (Map.Entry<EAnalysisTool, SupplierWithException<ToolConfigurationBase, ProjectConfigurationException>> entry : TOOL_CONFIGURATIONS) {
			configurations.add(entry.getValue().get());
		}
		return configurations;
	}
}
