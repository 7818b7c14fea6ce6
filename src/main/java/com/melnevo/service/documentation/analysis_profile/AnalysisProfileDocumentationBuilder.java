package com.melnevo.service.documentation.analysis_profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.service.documentation.DocumentationBuilderException;
import com.melnevo.service.documentation.analysis_profile.ProfileDocumentation.FindingDocumentation;
import com.melnevo.service.documentation.analysis_profile.ProfileDocumentation.GroupDocumentation;
import com.melnevo.service.documentation.analysis_profile.ProfileDocumentation.OptionDocumentation;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Builds the {@link ProfileDocumentation} of an analysis profile: the configured values of its analysis groups,
 * described by the configuration template; findings are only listed if enabled, with the description of their check
 * if there is one.
 */
public class AnalysisProfileDocumentationBuilder {

	private final ProfileDocumentation documentation;

	/**
	 * Constructor, which builds the documentation.
	 *
	 * @param checkInfos
	 *            the available checks by id
	 * @throws DocumentationBuilderException
	 *             if the profile refers to an analysis group the template does not know
	 */
	public AnalysisProfileDocumentationBuilder(AnalysisProfile profile, ConfigurationTemplate template,
			Map<String, CheckInfo> checkInfos) throws DocumentationBuilderException {
		documentation = new ProfileDocumentation(profile.getName(), profile.getDescription(),
				profile.getLanguages().stream().map(Enum::name).sorted().toList(),
				profile.getTools().stream().map(Enum::name).sorted().toList());
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
				if (descriptor == null) {
					throw new DocumentationBuilderException("The analysis group '" + group.getName()
							+ "' of quality indicator '" + qualityIndicator.getName() + "' is unknown.");
				}
				documentation.addGroup(documentGroup(qualityIndicator.getName(), group, descriptor, checkInfos));
			}
		}
	}

	/** Returns the documentation of the configured values of an analysis group. */
	private static GroupDocumentation documentGroup(String qualityIndicator, AnalysisGroup group,
			AnalysisGroupDescriptor descriptor, Map<String, CheckInfo> checkInfos) {
		List<FindingDocumentation> findings = new ArrayList<>();
		List<OptionDocumentation> options = new ArrayList<>();
		for (String name : group.getOptionNames().stream().sorted().toList()) {
			ConfigurationItemBase item = descriptor.getConfigurationItem(name);
			String value = StringUtils.emptyIfNull(group.getOptionValue(name));
			if (item instanceof FindingDescriptor finding) {
				EFindingEnablement enablement = parseEnablement(value, finding.getDefaultFindingEnablement());
				if (enablement.isEnabled()) {
					CheckInfo check = checkInfos.get(name);
					String description = check == null ? finding.getDescription() : check.getDescription();
					findings.add(new FindingDocumentation(finding.getReadableName(), enablement.name(),
							StringUtils.emptyIfNull(description)));
				}
			} else {
				String description = item == null ? "" : StringUtils.emptyIfNull(item.getDescription());
				options.add(new OptionDocumentation(name, value, description));
			}
		}
		return new GroupDocumentation(qualityIndicator, group.getName(), findings, options);
	}

	/** Returns the enablement of the value, or the default for empty or unknown values. */
	private static EFindingEnablement parseEnablement(String value, EFindingEnablement defaultEnablement) {
		for (EFindingEnablement enablement : EFindingEnablement.values()) {
			if (enablement.name().equalsIgnoreCase(value.strip())) {
				return enablement;
			}
		}
		return defaultEnablement;
	}

	/** Returns the documentation of the profile. */
	public ProfileDocumentation getAnalysisProfileDoc() {
		return documentation;
	}
}
