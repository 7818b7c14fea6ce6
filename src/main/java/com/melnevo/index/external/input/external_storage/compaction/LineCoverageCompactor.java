package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Collects the line coverage of a project's external storage data, merges it per path and compacts it into the single
 * {@code compact.coverage} report in the {@link MelnevoCompactCoverageReport} format.
 *
 * Probes of paths without line coverage are kept in a separate pre-parsed report.
 */
class LineCoverageCompactor implements IReportCompactor {

    private static final Logger LOGGER = LogManager.getLogger();

    /** File name the compacted coverage report is stored under. */
    private static final String COMPACT_COVERAGE_REPORT_FILE_NAME = "compact.coverage";

    /** File name the pre-parsed probe-only coverage is stored under. */
    private static final String PROBE_COVERAGE_REPORT_FILE_NAME = "probe-coverage.json";

    /** Maximum number of probe-only paths shown in the log. */
    private static final int MAX_LOGGED_PROBE_ONLY_PATHS = 20;

    /** Maximum number of paths listed in the warning about unsafe probe merges. */
    private static final int MAX_LOGGED_UNSAFE_MERGE_PATHS = 50;

    /** Line coverage merged per path. */
    private final Map<String, LineCoverageInfo> lineCoverageByPath = new HashMap<>();

    /**
     * Probe information per path, from probes of parsed reports as well as from uploaded probe coverage. Paths without
     * line coverage are re-pushed as pre-parsed information.
     */
    private final Map<String, ProbeCoverageInfo> probeCoverageByPath = new HashMap<>();

    /**
     * Paths whose probes from different reports could not be fully merged, so the compacted probe information might
     * not be accurate.
     */
    private final Set<String> pathsWithUnsafeProbeMerge = new TreeSet<>();

    @Override
    public boolean accept(EReportFormat reportFormat, String reportFileName, String reportContent)
            throws ReportParserException {
        // Report formats without an associated coverage format are left to other compactors.
        Optional<ECoverageFormat> coverageFormat = getCoverageFormat(reportFormat);
        if (coverageFormat.isEmpty()) {
            return false;
        }
        return collectCoverage(reportContent, coverageFormat.get());
    }

    @Override
    public boolean accept(ExternalAnalysisImportInfo<?> importInfo) {
        switch (importInfo) {
            case ExternalAnalysisImportInfoLineCoverage lineCoverage -> {
                // Method-accurate coverage is rejected so that it stays in its original upload
                // instead of being merged by line.
                if (lineCoverage.getData().isMethodAccurate()) {
                    // Method-accurate coverage is not compacted.
                    return false;
                }
                addLineCoverage(lineCoverage.getUniformPath(), lineCoverage.getData());
            }
            case ExternalAnalysisImportInfoProbeCoverage probeCoverage ->
                    addProbeCoverage(probeCoverage.getUniformPath(), probeCoverage.getData());
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the coverage and collects it. Returns {@code false} if the report cannot be compacted and must be kept,
     * which is the case if any file carries method-accurate coverage.
     */
    private boolean collectCoverage(String reportContent, ECoverageFormat coverageFormat) throws ReportParserException {
        CoverageInfoRetriever retriever = createCoverageInfoRetriever();
        CoverageReportParserFactory.createParser(coverageFormat).parseCoverageReport(reportContent, retriever);

        Map<String, LineCoverageInfo> lineCoverage = retriever.getAllLineCoverage();
        // One method-accurate file rejects the whole report, and this check runs before anything
        // is added, so a rejected report leaves no partial state behind.
        if (lineCoverage.values().stream().anyMatch(LineCoverageInfo::isMethodAccurate)) {
            return false;
        }
        lineCoverage.forEach(this::addLineCoverage);
        retriever.getAllProbeCoverage().forEach(this::addProbeCoverage);
        return true;
    }

    private void addLineCoverage(String uniformPath, LineCoverageInfo lineCoverage) {
        // Coverage of the same path from several reports is merged, so the order in which reports
        // arrive does not decide which one wins.
        lineCoverageByPath.merge(uniformPath, lineCoverage, LineCoverageInfo::mergeInfos);
    }

    private void addProbeCoverage(String uniformPath, ProbeCoverageInfo probeCoverage) {
        // A new collector takes its uploaded flag from the first probe coverage seen for that
        // path; later coverage of that path only merges into it.
        ProbeCoverageInfo collected = probeCoverageByPath.computeIfAbsent(uniformPath,
                ignored -> new ProbeCoverageInfo(probeCoverage.isUploaded()));
        // A merge that is not trivial does not stop compaction; the path is only recorded so that
        // a warning can be logged.
        if (!collected.mergeWith(probeCoverage)) {
            pathsWithUnsafeProbeMerge.add(uniformPath);
        }
    }

    /** Creates the retriever that collects the coverage of a parsed report. */
    private static CoverageInfoRetriever createCoverageInfoRetriever() {
        // Compacted line coverage is written without source context, so it only stays correct if
        // the same paths merge consistently.
        return new CoverageInfoRetriever(true);
    }

    private static Optional<ECoverageFormat> getCoverageFormat(EReportFormat reportFormat) {
        return Optional.ofNullable(reportFormat.getAssociatedCoverageFormat());
    }

    @Override
    public Collection<ExternalAnalysisImportInfoReport> buildReports() throws IOException {
        List<ExternalAnalysisImportInfoReport> reports = new ArrayList<>();
        // Reports in the compact coverage format are built under an empty name through the
        // builder, while the probe-only coverage uses a pre-parsed report.
        buildCompactCoverageReport().ifPresent(report -> reports.addAll(
                new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.MELNEVO_COMPACT_COVERAGE)
                        .addReport(COMPACT_COVERAGE_REPORT_FILE_NAME, report)
                        .build().filterByType(ExternalAnalysisImportInfoReport.class)));
        // Probes whose path also has line coverage go into the compact report through getProbes,
        // so only the remaining probes are added here.
        reports.addAll(buildProbesWithoutLineCoverageReport());
        // The warning is logged once per build, after all reports are collected, rather than once
        // per merge.
        logPathsWithUnsafeProbeMerge();
        return reports;
    }

    private void logPathsWithUnsafeProbeMerge() {
        if (pathsWithUnsafeProbeMerge.isEmpty()) {
            return;
        }
        String pathsForMessage = pathsWithUnsafeProbeMerge.stream()
                .limit(MAX_LOGGED_UNSAFE_MERGE_PATHS)
                .collect(Collectors.joining(", "));
        // For example 53 paths are listed as the first 50 followed by " and 3 more".
        if (pathsWithUnsafeProbeMerge.size() > MAX_LOGGED_UNSAFE_MERGE_PATHS) {
            pathsForMessage += " and " + (pathsWithUnsafeProbeMerge.size() - MAX_LOGGED_UNSAFE_MERGE_PATHS) + " more";
        }
        LOGGER.warn(
                "The coverage probes (for example MC/DC) of the following paths did not merge trivially. The "
                        + "compacted coverage of these paths might not be accurate: {}",
                pathsForMessage);
    }

    private Optional<String> buildCompactCoverageReport() throws IOException {
        if (lineCoverageByPath.isEmpty()) {
            return Optional.empty();
        }
        // Version 1 of the compact coverage format is written; file entries are sorted by path so
        // that the output does not depend on the hash map order.
        return Optional.of(
                new MelnevoCompactCoverageReport(1, createFileInfos()).buildReport());
    }

    /**
     * Builds the re-pushed pre-parsed report of the probes whose path has no (compactable) line coverage.
     */
    private Collection<ExternalAnalysisImportInfoReport> buildProbesWithoutLineCoverageReport() {
        // Paths with probes but no line coverage cannot go into the compact report, which is built
        // per line-covered path, so they are kept as pre-parsed probe coverage.
        Set<String> probeOnlyPaths = new TreeSet<>(probeCoverageByPath.keySet());
        probeOnlyPaths.removeAll(lineCoverageByPath.keySet());
        if (probeOnlyPaths.isEmpty()) {
            return List.of();
        }
        LOGGER.info(
                "Keeping the coverage probes of {} path(s) pre-parsed, as the associated line coverage information is "
                        + "missing. Showing at most {} of them: {}",
                probeOnlyPaths.size(), MAX_LOGGED_PROBE_ONLY_PATHS, probeOnlyPaths.stream()
                        .limit(MAX_LOGGED_PROBE_ONLY_PATHS)
                        .toList());
        return ExternalAnalysisImportInfoReport.buildPreparsedReport(PROBE_COVERAGE_REPORT_FILE_NAME,
                createProbeCoverageImportInfos(probeOnlyPaths)).filterByType(ExternalAnalysisImportInfoReport.class);
    }

    private List<ExternalAnalysisImportInfoProbeCoverage> createProbeCoverageImportInfos(Set<String> probeOnlyPaths) {
        return probeOnlyPaths.stream()
                .map(path -> new ExternalAnalysisImportInfoProbeCoverage(path,
                        Objects.requireNonNull(probeCoverageByPath.get(path))))
                .toList();
    }

    private List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> createFileInfos() {
        return lineCoverageByPath.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new MelnevoCompactCoverageReport.CompactCoverageFileInfo(entry.getKey(),
                        entry.getValue().getFullyCoveredLines(), entry.getValue().getPartiallyCoveredLines(),
                        entry.getValue().getUncoveredLines(), getProbes(entry.getKey())))
                .toList();
    }

    private List<CoverageProbeBase> getProbes(String uniformPath) {
        ProbeCoverageInfo probeCoverage = probeCoverageByPath.get(uniformPath);
        // Line-covered paths without probes get an empty probe list instead of null.
        if (probeCoverage == null) {
            return Collections.emptyList();
        }
        return probeCoverage.getProbes();
    }
}
