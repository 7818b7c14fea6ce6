/*
 * Configures Simulink clone detection for a project. Project setup always creates four project
 * indices. When the clone finding or the clone coverage metric is enabled, it also adds hidden
 * block-count metrics with a coverage ratio, a findings schema entry per code scope, and four
 * change-processor triggers. The minimal clone size is an exposed option, linked to the finding
 * descriptor and passed to the detector trigger. Quality indicators are registered only for
 * Simulink projects.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.simulink.clones.InvertedSimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndexSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCloneDetector;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentInverter;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCoverableBlockCountIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Provides clone detection, metrics and findings for Simulink.
 */
public class SimulinkCloneConfiguration extends AnalysisConfigurationBase {

	/** Name of the non-trivial blocks metric. */
	public static final String NON_TRIVIAL_BLOCKS_METRIC_NAME = "non-trivial-blocks";

	/** Name of the cloned blocks metric. */
	public static final String CLONED_BLOCKS_METRIC_NAME = "cloned-blocks";

	/** Default clone minimal size. */
	private static final int DEFAULT_CLONE_MIN_SIZE = 10;

	/** Path of the description file. */
	private static final String DESCRIPTION_PATH = "cqse-clone.md";

	/** The descriptor of the clone finding. */
	private final FindingDescriptor cloneFindingDescriptor = new FindingDescriptor("Simulink Clones",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), DESCRIPTION_PATH).orElseThrow());

	/** The minimal size of detected clones in non-trivial blocks. */
	@ConfigExposed(name = "Minimal clone size", description = "The minimal size of detected clones in non-trivial blocks.")
	private int cloneMinSize = DEFAULT_CLONE_MIN_SIZE;

	/** The descriptor of the clone coverage metric. */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Block Clone Coverage",
			"The relative amount of blocks covered by at least one clone.");

	/** Constructor. */
	public SimulinkCloneConfiguration() {

		// Documents the two properties a clone finding carries, the instance count and the clone
		// size.
		cloneFindingDescriptor.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e. in how many locations in the model does the fragment exist.");
		cloneFindingDescriptor.setPropertyDescription("Size",
				"The size of the clone, i.e. how many statements are duplicated.");
		// Linking afterwards refers to the option by the field name "cloneMinSize", which
		// registerQualityIndicators also uses, so renaming the field means changing both strings.
		autoExpose();

		linkFindingDescriptorOptionsWithoutCodeScopeSupport(cloneFindingDescriptor, "cloneMinSize");
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The indices are created before the early return, so they exist even when both the
		// finding and the metric are disabled.
		proxy.createProjectIndex(SimulinkCoverableBlockCountIndex.class);
		proxy.createProjectIndex(SimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(InvertedSimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(SimulinkCloneChangeIndex.class);

		boolean cloneFindingEnabled = cloneFindingDescriptor.getEnablement().isEnabled();
		// Returns only when both are disabled; if only the finding is enabled, setup continues and
		// createCloneCoverageMetric returns on its own.
		if (!cloneFindingEnabled && !cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		createCloneCoverageMetric(proxy);

		for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
			// Entries go to the REDUNDANCY partition under the MODEL_CLONES group, one per code
			// scope, and are added whenever this point is reached, including when only the metric
			// is enabled.
			proxy.addFindingsSchemaEntry(QualityModel.ECategory.REDUNDANCY.getName(),
					QualityModel.EGroup.MODEL_CLONES.getName(), cloneFindingDescriptor, codeScopeName);
		}
		createTriggers(proxy);
	}

	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		// The two hidden inputs are summed up the directory tree, and the visible ratio divides
		// cloned-blocks by non-trivial-blocks; for example, 30 cloned out of 120 non-trivial
		// blocks gives 0.25. The ratio itself uses no aggregation.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		schema.addNumericMetric(NON_TRIVIAL_BLOCKS_METRIC_NAME, "Non-Trivial Blocks",
				"Number of blocks that are not considered to be trivial by the clone detection",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addNumericMetric(CLONED_BLOCKS_METRIC_NAME, "Cloned Blocks",
				"Number of blocks that are part of at least one clone", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		schema.addMetric("block-clone-coverage", schema.createDivisionMetricSource(CLONED_BLOCKS_METRIC_NAME,
				NON_TRIVIAL_BLOCKS_METRIC_NAME), "Block Clone Coverage",
				"The relative amount of non-trivial blocks covered by at least one clone.", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/** Adds the triggers. */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The fragment synchronizer may run in parallel, while the inverter, change-index
		// synchronizer and detector use output-isolated concurrency.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(SimulinkCloneFragmentSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(SimulinkCloneFragmentInverter.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(SimulinkCloneChangeIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder<SimulinkCloneDetector> detector = TriggerBuilder.ofChangeProcessor(SimulinkCloneDetector.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		// The value is read when the trigger is built, so it is the configured size, or 10 if it
		// was never changed.
		detector.setTriggerParameter("min-clone-size", cloneMinSize);
		proxy.createTrigger(detector);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Unlike the Simulink analysis base, this check comes before registerConfiguration, so for
		// non-Simulink projects the configuration itself is not registered.
		if (!languages.contains(ELanguage.SIMULINK)) {
			return;
		}
		template.registerConfiguration(this);
		// The option, metric and finding are all registered together in the model clones group, in
		// that order.
		template.registerConfigurationItems(QualityModel.EGroup.MODEL_CLONES,
				Arrays.asList(new ConfigurationItemBase[] { getOptionForField("cloneMinSize"), cloneCoverageMetric,
						cloneFindingDescriptor }));
	}

	@Override
	public boolean isGlobalAnalysis() {
		return true;
	}
}
