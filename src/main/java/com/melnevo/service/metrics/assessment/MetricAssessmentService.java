package com.melnevo.service.metrics.assessment;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/** Computes the assessments of the metrics of an element by the groups of a threshold configuration. */
public final class MetricAssessmentService {

	private MetricAssessmentService() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Computes the assessments of the element by the threshold configuration, with the trends since the baseline (if
	 * one is given). With {@code exactBaseline}, the baseline must be an actual commit of the project; otherwise the
	 * latest commit at or before it is taken.
	 */
	public static List<GroupAssessment> computeAssessmentResult(String thresholdConfigurationName,
			IMelnevoServiceInfo serviceInfo, String uniformPath, HistoryAccessOption historyAccessOption,
			@Nullable User user, Optional<UnresolvedCommitDescriptor> baseline, boolean exactBaseline,
			IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException, MetricThresholdConfigurationException {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(
				serviceInfo.getProjectStorageSystem());
		MetricAssessmentComputation computation = new MetricAssessmentComputation(
				ProjectThresholdConfigurationUtils.getThresholdEvaluator(thresholdConfigurationName, serviceInfo,
						schemaRetrieverFactory),
				new MetricDataRetrieverFactory(serviceInfo.getProjectStorageSystem(),
						serviceInfo.getGlobalStorageSystem(), user, schemaRetrieverFactory),
				serviceInfo.getProjectStorageSystem(), parallelTaskExecutor);
		HistoryAccessOption baselineHistoryOption = null;
		if (baseline.isPresent()) {
			if (exactBaseline) {
				baselineHistoryOption = HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils
						.resolveExact(baseline.get(), serviceInfo.getProjectStorageSystem()));
			} else {
				ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
				baselineHistoryOption = HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils
						.resolve(baseline.get(), () -> projectStorageSystem));
			}
		}
		return computation.computeAssessment(uniformPath, historyAccessOption, baselineHistoryOption);
	}
}
