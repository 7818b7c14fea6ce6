package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.io.DotNetUtils;

/**
 * Base class for configurations of the different RA\u00cbX-based finding providers.
 */
public abstract class RaexConfigurationBase extends ToolConfigurationBase {
	/** Name of the category to apply on the resulting index issues. */
	public static final String CATEGORY_NAME = "RA\u00cbX";
	private static final String DESCRIPTION_BASE_PATH = "raex";

	private final String descriptionPath;

	/**
	 * @param checkMappingsFile name (including path) of the file containing the mapping between RA\u00cbX check IDs and
	 *                          various values (most notably the readable checkname)
	 * @param descriptionPath   path to the directory in the Resources directory containing the check descriptions.
	 */
	protected RaexConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionPath,
			String checkMappingsFile) throws ProjectConfigurationException {
		super(tool, categoryName, checkMappingsFile, "");
		// Subclasses pass a directory relative to "raex"; "foo" becomes "raex/foo".
		this.descriptionPath = DESCRIPTION_BASE_PATH + "/" + descriptionPath;
	}

	@Override
	protected String getDescription(String checkId) {
		return getDescriptionFromPath(checkId, descriptionPath);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// All RAËX-based configurations build the same synchronizer trigger, so they share one
		// trigger id.
		TriggerBuilder<RaexFindingsSynchronizer> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(RaexFindingsSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);

		// the trigger may already have been created by another RA\u00cbX-based configuration
		if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getTriggerId())) {
			proxy.createTrigger(triggerBuilder);
		}
		// Called whether or not the trigger was created here, so each configuration still applies
		// its own base setup.
		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// Only the .NET installation is checked; the status string is non-null exactly when it is
		// missing or unusable.
		ensureDotnetIsInstalled();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	private static void ensureDotnetIsInstalled() throws ProjectConfigurationException {
		String dotnetInstallationStatus = DotNetUtils.checkDotnetIsInstalled();
		if (dotnetInstallationStatus != null) {
			throw new ProjectConfigurationException(dotnetInstallationStatus);
		}
	}

	@Override
	protected Set<ELanguage> determineLanguages(String checkName) {
		// Every RAËX check is assigned to C#, whatever its name.
		return Set.of(ELanguage.CS);
	}
}
