/*
 * Configures kube-score analysis. At project creation it turns the active check IDs of each code
 * scope into the list of kube-score checks to run and reads the CPU-limit option. It then creates
 * a parallel, expensive trigger for KubeScoreFindingsSynchronizer that carries these values and
 * the two Helm settings as parameters. validateTools runs the kube-score, Helm and Kustomize
 * executables with "version" and fails unless each exits with code 0 and prints its expected text.
 * The base constructor receives the mapping and option TSV resources. Registration exposes the two
 * Helm fields as global options only when kube-score is selected.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.kubescore.KubeScoreFindingsSynchronizer;
import com.melnevo.index.findings.kubescore.KubernetesKubeScoreChecksRunner;
import com.melnevo.index.findings.kubescore.KubernetesUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class KubeScoreConfiguration extends ToolConfigurationBase {

    /** Finding category name for kube-score findings. */
    public static final String KUBE_SCORE_FINDING_CATEGORY = "kube-score";

    private static final String KUBESCORE_DESCRIPTIONS_PATH = "kubescore";
    private static final String KUBESCORE_MAPPINGS_TSV = "kubescore/check-mappings.tsv";
    private static final String KUBESCORE_OPTIONS_TSV = "kubescore/check-options.tsv";
    /**
     * Key into the per-scope option values, made of the check ID, a '#' and the option ID; only a
     * stored Boolean.TRUE disables the CPU limit check.
     */
    private static final String DISABLE_CPU_LIMIT_OPTION_KEY = "kube-score.container-resources#kube-score.container-resources" +
                    ".disable-cpu-limit-check";
    @ConfigExposed(name = "Helm values folder", description = "The folder within a Helm chart that contains additional value files, which should be used for templating.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
    public CodeScopeAware<String> helmValueFolder = CodeScopeAware.defaultCodeScopeWithValue("melnevo");

    @ConfigExposed(name = "Helm value files regex", description = "The regular expression that matches all value files, which should be used for templating.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
    public CodeScopeAware<String> helmValueFilesRegex = CodeScopeAware.defaultCodeScopeWithValue(".*\\.yaml");

    /**
     * Passes the mapping and option TSV paths so the base class loads them; the last argument is
     * an empty string.
     */
    public KubeScoreConfiguration() throws ProjectConfigurationException {
        super(EAnalysisTool.KUBE_SCORE, "kube-score",
                KUBESCORE_MAPPINGS_TSV, KUBESCORE_OPTIONS_TSV, "");
        this.declareCodeScopeAware();
    }

    protected String getDescription(String ruleId) {
        return getDescriptionFromPath(ruleId, KUBESCORE_DESCRIPTIONS_PATH);
    }

    @Override
    protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
        // A null result means there is nothing to configure: no trigger is created and the base
        // configuration is not run.
        if (activeChecksPerCodeScope == null) {
            return;
        }

        CodeScopeAware<List<String>> enabledKubeScoreChecks = CodeScopeAware.empty();
        CodeScopeAware<Boolean> disableCpuLimit = CodeScopeAware.empty();

        // Only check IDs with this prefix reach kube-score, with the prefix removed; for example
        // 'kube-score.container-resources' becomes 'container-resources'.
        String prefix = "kube-score.";

        for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
            Collection<String> activeChecks = activeChecksPerCodeScope.getValue(codeScopeName);

            // Scopes without active checks get no entry in either map, whereas scopes whose active
            // checks all lack the prefix get an empty list.
            if (activeChecks.isEmpty()) {
                continue;
            }
            enabledKubeScoreChecks.setValue(codeScopeName,
                    activeChecks.stream().filter(checkId -> checkId.startsWith(prefix))
                            .map(checkId -> StringUtils.stripPrefix(checkId, prefix))
                            .toList());

            // valueByOptionsId is inherited state; Boolean.TRUE.equals yields false when the
            // option is absent or null.
            disableCpuLimit.setValue(codeScopeName, Boolean.TRUE.equals(valueByOptionsId.getValue(codeScopeName).get(
                    DISABLE_CPU_LIMIT_OPTION_KEY)));
        }

        // PARALLEL concurrency and EXPENSIVE cost are the same for every project.
        TriggerBuilder<KubeScoreFindingsSynchronizer> triggerBuilder =
                TriggerBuilder.ofChangeProcessor(KubeScoreFindingsSynchronizer.class).withConcurrency(ETriggerConcurrency.PARALLEL);
        triggerBuilder.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));
        triggerBuilder.setTriggerParameter("enabled-kube-score-checks", enabledKubeScoreChecks);
        triggerBuilder.setTriggerParameter("disable-cpu-limit-check", disableCpuLimit);
        // The Helm fields are passed as whole CodeScopeAware values, unlike the two maps built
        // above.
        triggerBuilder.setTriggerParameter("helm-value-folder", helmValueFolder);
        triggerBuilder.setTriggerParameter("helm-value-files-regex", helmValueFilesRegex);
        // The trigger is created before the base configuration runs.
        proxy.createTrigger(triggerBuilder);
        super.configureProjectInternal(proxy);
    }

    @Override
    public void validateTools() throws ProjectConfigurationException {
        // Tools are checked in this order, and the first failure aborts with an exception;
        // Kustomize output must contain 'v5.'.
        checkProgramAvailability(KubernetesKubeScoreChecksRunner.loadConfiguredKubescoreExe(),
                "kube-score version:");
        checkProgramAvailability(KubernetesUtils.loadConfiguredHelmExe(),
                "version.BuildInfo{Version:");
        checkProgramAvailability(KubernetesUtils.loadConfiguredKustomizeExe(),
                "v5.");
    }

    private static void checkProgramAvailability(String executablePath,
                                                 String expectedVersionString) throws ProjectConfigurationException {
        try {
            // Every executable is invoked with the single argument 'version'.
            String[] pathAndArgument = {executablePath, "version"};
            ProcessUtils.ExecutionResult result = ProcessUtils.execute(pathAndArgument);
            // Both conditions must hold: a zero exit code without the expected text, or the text
            // with a non-zero code, counts as unavailable.
            Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = executionResult ->
                    executionResult.getReturnCode() == 0 && executionResult.getStdout().contains(expectedVersionString);

            if (!availabilityPredicate.test(result)) {
                // The message includes the full command and the actual stdout.
                throw new ProjectConfigurationException(
                        "Output of command '" + String.join(" ", pathAndArgument) + "' did not contain expected " +
                                "string '" + expectedVersionString + "' but only '" + result.getStdout() + "'");
            }
        } catch (IOException e) {
            // A failure to start the process is wrapped with the executable path.
            throw new ProjectConfigurationException(
                    "Could not execute " + executablePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // Options are auto-exposed for the template's scope even when kube-score is not selected;
        // only the later registrations are skipped.
        autoExpose(template.getCodeScope());
        if (!tools.contains(EAnalysisTool.KUBE_SCORE)) {
            return;
        }
        super.registerQualityIndicators(template, languages, tools);
        template.registerGlobalOptionCodeScopeAware(getOptionForField("helmValueFolder", template.getCodeScope()));
        template.registerGlobalOptionCodeScopeAware(getOptionForField("helmValueFilesRegex", template.getCodeScope()));
    }
}
