/*
 * Sets up the project indices and change-processor triggers for test gap data, and adds ABAP
 * include and method mapping or PL/SQL HProf mapping only when the project needs them.
 * registerQualityIndicators works out from the project's languages and tools whether those extras
 * are needed, and exposes the enableTga option. configureProjectInternal later reads those two
 * flags, so registration must run first on the same instance, or both extras are left out. The
 * enableTga value is passed to the two expensive test gap triggers as their "enable-tga"
 * parameter.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapInfoMerger;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A configuration to fill the index with test gap information.
 */
public class TestGapConfiguration extends AnalysisConfigurationBase {
    /**
     * Name under which the enableTga field is exposed as a configuration option, in both the
     * annotation and any outside reference.
     */
    public static final String TGA_ENABLEMENT_OPTION_NAME = "Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis";

    /** Whether the test gap analysis is enabled. */
    @ConfigExposed(name = TGA_ENABLEMENT_OPTION_NAME, description = "Enables Test Gap Analysis, Pareto Optimization and Test Impact Analysis")
    private CodeScopeAware<Boolean> enableTga = CodeScopeAware.defaultCodeScopeWithValue(true);
    /**
     * Set in registerQualityIndicators to whether the project's languages include ABAP; it stays
     * false until then, which leaves the ABAP include and mapping infrastructure out of
     * configureProjectInternal.
     */
    private boolean enableAbapMethodMapping;
    /**
     * Set in registerQualityIndicators to whether the tools include PLSQL_HPROF; like the ABAP
     * flag, it stays false if configuration runs before registration.
     */
    private boolean enablePlSqlMethodMapping;

    @Override
    protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // These eight indices are created on every call, including the ABAP SCOV and .NET method
        // mapping indices, which do not depend on either flag.
        proxy.createProjectIndex(MethodLastTestedIndex.class);
        proxy.createProjectIndex(MergedTestInfoIndex.class);
        proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
        proxy.createProjectIndex(TestCoverageDeltaIndex.class);
        proxy.createProjectIndex(ExecutedMethodIndex.class);
        proxy.createProjectIndex(MethodIssueIndex.class);
        proxy.createProjectIndex(AbapScovMethodMappingIndex.class);
        proxy.createProjectIndex(DotNetMethodMappingIndex.class);
        // Optional infrastructure is added after the common indices and before the common
        // triggers; each helper creates its own index and its own synchronizers.
        if (enableAbapMethodMapping) {
            createAbapMethodMappingInfrastructure(proxy);
        }
        if (enablePlSqlMethodMapping) {
            createPlSqlMethodMappingInfrastructure(proxy);
        }
        // The synchronizer and the merger are both scheduled as expensive, and both receive the
        // same CodeScopeAware enableTga value under the key "enable-tga", so they read the option
        // from one shared value.
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(TestGapSynchronizer.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
                .configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE))
                .setTriggerParameter("enable-tga", enableTga)
        );
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(TestGapInfoMerger.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
                .configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE))
                .setTriggerParameter("enable-tga", enableTga)
        );
        // Unlike the two triggers above, the method issue synchronizer gets no enable-tga
        // parameter and no explicit scheduling cost.
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(MethodIssueSynchronizer.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
        );
    }

    /**
     * Adds the HProf method mapping index and its synchronizer; it is called only when PLSQL_HPROF
     * is among the project's tools.
     */
    private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(HProfMethodMappingIndex.class);
        proxy.createTrigger(
                TriggerBuilder.ofChangeProcessor(HProfMethodMappingSynchronizer.class).withConcurrency(
                        ETriggerConcurrency.OUTPUT_ISOLATED));
    }

    /**
     * Adds the ABAP include index and three output-isolated synchronizers, for includes, method
     * movement and method mapping; it is called only when ABAP is among the languages.
     */
    private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(AbapIncludeIndex.class);
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(AbapIncludeSynchronizer.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
        );
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(AbapMethodMovementSynchronizer.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
        );
        proxy.createTrigger(TriggerBuilder
                .ofChangeProcessor(AbapMethodMappingSynchronizer.class)
                .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
        );
    }

    @Override
    public void registerQualityIndicators(final ConfigurationTemplate template, final Set<ELanguage> languages,
                                          final Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // The flags must be set here, before the project is configured, because
        // configureProjectInternal branches on them. Example: languages {JAVA, ABAP} with tools
        // lacking PLSQL_HPROF turn on only the ABAP branch.
        enableAbapMethodMapping = languages.contains(ELanguage.ABAP);
        enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);
        template.registerConfiguration(this);
        autoExpose(template.getCodeScope());
        // The option is looked up by the field's name given as a string, so renaming the enableTga
        // field means changing this literal too; it is then registered as a global option whose
        // value can differ by code scope.
        template.registerGlobalOptionCodeScopeAware(getOptionForField("enableTga", template.getCodeScope()));
    }

    @Override
    public boolean isCoreConfiguration() {
        return true;
    }

    @Override
    public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
        // Copies the parent's list into a new ArrayList before adding, so the list returned by the
        // superclass is not modified.
        List<Class<? extends AnalysisConfigurationBase>> result = new ArrayList<>(super.getRequiredConfigurations());
        result.add(RepositoryConfiguration.class);
        return result;
    }

}
