package com.melnevo.index.simulink.analysis;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;

/**
 * Base class of the steps that run the configured Simulink metric and finding analyses on the changed models. The
 * analyses are given by their class names as trigger parameters; metric values are stored under the metric's
 * internal name, findings in the partition of the subclass.
 */
public abstract class SimulinkAnalysisRunnerBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changes of the binary elements. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta delta;

	/** The content of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The metrics to write. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The findings to write. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The findings schema. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The classes of the metric analyses. */
	@StepParameter(value = "metric.class", optional = true)
	private List<String> metricClasses = new ArrayList<>();

	/** The classes of the finding analyses. */
	@StepParameter(value = "finding.class", optional = true)
	private List<String> findingClasses = new ArrayList<>();

	/** Returns the findings partition (which is also the findings' category). */
	protected abstract String getFindingsPartition();

	/** Configures a finding analysis before it runs, e.g. with thresholds. */
	protected abstract void configureFindingAnalysis(SimulinkFindingAnalysisBase analysis);

	@Override
	public void execute() throws StorageException {
		List<SimulinkMetricAnalysisBase> metrics = instantiate(metricClasses, SimulinkMetricAnalysisBase.class);
		List<SimulinkFindingAnalysisBase> findingAnalyses = instantiate(findingClasses,
				SimulinkFindingAnalysisBase.class);
		findingAnalyses.forEach(this::configureFindingAnalysis);
		List<String> partitions = new ArrayList<>();
		List<PairList<String, Double>> metricValues = new ArrayList<>();
		for (SimulinkMetricAnalysisBase metric : metrics) {
			partitions.add(metric.getInternalName());
			metricValues.add(new PairList<>());
		}
		List<String> deleted = delta.getDeletedKeysAsStrings();
		metricsIndex.removeEntries(deleted, partitions);
		findingsIndex.removeFindings(getFindingsPartition(), deleted);

		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		for (String uniformPath : delta.getAddedOrChangedKeysAsStrings()) {
			if (!SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				continue;
			}
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			if (model.isEmpty()) {
				continue;
			}
			for (int i = 0; i < metrics.size(); i++) {
				metricValues.get(i).add(uniformPath, metrics.get(i).calculateMetricValue(model.get()));
			}
			ArrayList<IndexFinding> modelFindings = new ArrayList<>();
			for (SimulinkFindingAnalysisBase analysis : findingAnalyses) {
				modelFindings.addAll(analysis.analyze(model.get(), getFindingsPartition()));
			}
			findings.add(uniformPath, modelFindings);
		}
		if (!partitions.isEmpty()) {
			metricsIndex.setMetricValues(metricValues, partitions);
		}
		if (!findings.isEmpty()) {
			findingsIndex.setFindings(getFindingsPartition(), findings, findingsSchemaIndex.getFindingsSchema());
		}
	}

	/** Creates the analyses of the given classes; classes that cannot be created are logged and skipped. */
	private static <T> List<T> instantiate(List<String> classNames, Class<T> baseClass) {
		List<T> result = new ArrayList<>();
		for (String className : classNames) {
			try {
				result.add(Class.forName(className).asSubclass(baseClass).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException | ClassCastException | InstantiationException | IllegalAccessException
					| InvocationTargetException | NoSuchMethodException e) {
				LOGGER.error("Could not create Simulink analysis {}: {}", className, e.getMessage(), e);
			}
		}
		return result;
	}
}
