package com.melnevo.service.portfolio.calc.precompute;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.PortfolioOverviewIndex;
import com.melnevo.service.portfolio.calc.PortfolioOverviewOrchestratorFactory;

/**
 * Pre-computes the slow cells of the portfolio overview whose id is the job's parameter, replacing its stored
 * pre-computation. Scheduled on the maintenance project when an overview is created or changed, or on request.
 */
public class PortfolioPrecomputeTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		UUID overviewId = UUID.fromString(Objects.requireNonNull(jobDescriptor.getParameter(),
				"The pre-computation job needs the id of the portfolio overview as parameter"));
		Optional<PortfolioOverviewDescriptor> overview = indexLayer.openGlobalIndex(PortfolioOverviewIndex.class)
				.getPortfolioOverview(overviewId);
		if (overview.isEmpty()) {
			LOGGER.info("Portfolio overview {} was deleted before its pre-computation ran", overviewId);
			return;
		}
		try {
			PortfolioOverviewOrchestratorFactory.create(indexLayer, getParallelTaskExecutor())
					.runPrecompute(overview.get());
		} catch (QueryParsingException | QueryCompilationException e) {
			// The orchestrator has already stored the failure for the overview's status.
			LOGGER.warn("Pre-computation of portfolio overview {} failed: {}", overviewId, e.getMessage());
		}
	}
}
