package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase 
{
    /**
     * Defaults to false, so projects get no index or trigger until the option is switched on.
     */
    @ConfigExposed(name = "Enable Copyright License Analysis", description = "Enable Copyright License Analysis")
    public boolean enabled = false;

    public CopyrightLicenseAnalysisConfiguration()
    {
        autoExpose();
    }

    public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException
    {
        // The early return keeps a disabled project free of both the index and the trigger.
        if (!enabled)
        {
            return;
        }

        project.createProjectIndex(CopyrightLicenseIndex.class);

        TriggerBuilder builder = new TriggerBuilder(CopyrightLicenseIndexUpdater.class, ETriggerConcurrency.PARALLEL);
        project.createTrigger(builder);
    }

    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
            Set<EAnalysisTool> tools)
    {
        // Only Melnevo Audit features contain the CopyrightLicenseAnalysisConfiguration
        if (EFeatureToggle.AUDIT_FEATURES.isEnabled())
        {
            // Without the audit toggle nothing is registered, neither the configuration nor its
            // option; the languages and tools arguments are not consulted either way.
            template.registerConfiguration(this);
            template.registerGlobalOption(getOptionForField("enabled"));
        }
    }
}
