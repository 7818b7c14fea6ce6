package com.melnevo.index.simulink.analysis;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of metrics computed for Simulink models. Subclasses are annotated with {@link SimulinkMetricAnalysis},
 * which gives the metric's name in the metric schema, and need a public constructor without parameters.
 */
public abstract class SimulinkMetricAnalysisBase {

	/** Returns the value of the metric for the model. */
	public abstract Double calculateMetricValue(SimulinkModel model);

	/** Returns the name of the metric in the metric schema (the annotation's internal name). */
	public String getInternalName() {
		SimulinkMetricAnalysis annotation = getClass().getAnnotation(SimulinkMetricAnalysis.class);
		if (annotation == null) {
			throw new IllegalStateException("Metric annotation missing for " + getClass());
		}
		return annotation.internalName();
	}
}
