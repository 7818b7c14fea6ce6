/*
 * Defines the options of a Simulink naming-convention check as annotated public fields, ties them
 * to one finding descriptor, and hands their values to a change-processor trigger when a project
 * is set up. The constructor exposes the fields, builds a descriptor that starts switched off,
 * links the ten options to it and pairs it with SimulinkNamingConventionAnalysis in
 * findingAnalyses. At project setup configureProjectInternal replaces that descriptor with a copy
 * whose description lists the configured sub expressions, configures metrics and findings on one
 * shared trigger builder, and attaches the option values as a Base64 string of a serialized map.
 * addFindingsToAnalysisGroups places every annotated field in the naming group.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysis;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysisRunner;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel.ECategory;
import eu.galriro.check.framework.core.QualityModel.EGroup;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration for the Simulink Naming Convention Analysis. */
public class SimulinkNamingConventionAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/**
	 * The default defines $AlphaNum, which every default naming pattern below uses as
	 * "$AlphaNum+".
	 */
	@ConfigExposed(name = "Sub Expressions", description = "Sub expressions that can be used in naming patterns. "
			+ "One sub expression per line: "
			+ " <expressionName>=<pattern> . "
			+ "Whitespace-only lines and lines starting with // are ignored. "
			+ "Whitespace before/after <expressionName> and <pattern> is ignored. "
			+ "Sub expressions can't use other sub expressions.", visibility = EConfigVisibility.DEFAULT, multilineText = true)
	public String subExpressions = "$AlphaNum=[a-z|A-Z|0-9]";

	/**
	 * This is a boxed Boolean and buildParameterMap calls toString on it, so it must not be null
	 * when the project is configured.
	 */
	@ConfigExposed(name = "Enable checking of reference blocks", description = "When enabled, "
			+ "names of reference blocks are checked.\n"
			+ "If a reference block references, e.g., "
			+ "\"libraryX/SYS_name\", the block's name must start with \"SYS_\".\n"
			+ "This check uses the \"$SYS\" subexpression to identify system identifiers and "
			+ "only works if a subexpression named \"$SYS\" is set.", visibility = EConfigVisibility.DEFAULT)
	public Boolean enableReferenceBlockCheck = true;

	@ConfigExposed(name = "Signal-Name Pattern", description = "Pattern for Signal Names. " + 
			"Can use the configured sub expressions.", visibility = EConfigVisibility.DEFAULT)
	public String signalNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Port-Name Pattern (standard)", description = "Pattern for Standard Port Names. " + 
			"This includes all ports that are not top level, in a library or in a subsystem. "
			+ "Can use the configured sub expressions.", visibility = EConfigVisibility.DEFAULT)
	public String standardPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Port-Name Pattern (Root Ports)", description = "Pattern for Root Port Names. " + 
			"This includes all ports that are top level, not in a library and not in a subsystem. "
			+ "Can use the configured sub expressions.", visibility = EConfigVisibility.DEFAULT)
	public String rootPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Subsystem Instance Pattern", description = "Pattern describing naming conventions for"
			+ " subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String subsystemInstanceNamePattern = "$AlphaNum+";

	/**
	 * Empty by default, and forwarded unchanged as one string in the parameter map.
	 */
	@ConfigExposed(name = "Ignored Block Types", description = "Ignored Block Types. Separated "
			+ "by a comma.", visibility = EConfigVisibility.DEFAULT)
	public String ignoredBlockTypes = "";

	@ConfigExposed(name = "Library Subsystem Pattern", description = "Pattern describing naming conventions for"
			+ " library subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String librarySubsystemNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Global Library Subsystem Pattern", description = "Pattern describing naming conventions for"
			+ " global-library subsystem blocks.", visibility = EConfigVisibility.DEFAULT)
	public String globalLibrarySubsystemNamePattern = "$AlphaNum+";

	@ConfigExposed(name = "Global Library Path Pattern", description = "Pattern describing the path(s) containing global libraries. "
			+ "An empty pattern matches on no path.", visibility = EConfigVisibility.DEFAULT)
	public String globalLibraryPathPattern = "$AlphaNum+";

	public SimulinkNamingConventionAnalysisConfiguration() {
		// Runs first, so the options exist before any of them are linked by field name below.
		autoExpose();

		// The finding starts as EFindingEnablement.OFF, and its plain description is later swapped
		// for an enriched one in configureProjectInternal.
		FindingDescriptor namingConventionFidingDescriptor = new FindingDescriptor("Simulink naming",
				EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), EFindingEnablement.OFF,
				"Violation of the Simulink naming conventions.");

		// The strings are the Java field names, so renaming a field means updating this list as
		// well.
		linkFindingDescriptorOptionsWithoutCodeScopeSupport(namingConventionFidingDescriptor,
				"subExpressions",
				"enableReferenceBlockCheck",
				"signalNamePattern",
				"standardPortNamePattern",
				"rootPortNamePattern",
				"subsystemInstanceNamePattern",
				"ignoredBlockTypes",
				"librarySubsystemNamePattern",
				"globalLibrarySubsystemNamePattern",
				"globalLibraryPathPattern");

		// configureProjectInternal later finds this pair again by the analysis class, so the class
		// given here must match the one it looks up.
		findingAnalyses.add(SimulinkNamingConventionAnalysis.class, namingConventionFidingDescriptor);
		addFindingDescriptor(namingConventionFidingDescriptor);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// One builder collects metrics, findings and the serialized parameters, and is turned into
		// a trigger only at the end.
		TriggerBuilder<SimulinkNamingConventionAnalysisRunner> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(SimulinkNamingConventionAnalysisRunner.class).withDefaultConcurrency();

		configureMetrics(proxy, triggerBuilder);

		// An empty Optional means no pair was found for the class, and the descriptor then keeps
		// its plain description.
		Optional<Integer> indexOfNamingConventionAnalysis = findingAnalyses
				.indexOfFirst(SimulinkNamingConventionAnalysis.class);

		if (indexOfNamingConventionAnalysis.isPresent()) {
			// Each line of subExpressions becomes its own tab-indented entry; with the default
			// value the text ends in "SubExpressions:  \n\n\t$AlphaNum=[a-z|A-Z|0-9]".
			String enrichedFindingDescription = "Violation of the Simulink naming conventions.\n" + "SubExpressions: "
					+ " \n\n\t" + String.join("\n\n\t", StringUtils.splitLinesAsList(subExpressions));

			// The stored descriptor is not changed in place: a clone with the new text replaces it
			// through setSecond.
			FindingDescriptor findingDescriptorStub = findingAnalyses
					.getSecond(indexOfNamingConventionAnalysis.get());

			FindingDescriptor newFindingDescriptor = findingDescriptorStub
					.cloneWithUpdatedFindingDescription(enrichedFindingDescription);

			findingAnalyses.setSecond(indexOfNamingConventionAnalysis.get(), // cqse-java-lint: disable-line:leaking-list-methods
					newFindingDescriptor);
		}

		// This must come after the replacement above, so the findings are configured with the
		// enriched description.
		configureFindings(proxy, triggerBuilder, ECategory.COMPREHENSIBILITY.getName());

		HashMap<String, String> parameterMap = buildParameterMap();
		try {
			// The serialized bytes are Base64-encoded so the whole map can travel as one string
			// trigger parameter, and an IllegalArgumentException here aborts project setup as a
			// ProjectConfigurationException.
			triggerBuilder.setTriggerParameter("serialized-parameter-map",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(parameterMap)));
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException(
					"IO Exception while serializing parameter to pass them to analysis.", e);
		}

		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Keys are the display names used in the ConfigExposed annotations, and every value is a
	 * string; the reference-block flag becomes "true" or "false".
	 */
	public HashMap<String, String> buildParameterMap() {
		HashMap<String, String> parameterMap = new HashMap<>();

		parameterMap.put("Sub Expressions", subExpressions);
	
		parameterMap.put("Port-Name Pattern (Root Ports)", rootPortNamePattern);
		parameterMap.put("Port-Name Pattern (standard)", standardPortNamePattern);

		parameterMap.put("Subsystem Instance Pattern", subsystemInstanceNamePattern);
		parameterMap.put("Signal-Name Pattern", signalNamePattern);

		parameterMap.put("Library Subsystem Pattern", librarySubsystemNamePattern);
		parameterMap.put("Global Library Subsystem Pattern", globalLibrarySubsystemNamePattern);
		parameterMap.put("Ignored Block Types", ignoredBlockTypes);
		parameterMap.put("Global Library Path Pattern", globalLibraryPathPattern);

		parameterMap.put("Enable checking of reference blocks", enableReferenceBlockCheck.toString());

		return parameterMap;
	}
	/**
	 * Adds this class' findings to the analysis groups and registers its exposed options in the naming group.
	 *
	 * @param configurationTemplate the ConfigurationTemplate to modify
	 */
	@Override
	protected void addFindingsToAnalysisGroups(ConfigurationTemplate configurationTemplate) {
		// The inherited finding registration runs first, and the exposed options are then added to
		// the naming group.
		super.addFindingsToAnalysisGroups(configurationTemplate);

		List<ConfigurationItemBase> items = new ArrayList<>();

		// getDeclaredFields returns only the fields declared in this class, in no guaranteed
		// order, so inherited exposed fields are not added here.
		for (Field field : getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(ConfigExposed.class)) {
				items.add(getOptionForField(field.getName()));
			}
		}

		configurationTemplate.registerConfigurationItems(EGroup.NAMING, items);
	}

}
