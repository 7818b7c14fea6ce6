/*
 * Periodically asks for the change retriever of one external upload type to be scheduled.
 * createChangeSynchronizer builds the trigger and stores the upload type as a trigger parameter,
 * which is injected back into uploadType. executeChangeSynchronizer then turns that type into a
 * single ScheduleChangeRetriever action on every run.
 */
package com.melnevo.index.external.update;

import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Node which periodically schedules the change retriever of an external upload type.
 */
public class ExternalUploadChangeSynchronizer extends ChangeSynchronizerAnalysisStep {

	/**
	 * The same name is used by setTriggerParameter and by the StepParameter annotation, so the two
	 * must stay equal or uploadType is not filled from the builder's value.
	 */
	private static final String UPLOAD_TYPE_PARAMETER_NAME = "upload-type";

	@StepParameter(UPLOAD_TYPE_PARAMETER_NAME)
	private EExternalUploadType uploadType;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer() {
		// Exactly one action per run, naming the retriever class of this upload type.
		return List.of(new IPostTriggerAction.ScheduleChangeRetriever(uploadType.getChangeRetriever()));
	}

	/**
	 * Creates a new change synchronizer for the given {@link EExternalUploadType}.
	 */
	public static TriggerBuilder<ExternalUploadChangeSynchronizer> createChangeSynchronizer(
			EExternalUploadType uploadType) {
		return TriggerBuilder.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
						uploadType.getConnectorId())
				.withConcurrency(ETriggerConcurrency.PARALLEL)
				.setTriggerParameter(UPLOAD_TYPE_PARAMETER_NAME,
						ITriggerParameter.of(uploadType))
				.configureScheduling(builder -> {
					builder.setPeriod(getPeriodicSchedulingInterval())
							// Wait some iterations before the first run
							.setWarmUpIterations(2);
					builder.setRunToExhaustion(false);
					builder.setPriority(uploadType.getTriggerPriority());
					builder.setRunPostBuildCompleteness(true);
				});
	}

	private static Duration getPeriodicSchedulingInterval() {
		// With test mode on, runs every minute instead of every ten minutes.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return Duration.ofMinutes(1);
		}
		return Duration.ofMinutes(10);
	}
}
