package com.melnevo.service.portfolio.calc;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.service.portfolio.calc.handler.AnalysisProfileCellHandler;
import com.melnevo.service.portfolio.calc.handler.CodeMetricCellHandler;
import com.melnevo.service.portfolio.calc.handler.CodeQualityTrendCellHandler;
import com.melnevo.service.portfolio.calc.handler.EntryNameCellHandler;
import com.melnevo.service.portfolio.calc.handler.ManualAssessmentCellHandler;
import com.melnevo.service.portfolio.calc.handler.OrganizationPathCellHandler;
import com.melnevo.service.portfolio.calc.handler.ProjectCellHandler;
import com.melnevo.service.portfolio.calc.handler.ProjectPropertyCellHandler;
import com.melnevo.service.portfolio.calc.handler.QualityGoalCellHandler;
import com.melnevo.service.portfolio.calc.handler.TaskSummaryCellHandler;
import com.melnevo.service.portfolio.calc.handler.TestGapCellHandler;
import com.melnevo.service.portfolio.calc.handler.ThresholdProfileCellHandler;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wires the portfolio engine (the {@link PortfolioCellHandlerRegistry}, the {@link PortfolioEntryResolver} and the
 * {@link PortfolioOverviewPrecalculatedIndex}) for a given {@link IndexLayer} together with a {@link PortfolioOverviewOrchestrator}.
 */
public final class PortfolioOverviewOrchestratorFactory {

	private PortfolioOverviewOrchestratorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Builds a fully initialised {@link PortfolioOverviewOrchestrator}, opening the precalculation index via
	 * {@link IndexLayer#openGlobalIndex(Class)}.
	 *
	 * @param indexLayer          the index access to open the global index from
	 * @param parallelTaskExecutor the executor used by the orchestrator to fan out cell computations
	 */
	public static PortfolioOverviewOrchestrator create(IndexLayer indexLayer, IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		// The registry is built before opening the index, so a handler constructor that throws
		// fails before any storage is touched.
		PortfolioCellHandlerRegistry handlerRegistry = buildHandlerRegistry();
		PortfolioOverviewPrecalculatedIndex precalcIndex =
				indexLayer.openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class);

		return new PortfolioOverviewOrchestrator(handlerRegistry,
				new PortfolioEntryResolver(indexLayer, parallelTaskExecutor), precalcIndex,
				parallelTaskExecutor);
	}

	/**
	 * Instantiates the default handler set used in production.
	 */
	@VisibleForTesting
	static List<IPortfolioCellHandler<?, ?>> createAllHandlers() {
		// Each source is looked up by the registry among these handlers; a source whose handler is
		// left out of this list fails at its first lookup.
		return List.of(
				new CodeMetricCellHandler(),
				new ProjectCellHandler(),
				new EntryNameCellHandler(),
				new OrganizationPathCellHandler(),
				new AnalysisProfileCellHandler(),
				new ThresholdProfileCellHandler(),
				new ProjectPropertyCellHandler(),
				new ManualAssessmentCellHandler(),
				new QualityGoalCellHandler(),
				new TaskSummaryCellHandler(),
				new TestGapCellHandler(),
				new CodeQualityTrendCellHandler()
		);
	}

	/**
	 * Builds the handler registry the assembly and the precalculation look up their handlers in, from the handlers of
	 * {@link #createAllHandlers()}.
	 */
	private static PortfolioCellHandlerRegistry buildHandlerRegistry() {
		return new PortfolioCellHandlerRegistry(createAllHandlers());
	}
}
