/*
 * Builds the configuration for one external analysis tool from the groups and finding descriptions
 * that are stored for it in the global external findings index. The constructor loads both lists
 * and initializes the tool's message manager with the descriptions. On each
 * registerQualityIndicators call, every description is turned into a FindingDescriptor under the
 * first group that contains its type id. Afterwards, any stored group the template still lacks is
 * added as an empty analysis group. No quality indicator is assigned to any group.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Registers all groups and descriptions of a {@link #externalAnalysisTool} into Melnevo's configuration model.
 */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Contains all {@link ExternalAnalysisGroup} of the specified {@link #externalAnalysisTool}. */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();
	private final EAnalysisTool externalAnalysisTool;
	private final ExternalFindingsGroupDescriptionIndex index;
	private final List<ExternalFindingsDescription> findingDescriptions;

	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool,
												 GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(externalAnalysisTool, externalAnalysisTool.getReadableName());
		declareCodeScopeAware();
		// The tool must be stored before readGroups and getDescriptions, because both query the
		// index by it.
		this.externalAnalysisTool = externalAnalysisTool;
		try {
			this.index = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			// readGroups reads from index, so the index has to be opened first.
			readGroups();
			findingDescriptions = index.getDescriptions(externalAnalysisTool);
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool, findingDescriptions);
		} catch (SolmeRioException e) {
			// Any storage failure during loading turns into a configuration exception, so no
			// half-initialized instance is returned.
			throw new ProjectConfigurationException(e);
		}
	}

	protected String getDescription(String ruleId) {
		return "";
	}

	private void readGroups() throws SolmeRioException {
		groups.addAll(index.getGroups(externalAnalysisTool));
	}

	private void registersGroupsAndDescriptions(List<ExternalFindingsDescription> descriptions,
												CodeScopeName codeScopeName) {
		for (ExternalFindingsDescription description : descriptions) {
			// Every external finding is declared for all languages. Its enablement and text come
			// from the stored description.
			FindingDescriptor findingDescriptor =
					new FindingDescriptor(description.getTypeId(), description.getName(),
							externalAnalysisTool, EnumSet.allOf(ELanguage.class), description.getEnablement(),
							description.getDescription());
			// If several groups contain the type id, the first group in stored order wins.
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(description.getTypeId());
			if (externalGroup.isPresent()) {
				String groupDescriptor = getGroup(externalGroup.get().getGroupName());
				registerFinding(findingDescriptor, groupDescriptor, description.getTypeId(), codeScopeName);
			} else {
				// A description with no matching group is logged and left unregistered.
				LOGGER.warn(
						"No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id " +
								description.getTypeId());
			}
		}
	}

	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		return findMatchingGroup(groups, findingId);
	}

	private static Optional<ExternalAnalysisGroup> findMatchingGroup(List<ExternalAnalysisGroup> groups,
																	 String findingId) {
		return groups.stream().filter(group -> group.contains(findingId)).findFirst();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Unlike the DartLint and ESLint configurations, this method does not check the tools set,
		// so findings are registered on every call. That happens before the base registration.
		registersGroupsAndDescriptions(findingDescriptions, template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);

		for (ExternalAnalysisGroup group : groups) {
			String groupName = group.getGroupName();
			// Groups the template already knows are skipped, so each group is registered only once
			// even when several calls use the same template.
			if (template.getAnalysisGroup(groupName) != null) {
				continue;
			}
			// The group is registered empty, which lets a stored group appear even when none of
			// its findings matched.
			AnalysisGroupDescriptor analysisGroupDescriptor = new AnalysisGroupDescriptor(groupName,
					new ConfigurationItemBase[0]);
			template.registerAnalysisGroup(analysisGroupDescriptor);
		}
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		return null;
	}
}
