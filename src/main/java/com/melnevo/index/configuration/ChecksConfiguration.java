/*
 * Turns every check known to CheckRegistry into a finding descriptor with options, per code scope,
 * and wires the enabled checks into change processors when a project is configured.
 * registerQualityIndicators is called with a template for one code scope. It rebuilds that scope's
 * descriptors, option descriptors and option registry, records the phases each check needs, and
 * registers the descriptors whose languages match. configureProjectInternal walks the project's
 * code scopes and collects the enabled check identifiers. It adds finding schema entries, with
 * descriptions a check may rewrite, creates the four check indexes and passes the enabled checks,
 * serialized options and required phases to createTriggers. It therefore relies on
 * registerQualityIndicators having run for every code scope the project has.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.check.CheckOptionDescriptor;
import com.melnevo.index.check.CheckOptionDescriptorRegistry;
import com.melnevo.index.check.CheckPhaseInverter;
import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckPhaseResultDependencyIndex;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.CheckResultInvalidationIndex;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.IFindingDescriptionModifyingCheck;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Configures the standard checks available in the Check Framework.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used only to warn when updating a finding description fails with a CheckException.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retains information for each {@link CodeScopeName} on which findingDescriptions and checks are active (used to
	 * determine which checks the triggers have to execute).
	 */
	private final CodeScopeAware<PairList<FindingDescriptor, CheckInfo>> findingDescriptors = CodeScopeAware.empty();

	/**
	 * Intermediate storage of registered {@link ConfigOptionDescriptorBase}s for each check identifier and {@link
	 * CodeScopeName}.
	 */
	private final CodeScopeAware<ListMap<String, ConfigOptionDescriptorBase>> configOptionDescriptors = CodeScopeAware.empty();

	/**
	 * Keeps track of the {@link CheckOptionDescriptor}s registered for each {@link CodeScopeName}.
	 */
	private final CodeScopeAware<CheckOptionDescriptorRegistry> checkOptionDescriptors = CodeScopeAware.empty();

	/**
	 * Maps check identifiers to the set of phase classes that need to be executed for them.
	 */
	private final SetMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new SetMap<>();

	/**
	 * Rebuilds the per-scope state for one code scope: a fresh option registry and option list,
	 * one descriptor per available check, and the phase requirements. A second call for the same
	 * scope replaces its earlier values. requiredPhasesByCheckIdentifier is shared across scopes
	 * and is only added to.
	 */
	private void createFindingDescriptors(CodeScopeName codeScopeName) {
		// The registry and the list must exist before the loop, because
		// createOptionDescriptorsForCheck fetches them by code scope.
		checkOptionDescriptors.setValue(codeScopeName, new CheckOptionDescriptorRegistry());
		configOptionDescriptors.setValue(codeScopeName, new ListMap<>());

		PairList<FindingDescriptor, CheckInfo> findingDescriptors = new PairList<>();

		for (CheckInfo checkInfo : CheckRegistry.getInstance().getAvailableChecksInfos()) {
			// The descriptor uses the check's id as its name and the check's effective default
			// enablement, so whether a check starts enabled comes from the check framework.
			FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getId(), checkInfo.getReadableName(),
					EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(),
					checkInfo.getEffectiveDefaultEnablement(), checkInfo.getDescription());
			registerFinding(findingDescriptors, descriptor, checkInfo, codeScopeName);

			// The identifier joins category, group and descriptor name; configureProjectInternal
			// and registerQualityIndicators build it the same way to find these phases and options
			// again.
			String identifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					descriptor.getName());
			requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());

			createOptionDescriptorsForCheck(checkInfo, codeScopeName);
		}

		// The local list replaces this scope's value only after all checks have been processed.
		this.findingDescriptors.setValue(codeScopeName, findingDescriptors);
	}

	/**
	 * Registers the descriptor with the base class and keeps it paired with its CheckInfo for the
	 * later passes.
	 */
	private void registerFinding(PairList<FindingDescriptor, CheckInfo> findingDescriptors,
			FindingDescriptor descriptor, CheckInfo checkInfo, CodeScopeName codeScopeName) {
		addFindingDescriptor(descriptor, codeScopeName);
		findingDescriptors.add(descriptor, checkInfo);
	}

	/**
	 * Each option of the check becomes a CheckOptionDescriptor in the scope's registry. Its
	 * wrapped config option is stored under the check's identifier and also added to the base
	 * class's options.
	 */
	private void createOptionDescriptorsForCheck(CheckInfo checkInfo, CodeScopeName codeScopeName) {
		for (ICheckOption<?> option : checkInfo.getOptions().values()) {
			String identifier = checkInfo.getIdentifier();
			CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.getValue(codeScopeName)
					.addFromOption(identifier, option);
			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor.wrapIntoConfigOptionDescriptor();
			configOptionDescriptors.getValue(codeScopeName).add(identifier, configOptionDescriptor);
			addOption(configOptionDescriptor);
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		LinkedHashMap<CodeScopeName, Collection<String>> enabledChecks = new LinkedHashMap<>();

		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();
		// Every project code scope gets an entry, even when none of its checks is enabled, so the
		// enabled-checks parameter then holds an empty list for that scope.
		for (CodeScopeName codeScopeName : proxy.getCodeScopes().stream().map(CodeScope::getName).toList()) {
			enabledChecks.put(codeScopeName, new ArrayList<>());

			for (Pair<FindingDescriptor, CheckInfo> findingDescriptorCheckInfoPair : this.findingDescriptors
					.getValue(codeScopeName)) {
				FindingDescriptor findingDescriptor = findingDescriptorCheckInfoPair.getFirst();
				CheckInfo checkInfo = findingDescriptorCheckInfoPair.getSecond();

				// A disabled finding contributes no identifier, no phases and no schema entry.
				if (!findingDescriptor.getEnablement().isEnabled()) {
					continue;
				}

				String identifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(),
						checkInfo.getGroupName(), findingDescriptor.getName());
				enabledChecks.get(codeScopeName).add(identifier);

				// Only checks implementing IFindingDescriptionModifyingCheck return a new
				// description; the schema entry then gets a clone that carries that text.
				Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(identifier,
						codeScopeName);
				if (updatedFindingDescription.isPresent()) {
					findingDescriptor = findingDescriptor.cloneWithUpdatedFindingDescription(
							updatedFindingDescription.get());
				}

				// Phases are collected across all scopes into one set, so a phase needed in two
				// scopes is listed once.
				requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));

				// The schema entry is filed under the check's group name and bound to this code
				// scope.
				proxy.addFindingsSchemaEntry(checkInfo.getGroupName(), findingDescriptor.getName(), findingDescriptor,
						codeScopeName);
			}
		}

		// The four indexes are created even when no check is enabled.
		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);

		createTriggers(proxy, new CodeScopeAware<>(enabledChecks, Collections.emptyList()), requiredPhases);
	}

	/**
	 * Instantiates the check and, if it can rewrite its finding description, applies this scope's
	 * option values and initializes it before asking for the new text, so the text reflects the
	 * configured options. A CheckException from any of these steps is logged and gives an empty
	 * result, which keeps the original description.
	 */
	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier,
			CodeScopeName codeScopeName) {
		try {
			CheckInstance checkInstance = CheckRegistry.getInstance().instantiateCheck(checkIdentifier);

			if (checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck) {
				checkOptionDescriptors.getValue(codeScopeName).createOptionStore().applyCheckOptions(checkInstance);
				checkInstance.initialize();
				String updatedDescription = ((IFindingDescriptionModifyingCheck) checkInstance.getCheckImplementation())
						.computeUpdatedFindingDescription();
				return Optional.of(updatedDescription);
			}
		} catch (CheckException e) {
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
		}
		return Optional.empty();
	}

	/**
	 * Creates one parallel CheckProcessor trigger that carries the per-scope options and enabled
	 * checks, plus the phase triggers only when some enabled check requires phases.
	 */
	private void createTriggers(
			ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> enabledChecks,
			Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases
	) throws ProjectConfigurationException {
		CodeScopeAware<String> scopedSerializedOptionStores = CodeScopeAware.empty();
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			// Each scope's option store is serialized to a Base64 string, so the trigger parameter
			// holds plain text per scope.
			scopedSerializedOptionStores.setValue(codeScope.getName(),
					checkOptionDescriptors.getValue(codeScope.getName()).createOptionStore()
							.serializeToBase64String());
		}

		TriggerBuilder<CheckProcessor> checksTrigger = TriggerBuilder.ofChangeProcessor(CheckProcessor.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		checksTrigger.setTriggerParameter("options.value", scopedSerializedOptionStores);
		checksTrigger.setTriggerParameter("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// With no required phases, neither CheckPhaseProcessor nor CheckPhaseInverter gets a
		// trigger.
		if (!requiredPhases.isEmpty()) {
			TriggerBuilder<CheckPhaseProcessor> phaseProcessor =
					TriggerBuilder.ofChangeProcessor(CheckPhaseProcessor.class)
							.withConcurrency(ETriggerConcurrency.PARALLEL);
			// Phases are passed by their fully qualified class names.
			phaseProcessor.setTriggerParameter("phase.name",
					ITriggerParameter.of(CollectionUtils.map(requiredPhases, Class::getName)));
			proxy.createTrigger(phaseProcessor);
			// The inverter runs output-isolated, unlike the two parallel processors.
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CheckPhaseInverter.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Attaches every option stored under the check identifier for this scope to the finding; a
	 * check without stored options adds nothing, because a null collection is treated as empty.
	 */
	private void linkOptionsToFinding(FindingDescriptor finding, String checkIdentifier,
			CodeScopeName codeScopeName) {
		List<ConfigOptionDescriptorBase> checkOptions = configOptionDescriptors.getValue(codeScopeName)
				.getCollection(checkIdentifier);
		for (ConfigOptionDescriptorBase option : CollectionUtils.emptyIfNull(checkOptions)) {
			finding.addReferencedOption(option);
		}
	}

	/**
	 * Appends this scope's options for the check after the finding already in the list; a missing
	 * entry adds nothing.
	 */
	private void addOptions(List<ConfigurationItemBase> items, String checkIdentifier, CodeScopeName codeScopeName) {
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = configOptionDescriptors.getValue(codeScopeName)
				.getCollection(checkIdentifier);
		items.addAll(CollectionUtils.emptyIfNull(checkOptionDescriptors));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);

		// The template decides which code scope is being configured, and that scope's state is
		// rebuilt before anything is registered.
		CodeScopeName codeScopeName = template.getCodeScope();
		createFindingDescriptors(codeScopeName);
		for (Pair<FindingDescriptor, CheckInfo> findingsDescriptorAndCheckInfo : findingDescriptors.getValue(
				codeScopeName)) {
			FindingDescriptor findingDescriptor = findingsDescriptorAndCheckInfo.getFirst();
			CheckInfo checkInfo = findingsDescriptorAndCheckInfo.getSecond();

			// Checks sharing no language with the requested set are skipped; a check for {A} is
			// not registered when only {B} is requested.
			if (CollectionUtils.intersectionSet(findingDescriptor.getLanguages(), languages).isEmpty()) {
				continue;
			}

			String checkIdentifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(),
					checkInfo.getGroupName(), findingDescriptor.getName());
			linkOptionsToFinding(findingDescriptor, checkIdentifier, codeScopeName);

			List<ConfigurationItemBase> items = new ArrayList<>();
			items.add(findingDescriptor);
			addOptions(items, checkIdentifier, codeScopeName);
			// The finding and its options go to the template under the check's group and category,
			// tied to the template's code scope.
			template.registerConfigurationItemsCodeScopeAware(checkInfo.getGroupName(), checkInfo.getCategoryName(),
					items);
		}
	}
}
