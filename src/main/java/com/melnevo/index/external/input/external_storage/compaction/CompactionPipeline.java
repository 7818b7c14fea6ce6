package com.melnevo.index.external.input.external_storage.compaction;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.parser.PreparsedReportParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Routes reports to the first {@link IReportCompactor} that consumes them and gathers the generated reports. Each
 * report is first offered to the per-kind compactors and ends up in the catch-all copying compactor if no specialized
 * compactor consumes it. Reports whose format is unknown to this Melnevo version cannot be passed on to any compactor
 * and are therefore copied over unchanged.
 */
public class CompactionPipeline {

	/**
	 * Shared logger for routing and deserialization failures; none of them is rethrown to the
	 * caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final List<IReportCompactor> compactors;
	/**
	 * Unknown-format reports are kept outside every compactor and put first in the result of
	 * buildReports, ahead of all compacted output.
	 */
	private final List<ExternalAnalysisImportInfoReport> reportsOfUnknownFormat = new ArrayList<>();
	/**
	 * Set by the first buildReports call so that a second call fails instead of emitting the
	 * compactors' output again.
	 */
	private boolean built = false;

	public CompactionPipeline() {
		// Order matters: the first compactor that consumes an entry wins, so specialized
		// compactors come first and the catch-all CopyingCompactor must stay last.
		this(List.of(new LineCoverageCompactor(), new TestwiseCoverageCompactor(), new FindingsCompactor(),
				new CompilationDatabaseCompactor(), new PreparsedCompactor(), new CopyingCompactor()));
	}

	/** Constructor that allows to inject the compactors for testing. */
	@VisibleForTesting
	CompactionPipeline(List<IReportCompactor> compactors) {
		// An immutable copy, so changes to the caller's list cannot reorder or alter the routing
		// afterwards.
		this.compactors = List.copyOf(compactors);
	}

	/**
	 * Routes an existing report to the first compactor that consumes it. Reports whose format is unknown to this
	 * Melnevo version are copied over unchanged, as they cannot be passed on to any compactor.
	 */
	public void accept(ExternalAnalysisImportInfoReport report) {
		// Reports from a newer version may carry a format name that this version's enum cannot
		// parse.
		Optional<EReportFormat> reportFormat = EReportFormat.tryParse(report.getReportFormat());
		if (reportFormat.isEmpty()) {
			LOGGER.error(
					"Storing report '{}' unchanged, as its format '{}' is unknown to this Melnevo version and it can therefore not be compacted.",
					report.getReportUniformPath(), report.getReportFormat());
			// Kept as-is so such a report is not dropped from the output.
			reportsOfUnknownFormat.add(report);
			return;
		}
		// Known formats go through the same routing as raw archive entries.
		accept(reportFormat.get(), report.getReportUniformPath(), report.getData());
	}

	/**
	 * Routes a report to the first compactor that consumes it. Pre-parsed reports are split into the data of their
	 * files; if that fails, the report is offered as a whole.
	 */
	public void accept(EReportFormat reportFormat, String reportFileName, String reportContent) {
		// Only if the split succeeds does the whole report stay away from the compactors; on a
		// parse failure it falls through and is offered unchanged.
		if (reportFormat == EReportFormat.PREPARSED && acceptPreparsed(reportFileName, reportContent)) {
			return;
		}
		offerToCompactors("report '%s' with format %s".formatted(reportFileName, reportFormat),
				compactor -> compactor.accept(reportFormat, reportFileName, reportContent));
	}

	/** Offers the data of all contained files of a pre-parsed report to the compactors. */
	private boolean acceptPreparsed(String reportFileName, @Language("JSON") String reportContent) {
		// An empty result means parsing failed; the error is already logged.
		Optional<List<ExternalAnalysisImportInfo<?>>> imports = deserializePreparsedReport(reportFileName,
				reportContent);
		if (imports.isEmpty()) {
			return false;
		}
		for (ExternalAnalysisImportInfo<?> importInfo : imports.get()) {
			// Each contained file is routed on its own, so its data can land in a different
			// compactor from its siblings.
			offerToCompactors(
					"data for '%s' of pre-parsed report '%s'".formatted(importInfo.getUniformPath(), reportFileName),
					compactor -> compactor.accept(importInfo));
		}
		// True even for an empty import list, in which case nothing is offered and the report
		// vanishes.
		return true;
	}

	private static Optional<List<ExternalAnalysisImportInfo<?>>> deserializePreparsedReport(String reportFileName,
			@Language("JSON") String reportContent) {
		try {
			// AssertionError is caught as well, so a broken report cannot abort the whole
			// compaction.
			return Optional.of(PreparsedReportParser.deserialize(reportContent));
		} catch (Exception | AssertionError e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to deserialize pre-parsed report '{}'. Storing the original data instead.",
							reportFileName);
			return Optional.empty();
		}
	}

	/**
	 * Offers an entry to the compactors in order until one consumes it. A failing compactor is logged with the offered
	 * entry and the entry is passed to the next compactor. Failures are never propagated.
	 */
	private void offerToCompactors(String entryDescription, ICompactorInput entry) {
		// Compactors are tried in list order; at most one of them consumes the entry.
		for (IReportCompactor compactor : compactors) {
			try {
				// A false return means the compactor declined, and the entry goes on to the next
				// compactor.
				if (entry.offerTo(compactor)) {
					return;
				}
			} catch (Exception | AssertionError e) {
				// A failure is treated like a decline, so a later compactor such as the catch-all
				// can still take the entry.
				LOGGER.atError().withThrowable(e).log("{} failed to compact {}. Passing it to the next compactor.",
						compactor.getClass().getSimpleName(), entryDescription);
			}
		}
		// Reached only if every compactor declined or threw; the entry is then lost from the
		// output.
		LOGGER.error(
				"No compactor consumed {}, so it is missing from the compacted reports. This should never happen, as the catch-all accepts every import info.",
				entryDescription);
	}

	/**
	 * Builds all compacted reports. Must be called exactly once, after all reports have been
	 * {@link #accept(ExternalAnalysisImportInfoReport) accepted}.
	 */
	public Collection<ExternalAnalysisImportInfoReport> buildReports() throws IOException {
		// A second call throws IllegalStateException.
		Preconditions.checkState(!built, "buildReports() must be called only once per pipeline.");
		built = true;
		List<ExternalAnalysisImportInfoReport> compactedReports = new ArrayList<>(reportsOfUnknownFormat);
		for (IReportCompactor compactor : compactors) {
			// Each compactor builds its output once, in pipeline order.
			compactedReports.addAll(compactor.buildReports());
		}
		return compactedReports;
	}

	/** A single entry offered to the compactors of the pipeline. */
	@FunctionalInterface
	private interface ICompactorInput {

		/**
		 * Offers this entry to the compactor.
		 *
		 * @return whether the compactor consumed the entry
		 * @throws Exception if the compactor failed to process the entry
		 */
		boolean offerTo(IReportCompactor compactor) throws Exception;
	}
}
