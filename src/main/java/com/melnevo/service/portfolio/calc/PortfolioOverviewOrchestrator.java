package com.melnevo.service.portfolio.calc;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ESkippedCellReason;
import com.melnevo.index.portfolio.EntryResult;
import com.melnevo.index.portfolio.ErrorCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.ICellValue;
import com.melnevo.index.portfolio.IPortfolioCellSource;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.PendingCell;
import com.melnevo.index.portfolio.PortfolioEntryKey;
import com.melnevo.index.portfolio.PortfolioOverviewConfig;
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.SkippedCell;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewCalculationStatus;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculation;
import com.melnevo.service.portfolio.PortfolioEntryQuery;
import com.melnevo.service.portfolio.PortfolioOverviewDataResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Drives the assembly of a portfolio overview: picks the handler for each requested cell source, and runs the
 * resulting cell computations in parallel via {@link IParallelTaskExecutor}. Each cell request is delegated to the
 * calculation layer ({@link IPortfolioCellHandler#computeCell(IPortfolioCellSource, ResolvedPortfolioEntry)}); a
 * per-cell throw is translated into an {@code ErrorCell}.
 *
 * <p>{@link #assemble(PortfolioOverviewDescriptor, List)} is the regular tab render: it merges in the precalculated
 * slow cells, and decides which placeholder cells to show for the ones nobody computed yet, based on the overview's
 * precalculation status.
 *
 * <p>{@link #assemblePreview(PortfolioOverviewConfig, List, int)} handles the unsaved-configuration case: time-varying
 * cells are evaluated live, and precalculated ("slow") cells are computed as well — but only for the entries within the
 * client-provided limit; entries beyond that get a "beyond preview limit" cell instead.
 *
 * <p>{@link #runPrecompute(PortfolioOverviewDescriptor)} runs the precalculation: resolves the entries, runs every
 * precalculated handler over them in parallel, and persists the results. Time-varying cells are not computed or stored
 * here.
 */
public class PortfolioOverviewOrchestrator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Failure message stored for a failed precalculation whose original message is not passed on. */
	private static final String SUPPRESSED_FAILURE_MESSAGE = "See the server log for details.";

	/** Error message of a summary cell for which at least one entry's cell failed. */
	private static final String SUMMARY_INPUT_FAILED_MESSAGE =
			"at least one entry's value could not be determined, "
					+ "so the summary would not cover the whole overview";

	private final PortfolioCellHandlerRegistry registry;
	private final PortfolioEntryResolver entryResolver;
	private final PortfolioOverviewPrecalculatedIndex precalcIndex;
	private final IParallelTaskExecutor parallelTaskExecutor;

	public PortfolioOverviewOrchestrator(
			PortfolioCellHandlerRegistry registry, PortfolioEntryResolver entryResolver,
			PortfolioOverviewPrecalculatedIndex precalcIndex, IParallelTaskExecutor parallelTaskExecutor) {
		this.registry = registry;
		this.entryResolver = entryResolver;
		this.precalcIndex = precalcIndex;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * Assembles the regular tab-render data for a persisted overview: cached precalculated cells are merged in, and the
	 * cells nobody computed yet get their placeholder based on the overview's precalculation status (pending while in
	 * flight, skipped otherwise).
	 */
	public PortfolioOverviewDataResponse assemble(
			PortfolioOverviewDescriptor overview, List<ResolvedPortfolioEntry> entries) throws StorageException {
		UUID overviewId = Objects.requireNonNull(overview.getId(),
				"Only persisted overviews are assembled, unsaved ones go through assemblePreview");
		Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource = overview.getConfig().cellIdsBySource();

		// Written from several executor threads at once, so it and every inner map must be
		// concurrent; a plain HashMap could lose cells.
		Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> cellsByEntry = new ConcurrentHashMap<>();
		// Live cells run first and the precalculated blob is merged afterwards. The two write
		// disjoint cell ids because each source has exactly one handler mode.
		runCellsInParallel(buildCellWorkItems(cellIdsBySource, entries, ECalculationMode.LIVE),
				(item, cell) -> writeCell(cellsByEntry, item, cell));
		// An overview that was never precalculated reads as an empty blob, so every slow cell
		// falls through to a placeholder in buildRows.
		mergePrecomputedCells(cellsByEntry, readPrecomputationResults(overviewId), cellIdsBySource);

		// The status is read after the cells, so a precalculation finishing in between shows its
		// older blob as "not in last precalculation" rather than pending.
		PortfolioOverviewCalculationStatus status = precalcIndex.getStatus(overviewId);
		boolean precomputeInFlight = status.status().isInFlight();

		List<EntryResult> rows = buildRows(entries, cellIdsBySource, cellsByEntry, precomputeInFlight);
		Map<UUID, ICellResult<?>> summaryCells =
				buildSummaryCells(overview.getConfig().isShowSummaryRow(), cellIdsBySource, entries, cellsByEntry,
						precomputeInFlight);
		return new PortfolioOverviewDataResponse(DateTimeUtils.toEpochMillis(status.lastCalculatedAt()), rows,
				summaryCells);
	}

	/**
	 * Assembles preview data for an unsaved configuration: evaluates the time-varying cells live, computes the
	 * precalculated ("slow") cells only for entries within {@code precomputeEntryLimit}, and marks the remaining
	 * entries' slow cells as beyond the preview limit. The response carries no status timestamp.
	 *
	 * @param precomputeEntryLimit max number of entries evaluated per slow cell; the remaining entries get
	 *        {@link ESkippedCellReason#BEYOND_PREVIEW_LIMIT} cells without ever being asked to compute them.
	 */
	public PortfolioOverviewDataResponse assemblePreview(
			PortfolioOverviewConfig config, List<ResolvedPortfolioEntry> entries, int precomputeEntryLimit) {
		Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource = config.cellIdsBySource();
		// Clamping to the list size keeps subList in range; a limit of 0 previews no slow cell,
		// and a negative limit throws from subList.
		int withinLimit = Math.min(precomputeEntryLimit, entries.size());
		// Both views share the caller's list, which must not be changed structurally until
		// assembly returns.
		List<ResolvedPortfolioEntry> entriesWithin = entries.subList(0, withinLimit);
		List<ResolvedPortfolioEntry> entriesBeyond = entries.subList(withinLimit, entries.size());

		Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> cellsByEntry = new ConcurrentHashMap<>();
		List<CellWorkItem> workItems = new ArrayList<>();
		// Live cells cover all entries; only the slow ones are cut at the limit.
		workItems.addAll(buildCellWorkItems(cellIdsBySource, entries, ECalculationMode.LIVE));
		workItems.addAll(buildCellWorkItems(cellIdsBySource, entriesWithin, ECalculationMode.PRECOMPUTED));
		runCellsInParallel(workItems, (item, cell) -> writeCell(cellsByEntry, item, cell));
		// Runs after the parallel work, so these skipped cells never race with computed ones; the
		// entry sets are disjoint in any case.
		writeSkippedCellsForEntriesBeyondLimit(cellIdsBySource, entriesBeyond, cellsByEntry);

		// Passing false means a missing cell is shown as "not in last precalculation", never as
		// pending, since a preview has no precalculation of its own.
		return new PortfolioOverviewDataResponse(null, buildRows(entries, cellIdsBySource, cellsByEntry, false),
				buildSummaryCells(config.isShowSummaryRow(), cellIdsBySource, entries, cellsByEntry, false));
	}

	/**
	 * Runs the precalculation for the given overview: evaluates every precalculated-mode cell over all resolved entries
	 * and persists the results. Errors propagate after the overview has been marked as failed in the precalculation
	 * index, with a message from {@link #describeFailure(Throwable)}.
	 */
	public void runPrecompute(PortfolioOverviewDescriptor overview)
			throws StorageException, QueryParsingException, QueryCompilationException {
		UUID overviewId = Objects.requireNonNull(overview.getId(), "Only persisted overviews can be pre-computed");

		// Marked before resolving entries, so a failure while resolving still reaches the catch
		// and leaves the status failed rather than calculating.
		precalcIndex.markCalculating(overviewId);
		try {
			List<ResolvedPortfolioEntry> entries = entryResolver.resolveAll(overview.getConfig());
			Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource = overview.getConfig().cellIdsBySource();
			// The blob is stored per source, not per cell ID: cells that share a source get computed exactly once.
			Map<PortfolioEntryKey, Map<IPortfolioCellSource, ICellResult<?>>> precomputed = new ConcurrentHashMap<>();
			runCellsInParallel(buildCellWorkItems(cellIdsBySource, entries, ECalculationMode.PRECOMPUTED),
					(item, cell) -> writePrecomputedCell(precomputed, item, cell));
			// The cells are stored before the idle mark, so a reader that sees idle finds the new
			// blob.
			precalcIndex.putCells(overviewId, new PortfolioOverviewPrecalculation(overviewId, precomputed));
			precalcIndex.markIdle(overviewId, Instant.now());
		} catch (Throwable t) {
			precalcIndex.markFailed(overviewId, describeFailure(t));
			throw t;
		}
	}

	/**
	 * Returns the failure message stored for a failed precalculation. A query parsing or compilation error with a
	 * message is reworded via {@link PortfolioEntryQuery#invalidQueryMessage(String)}; everything else gets
	 * {@link #SUPPRESSED_FAILURE_MESSAGE}.
	 */
	private static String describeFailure(Throwable failure) {
		boolean isQueryFailure = failure instanceof QueryParsingException
				|| failure instanceof QueryCompilationException;
		String message = failure.getMessage();
		// A query exception without a message falls back to the generic text instead of a reworded
		// null.
		if (isQueryFailure && message != null) {
			return PortfolioEntryQuery.invalidQueryMessage(message);
		}
		return SUPPRESSED_FAILURE_MESSAGE;
	}

	private static List<EntryResult> buildRows(
			List<ResolvedPortfolioEntry> entries, Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource,
			Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> cellsByEntry, boolean precomputeInFlight) {
		List<EntryResult> rows = new ArrayList<>();
		for (ResolvedPortfolioEntry entry : entries) {
			// An entry with no computed cells still gets a full row made of placeholders.
			Map<UUID, ICellResult<?>> computedCells = cellsByEntry.getOrDefault(entry.entryKey(), Map.of());
			// Every requested cell must have a result in the row. Missing cells get the placeholder of their
			// own source (pending while a precalculation is in flight, otherwise "not in last precalculation").
			Map<UUID, ICellResult<?>> cells = new HashMap<>();
			for (Map.Entry<IPortfolioCellSource, Set<UUID>> requested : cellIdsBySource.entrySet()) {
				for (UUID cellId : requested.getValue()) {
					ICellResult<?> cell = computedCells.get(cellId);
					if (cell == null) {
						cell = placeholderFor(requested.getKey(), precomputeInFlight);
					}
					cells.put(cellId, cell);
				}
			}
			rows.add(new EntryResult(entry.entryId(), entry.projectId(), entry.entryName(),
					entry.projectInfo().getName(), entry.organizationPath(), entry.baselineCommit(), entry.endCommit(),
					entry.uniformPath(), entry.coverageSources(), cells));
		}
		return rows;
	}

	/**
	 * Builds the summary row: one {@link ICellResult} per requested cell id, aggregating the per-entry cells of the
	 * cell's source — or the entry's placeholder for cells an entry has no value for — via
	 * {@link IPortfolioSummaryAggregator#computeSummaryCell}. A cell without that capability gets a not-available
	 * result; an empty map is returned when summary rows are disabled.
	 */
	private Map<UUID, ICellResult<?>> buildSummaryCells(
			boolean showSummaryRow, Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource,
			List<ResolvedPortfolioEntry> entries, Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> cellsByEntry,
			boolean precomputeInFlight) {
		if (!showSummaryRow) {
			return Map.of();
		}
		Map<UUID, ICellResult<?>> summaryCells = new HashMap<>();
		for (Map.Entry<IPortfolioCellSource, Set<UUID>> requested : cellIdsBySource.entrySet()) {
			IPortfolioCellSource source = requested.getKey();
			// Computed once per source and shared by all of its cell ids, as their per-entry
			// values are the same.
			ICellResult<?> summary = resolveSummaryCell(source, registry.lookup(source), entries, cellsByEntry,
					requested.getValue(), precomputeInFlight);
			for (UUID cellId : requested.getValue()) {
				summaryCells.put(cellId, summary);
			}
		}
		return summaryCells;
	}

	private static ICellResult<?> resolveSummaryCell(
			IPortfolioCellSource source, IPortfolioCellHandler<?, ?> handler,
			List<ResolvedPortfolioEntry> entries, Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> cellsByEntry,
			Set<UUID> requestedCellIds, boolean precomputeInFlight) {
		// A handler that cannot aggregate gives not-available, even when entries are pending or
		// failed.
		if (!(handler instanceof IPortfolioSummaryAggregator<?, ?> aggregator)) {
			return new NotAvailableCell(source.cellType());
		}
		// cellIdsBySource only ever creates a cell id set in order to add an id to it, so it is non-empty.
		UUID anyCellId = Objects.requireNonNull(CollectionUtils.getAny(requestedCellIds),
				"cellIdsBySource only ever creates a cell id set in order to add an id to it");
		// Sized for the worst case in which every entry contributes a value.
		List<ICellValue> values = new ArrayList<>(entries.size());
		ESkippedCellReason skippedReason = null;
		boolean anyCellFailed = false;
		for (ResolvedPortfolioEntry entry : entries) {
			// Any one id will do, since writeCell and mergePrecomputedCells put the same result
			// under every id of a source.
			ICellResult<?> cell = cellsByEntry.getOrDefault(entry.entryKey(), Map.of()).get(anyCellId);
			if (cell == null) {
				cell = placeholderFor(source, precomputeInFlight);
			}
			if (cell instanceof PendingCell) {
				// The aggregation would have to wait for every entry's value anyway.
				return new PendingCell(source.cellType());
			} else if (cell instanceof SkippedCell<?> skipped) {
				// The first skipped reason met is kept; later ones are ignored.
				skippedReason = Objects.requireNonNullElse(skippedReason, skipped.reason());
			} else if (cell instanceof ErrorCell) {
				// An aggregation over the remaining entries alone would misleadingly cover only part of the
				// overview.
				anyCellFailed = true;
			} else if (cell instanceof DataCell<?> dataCell) {
				values.add(dataCell.value());
			}
		}
		// If any entry's value is unknown, the summary has to show that — aggregating the values at
		// hand would present a partial result as the whole overview's.
		if (skippedReason != null) {
			return new SkippedCell(source.cellType(), skippedReason);
		}
		if (anyCellFailed) {
			return new ErrorCell(source.cellType(), SUMMARY_INPUT_FAILED_MESSAGE);
		}
		// Happens with no entries, or when all cells are not-available.
		if (values.isEmpty()) {
			// No entry contributed a value - keep the not-available semantics.
			return new NotAvailableCell(source.cellType());
		}
		return invokeComputeSummaryCell(source, aggregator, values);
	}

	private static ICellResult<?> invokeComputeSummaryCell(
			IPortfolioCellSource source, IPortfolioSummaryAggregator<?, ?> aggregator, List<ICellValue> values) {
		try {
			// Raw cast: the wildcard types can't be matched at compile time, and the handler has
			// to accept whatever its own cells produced.
			return ((IPortfolioSummaryAggregator) aggregator).computeSummaryCell(source, values);
		} catch (Throwable t) {
			// A broken aggregation must not take down the whole assembly: the cell takes the error.
			LOGGER.error("Aggregating the summary cell of {} failed", source, t);
			// The message may be null when the throwable carries none.
			return new ErrorCell(source.cellType(), t.getMessage());
		}
	}

	/**
	 * Expands every requested source into one work item per entry, for handlers of the given mode.
	 */
	private List<CellWorkItem> buildCellWorkItems(
			Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource, List<ResolvedPortfolioEntry> entries,
			ECalculationMode modeFilter) {
		List<CellWorkItem> items = new ArrayList<>();
		for (Map.Entry<IPortfolioCellSource, Set<UUID>> requested : cellIdsBySource.entrySet()) {
			// Every requested source must be registered; a missing handler would fail here before
			// any work is done.
			IPortfolioCellHandler<?, ?> handler = registry.lookup(requested.getKey());
			// The filter splits work by mode, so a live source is never precomputed and a slow one
			// is never computed live in assemble.
			if (handler.mode() != modeFilter) {
				continue;
			}
			for (ResolvedPortfolioEntry entry : entries) {
				items.add(new CellWorkItem(requested.getKey(), handler, requested.getValue(), entry));
			}
		}
		return items;
	}

	/**
	 * Runs all work items in parallel via {@link IParallelTaskExecutor} and hands each resulting cell to the given
	 * writer. The writer must only write to concurrent collections. {@link InterruptedException} and
	 * {@link ExecutionException} are converted to {@link IllegalStateException}.
	 */
	private void runCellsInParallel(List<CellWorkItem> workItems, BiConsumer<CellWorkItem, ICellResult<?>> writer) {
		// Returning early skips dispatching an empty batch list to the executor.
		if (workItems.isEmpty()) {
			return;
		}
		try {
			parallelTaskExecutor.processInParallelBatches(workItems, batch -> {
				for (CellWorkItem item : batch) {
					// invokeComputeCell swallows every per-cell throw, so the ExecutionException
					// below only comes from the executor or the writer.
					writer.accept(item, invokeComputeCell(item));
				}
			});
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException cleared, so callers
			// further up can still see it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted during portfolio cell computation", e);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Unexpected error during portfolio cell computation", e);
		}
	}

	/** Merges a precalculation blob into the per-entry cell map, one cell result per requested cell id. */
	private static void mergePrecomputedCells(
			Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> sink, PortfolioOverviewPrecalculation blob,
			Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource) {
		blob.cells().forEach((entryKey, blobEntryCells) -> {
			Map<UUID, ICellResult<?>> entryCells = sink.computeIfAbsent(entryKey, key -> new ConcurrentHashMap<>());
			blobEntryCells.forEach((source, cell) -> {
				// Sources in the blob that the current config no longer asks for are dropped;
				// newly added sources get no value and show a placeholder.
				for (UUID cellId : cellIdsBySource.getOrDefault(source, java.util.Set.of())) {
					// Overwrites any value already written for the id; the mode split in
					// buildCellWorkItems keeps live and precalculated ids apart.
					entryCells.put(cellId, cell);
				}
			});
		});
	}

	/** Writes a computed cell to every cell id that shares the work item's source. */
	private static void writeCell(
			Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> sink, CellWorkItem item, ICellResult<?> cell) {
		// computeIfAbsent on the ConcurrentHashMap creates each entry's inner map atomically, so
		// two threads never replace each other's map.
		Map<UUID, ICellResult<?>> entryCells = sink.computeIfAbsent(item.entry().entryKey(),
				key -> new ConcurrentHashMap<>());
		for (UUID cellId : item.cellIds()) {
			entryCells.put(cellId, cell);
		}
	}

	/**
	 * Stores a precalculated cell for the work item's source — once, however many cell ids share it.
	 */
	private static void writePrecomputedCell(
			Map<PortfolioEntryKey, Map<IPortfolioCellSource, ICellResult<?>>> sink,
			CellWorkItem item, ICellResult<?> cell) {
		// Entry keys are assumed unique; two entries with the same key would overwrite each
		// other's cell.
		sink.computeIfAbsent(item.entry().entryKey(), key -> new ConcurrentHashMap<>()).put(item.source(), cell);
	}

	/**
	 * Fills the preview cells for entries beyond the client's preview limit: each precalculated cell per entry gets a
	 * {@link SkippedCell} with {@link ESkippedCellReason#BEYOND_PREVIEW_LIMIT}, differing from the
	 * {@link ESkippedCellReason#NOT_IN_LAST_PRECOMPUTATION} placeholder the regular tab render shows.
	 */
	private void writeSkippedCellsForEntriesBeyondLimit(
			Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource, List<ResolvedPortfolioEntry> entriesBeyond,
			Map<PortfolioEntryKey, Map<UUID, ICellResult<?>>> sink) {
		for (CellWorkItem item : buildCellWorkItems(cellIdsBySource, entriesBeyond, ECalculationMode.PRECOMPUTED)) {
			writeCell(sink, item,
					new SkippedCell(item.source().cellType(), ESkippedCellReason.BEYOND_PREVIEW_LIMIT));
		}
	}

	private PortfolioOverviewPrecalculation readPrecomputationResults(UUID overviewId) throws StorageException {
		return precalcIndex.getCells(overviewId).orElse(PortfolioOverviewPrecalculation.empty(overviewId));
	}

	/**
	 * Returns the placeholder for a cell source that has no value for an entry in this assembly: a pending cell while a
	 * precalculation is in flight, otherwise a skipped cell with {@link ESkippedCellReason#NOT_IN_LAST_PRECOMPUTATION}.
	 * These placeholders are computed on the fly — they are not stored in the blob.
	 */
	private static ICellResult<?> placeholderFor(IPortfolioCellSource source, boolean precomputeInFlight) {
		EPortfolioCellType cellType = source.cellType();
		if (precomputeInFlight) {
			return new PendingCell(cellType);
		}
		return new SkippedCell(cellType, ESkippedCellReason.NOT_IN_LAST_PRECOMPUTATION);
	}

	private static ICellResult<?> invokeComputeCell(CellWorkItem item) {
		try {
			// Raw cast for the same wildcard reason as in invokeComputeSummaryCell.
			return ((IPortfolioCellHandler) item.handler()).computeCell(item.source(), item.entry());
		} catch (Throwable t) {
			// A failing cell surfaces as an error cell instead of aborting the whole assembly or
			// precalculation.
			LOGGER.error("Computing cell {} failed for entry {}", item.source(), item.entry().entryKey(), t);
			// The error cell is returned in place of a result, so one failing entry or source does
			// not abort the others.
			return new ErrorCell(item.source().cellType(), t.getMessage());
		}

	}

	private record CellWorkItem(
			IPortfolioCellSource source, IPortfolioCellHandler<?, ?> handler, Set<UUID> cellIds,
			ResolvedPortfolioEntry entry) {
	}
}
