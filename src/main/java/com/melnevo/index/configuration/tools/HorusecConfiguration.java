/*
 * Configures Horusec as an analysis tool: it turns the per-engine check mapping files into finding
 * types and wires the synchronizer into projects. The constructor reads every engine's mapping TSV
 * and pairs each mapping with a description and the languages of its engine. It keeps only checks
 * that have a default enablement, and records each check's group-to-category pairing so that
 * determineQualityIndicator can resolve groups later. configureProject creates a
 * HorusecSynchronizer trigger for the active check groups, validateTools delegates to the
 * synchronizer's version check, and registerQualityIndicators registers this configuration only
 * when Horusec is among the selected tools.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.findings.horusec.HorusecSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.Contract;

/**
 * This class is responsible for setting up the configuration and synchronization with Horusec,
 * which is a multi-language static code analysis tool.
 */
public class HorusecConfiguration extends ToolConfigurationBase {

	/**
	 * Category name under which all Horusec findings are registered, passed to the base class.
	 */
	public static final String FINDING_CATEGORY = "Horusec";

	private static final String MAPPINGS_TSV_ROOT_DIR = "horusec";

	/**
	 * Resource path of the version file, resolved relative to the same "horusec" resource
	 * directory as the mapping files.
	 */
	public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";

	private static final String DESCRIPTIONS_ROOT_DIR = "horusec";

	/** Maps each Horusec engine to the languages whose checks it provides. */
	private static final Map<String, Set<ELanguage>> HORUSEC_ENGINE_TO_LANGUAGE = Map.of(
			"csharp", EnumSet.of(ELanguage.CS),
			"java", EnumSet.of(ELanguage.JAVA),
			"javascript", EnumSet.of(ELanguage.JAVASCRIPT),
			"jvm", EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN),
			"kotlin", EnumSet.of(ELanguage.KOTLIN),
			"swift", EnumSet.of(ELanguage.SWIFT)
	);

	/**
	 * Construction does all loading eagerly, so any unreadable mapping or description file fails
	 * the constructor with a ProjectConfigurationException.
	 */
	public HorusecConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.HORUSEC, FINDING_CATEGORY);
		// Each accepted check below stores its group's category in this map, and
		// determineQualityIndicator later reads it through the same accessor for the default code
		// scope.
		Map<String, String> groupToQualityIndicator = getOrInitGroupToQualityIndicator(CodeScopeAware.DEFAULT_CODE_SCOPE);

		try {
			Set<CheckInfo> checks = loadChecksForAllEngines();

			for (CheckInfo check : checks) {
				EFindingEnablement enablement = check.mapping.defaultEnablement;
				// A mapping without a default enablement is skipped entirely: it gets no group
				// entry and no finding type.
				if (enablement == null) {
					continue;
				}
				// This runs before the put so that a group already mapped to a different category
				// is caught rather than silently overwritten.
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(check.mapping.group,
						check.mapping.category, groupToQualityIndicator);
				groupToQualityIndicator.put(check.mapping.group, check.mapping.category);
				registerCheckInfoAsFinding(check);
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}

		// autoExpose is called only after all finding types are registered, so everything it
		// exposes is complete.
		autoExpose();
	}

	@Contract(pure = true)
	private static @NonNull String getCheckMappingPathFor(@NonNull String engine) {
		// For engine "jvm" this yields "horusec/check-mappings-jvm.tsv".
		return MAPPINGS_TSV_ROOT_DIR + "/check-mappings-" + engine + ".tsv";
	}

	@Contract(pure = true)
	private static @NonNull String getCheckDescriptionBasePathFor(@NonNull String engine) {
		// For engine "jvm" descriptions are looked up under "horusec/jvm".
		return DESCRIPTIONS_ROOT_DIR + "/" + engine;
	}

	private @NonNull Set<CheckInfo> loadChecksForAllEngines() throws IOException {
		// CheckInfo is a record, so two entries are treated as equal only when mapping,
		// description and languages all match.
		Set<CheckInfo> checkInfos = new HashSet<>();

		// Map.of has no defined iteration order, so engines are processed in an unspecified order.
		for (var entry : HORUSEC_ENGINE_TO_LANGUAGE.entrySet()) {
			String engine = entry.getKey();
			Set<ELanguage> languages = entry.getValue();

			// Mapping files are loaded as classpath resources relative to this class.
			Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
					Resource.of(HorusecConfiguration.class, getCheckMappingPathFor(engine)));

			String descriptionBasePath = getCheckDescriptionBasePathFor(engine);
			for (CheckMapping mapping : checkMappings.values()) {
				// Each check's description is read from the engine-specific directory using the
				// check id.
				String description = getDescriptionFromPath(mapping.checkId, descriptionBasePath);
				checkInfos.add(new CheckInfo(mapping, description, languages));
			}
		}
		return checkInfos;
	}

	private void registerCheckInfoAsFinding(@NonNull CheckInfo checkInfo) throws IOException,
			ProjectConfigurationException {
		// The raw group name from the mapping is passed through getGroup before the finding type
		// is created.
		String group = getGroup(checkInfo.mapping.group);
		createFindingType(checkInfo.mapping.checkId, checkInfo.mapping.getReadableCheckName(),
				checkInfo.description, group, checkInfo.mapping.defaultEnablement,
				checkInfo.mapping.autoAllowed,
				checkInfo.languages, Collections.emptyList(), CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// A group that no loaded check has mapped falls back to "Uncategorized Horusec Check".
		return getOrInitGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Horusec Check");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// With no active finding groups, no trigger is created and the base configuration is
		// skipped as well.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(HorusecSynchronizer.class);
		// The active group names are handed to the synchronizer under the "checks" parameter.
		trigger.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));

		proxy.createTrigger(trigger);

		super.configureProject(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// The version check's SolmeRioException is wrapped so that callers only deal with
			// ProjectConfigurationException.
			HorusecSynchronizer.verifyHorusecVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException("Horusec tool validation failed", e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Does nothing unless Horusec itself is among the selected tools.
		if (!tools.contains(tool)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		// Registration happens after the base class has added its indicators.
		template.registerConfiguration(this);
	}

	/** A check mapping together with its description and the languages it applies to. */
	private record CheckInfo(CheckMapping mapping, String description, Set<ELanguage> languages) {

	}
}
