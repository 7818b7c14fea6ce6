/*
 * Configures the substring clone analysis for binary size. It exposes three options and one
 * finding that is off by default. When that finding is active, it sets up the finding schema
 * entry, the clone index and a parallel trigger for CommonSubstringsAnalysisStep that receives the
 * option values. The constructor builds the set of configuration items that
 * registerQualityIndicators publishes. configureProjectInternal reads the finding's activation and
 * the option fields, so the option values are taken when the trigger is built.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.binary_size.common_substrings.CommonSubstringsAnalysisStep;
import com.melnevo.index.binary_size.common_substrings.StringLiteralSubstringCloneIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class BinarySizeAnalysisConfiguration extends AnalysisConfigurationBase {

    /** The {@link ELanguage}s supported by this analysis. */
    public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES;

    /**
     * Defaults to 8, so clones shorter than eight characters are not reported; the value reaches
     * the step as the trigger parameter minimum-substring-clone-length.
     */
    @ConfigExposed(name = "Minimum substring clone length", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "" + "Configures the minimum length of reported clones "
            + "(in number of characters). Clones that are shorter than the configured length are ignored.\n")
    public int minimumSubstringCloneLength = 8;

    /**
     * Defaults to 10 estimated bytes per clone group and reaches the step as
     * minimum-potential-savings.
     */
    @ConfigExposed(name = "Minimum potential savings per clone class", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "" + "Configures the minimum number of (estimated) bytes "
            + "that can be saved per reported clone group. Groups with less potential saving will not be reported.\n\n" + "To compute the saving, we assume that the common substring "
            + "will be extracted to one shared constant. Therefore, it will be stored only once in the binary.\n" + "At the clone sites, the cost decreases by the length of the clone and "
            + "increases for an additional null terminator and string-concatenation operators.\n")
    public int minimumPotentialSavingsPerCloneClass = 10;

    /**
     * Defaults to the empty string; the value is passed unchanged as
     * architecture-path-for-intra-component-analysis.
     */
    @ConfigExposed(name = "Architecture path for intra component analysis", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "" + "The path of a melnevo architecture "
            + "in the project. If given, the analysis will report substring clones only if all clones of the clone class are in "
            + "the same architecture component.\n" + "Note that the analysis expects that each file is mapped to at most one component. If a file is mapped to more than one component, the "
            + "analysis ignores all but the alphabetically first component.\n" + "\tNo findings are reported while no architecture exists at the given path, or while the architecture there "
            + "cannot be parsed. An uploaded architecture is committed after the first code commit, so the findings of that commit appear with the upload.\n")
    public String architecturePathForIntraComponentAnalysis = "";

    /**
     * Starts disabled (EFindingEnablement.OFF) and takes its description from a markdown resource
     * loaded relative to this class; orElseThrow makes construction fail if that resource cannot
     * be found.
     */
    private final FindingDescriptor substringCloneFinding = new FindingDescriptor("Substring clone", EAnalysisTool.MELNEVO, CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES,
            EFindingEnablement.OFF, CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-string-literal-substring-clone.md").orElseThrow());

    /**
     * Insertion order keeps the finding first and the options after it, in the order the
     * constructor adds them; this is the order handed to the template.
     */
    private final Set<ConfigurationItemBase> substringCloneFindingConfigItems = new LinkedHashSet<>(List.of(substringCloneFinding));

    public BinarySizeAnalysisConfiguration() {
        // Runs before the loop below, which looks up options by field name through
        // getOptionForField.
        autoExpose();

        // These strings must match the option field names above exactly; a field renamed without
        // updating this list is no longer found.
        List<String> optionFields = List.of("minimumSubstringCloneLength", "minimumPotentialSavingsPerCloneClass", "architecturePathForIntraComponentAnalysis");
        for (String field : optionFields) {
            substringCloneFindingConfigItems.add(getOptionForField(field));
            // Each option is added to the published items and also linked to the finding as one of
            // its options, without code-scope support.
            linkFindingDescriptorOptionsWithoutCodeScopeSupport(substringCloneFinding, field);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // The configuration itself is registered even for unsupported languages; only its items
        // are withheld below.
        template.registerConfiguration(this);

        // If the requested languages share none with SUPPORTED_LANGUAGES, which includes an empty
        // language set, the finding and its options are not offered.
        if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
            return;
        }

        // Publishes the finding and its three options under the binary size group.
        template.registerConfigurationItems(QualityModel.EGroup.BINARY_SIZE, substringCloneFindingConfigItems);
    }

    @Override
    protected void configureProjectInternal(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
        // With the finding inactive nothing is created: no schema entry, no index and no trigger.
        if (!substringCloneFinding.isActive()) {
            return;
        }

        // The finding is filed under the step's finding category, using the descriptor's name.
        projectCreationProxy.addFindingsSchemaEntry(CommonSubstringsAnalysisStep.FINDING_CATEGORY, substringCloneFinding.getName(), substringCloneFinding);

        projectCreationProxy.createProjectIndex(StringLiteralSubstringCloneIndex.class);
        projectCreationProxy.createTrigger(configureTrigger());
    }

    private TriggerBuilder<CommonSubstringsAnalysisStep> configureTrigger() {
        // The step processes changes in parallel; each option value is read at this moment and
        // stored under a fixed parameter key.
        TriggerBuilder<CommonSubstringsAnalysisStep> triggerBuilder = TriggerBuilder.ofChangeProcessor(CommonSubstringsAnalysisStep.class)
                .withConcurrency(ETriggerConcurrency.PARALLEL);
        triggerBuilder.setTriggerParameter("minimum-substring-clone-length", ITriggerParameter.of(minimumSubstringCloneLength));
        triggerBuilder.setTriggerParameter("minimum-potential-savings",
                ITriggerParameter.of(minimumPotentialSavingsPerCloneClass));
        triggerBuilder.setTriggerParameter("architecture-path-for-intra-component-analysis",
                ITriggerParameter.of(architecturePathForIntraComponentAnalysis));
        return triggerBuilder;
    }

}
