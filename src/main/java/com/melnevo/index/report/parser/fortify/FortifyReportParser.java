/*
 * Reads a Fortify report given as a JSON array of issue objects and turns each usable issue's
 * "data" member into a finding on one line. It also registers one rule per distinct issue name.
 * parseStringReportInternal resets the rule map and hands off to parseJsonReport, and from there
 * parseJsonStream walks the array element by element. processIssueObject extracts each issue's
 * data, shouldProcessIssue filters it, and createFindingFromIssueData stores it, getting its rule
 * from getOrCreateRule. A storage error raised while adding a finding is wrapped first as an
 * IOException and then as a ReportParserException.
 */
package com.melnevo.index.report.parser.fortify;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.index.upload.fortify.FortifyRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Parses Fortify static code analysis reports in JSON format and converts them into
 * findings that can be stored in the Melnevo index. The report is expected to be a
 * JSON array of issue objects.
 *
 * <p>This parser processes Fortify vulnerabilities from JSON arrays
 * and creates individual findings for each reported issue with detailed metadata
 * including severity, impact, likelihood, and confidence scores.
 */
public class FortifyReportParser extends FindingCollectingReportParserBase {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String FORTIFY_CATEGORY = "Fortify";
    /**
     * Maps issue name to rule and is filled while parsing; getRules exposes the values of
     * whichever map is current.
     */
    private Map<String, IExternalToolRule> rulesById = new HashMap<>();

    @Override
    public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
        // An empty report returns before the map is replaced, so rules from an earlier report stay
        // visible through getRules.
        if (StringUtils.isEmpty(report)) {
            LOGGER.info("Empty Fortify report \"{}\"", reportPath);
            return;
        }

        try {
            // A fresh map per report means getRules only returns rules seen in the most recent
            // report; before any non-empty report is parsed the map is empty.
            rulesById = new HashMap<>();
            parseJsonReport(report);
        } catch (IOException | JacksonException e) {
            throw new ReportParserException("Error parsing Fortify report", e);
        } catch (OutOfMemoryError e) {
            throw new ReportParserException("Out of memory parsing large Fortify report. " +
                    "Consider increasing heap size or splitting the report.", e);
        }
    }

    /**
     * Nothing is left to collect here, because createFindingFromIssueData already adds each
     * finding while the stream is read.
     */
    @Override
    protected void collectFindings() throws StorageException {
        // No-op
    }

    @Override
    public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId) throws SolmeRioException {
        checkEnabledAnalysisTool(EAnalysisTool.FORTIFY, analysisProfiles, projectId);
    }

    @Override
    public Collection<IExternalToolRule> getRules() {
        return rulesById.values();
    }

    @Override
    public EAnalysisTool getAnalysisTool() {
        return EAnalysisTool.FORTIFY;
    }

    private void parseJsonReport(String report) throws IOException {
        ObjectMapper objectMapper = new JsonMapper();
        try (JsonParser parser = objectMapper.createParser(report)) {
            parseJsonStream(parser);
        } catch (StorageException e) {
            throw new IOException("Storage error during JSON parsing", e);
        }
    }

    private void parseJsonStream(JsonParser parser) throws IOException, StorageException {
        // The first token must open an array, so a report whose root is a single object fails at
        // once.
        if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new IOException("Expected JSON array at root level");
        }

        // Reads consecutive objects only: the loop ends at the closing bracket, or earlier at the
        // first element that is not an object.
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            processIssueObject(parser);
        }
    }

    private void processIssueObject(JsonParser parser) throws IOException, StorageException {
        FortifyIssueData issueData = null;
        // At each field-name token, currentName gives the key and nextToken moves onto its value.
        // A repeated "data" key overwrites the earlier value.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.currentName();
            parser.nextToken();
            if (fieldName.equals("data")) {
                issueData = parser.readValueAs(FortifyIssueData.class);
            } else {
                // Skips a nested object or array whole, so its inner tokens are not mistaken for
                // fields of the issue. A scalar value is already consumed.
                parser.skipChildren();
            }
        }
        if (shouldProcessIssue(issueData)) {
            createFindingFromIssueData(issueData);
        }
    }

    private static boolean shouldProcessIssue(@Nullable FortifyIssueData data) {
        return data != null && !StringUtils.isEmpty(data.fullFileName()) &&
                data.lineNumber() > 0 && !StringUtils.isEmpty(data.issueName());
    }

    private void createFindingFromIssueData(FortifyIssueData data) throws StorageException {
        // When the path cannot be resolved, the issue is dropped before any rule is created for
        // it.
        Optional<String> uniformPath = resolvePath(data.fullFileName());
        if (uniformPath.isEmpty()) {
            return;
        }

        FortifyRule rule = getOrCreateRule(data);

        // Start and end line are the same, so the finding covers exactly one line.
        TextRegionLocation location = createLineLocation(uniformPath.get(), data.lineNumber(), data.lineNumber());
        DetachedFinding finding = createFindingWithLocation(rule.getId(), rule.getId(), FORTIFY_CATEGORY, data.issueName(), location);

        if(!StringUtils.isEmpty(data.detail())) {
            finding.setProperty("Detail [important]", data.detail());
        }
        finding.setProperty("Severity", data.severity());
        finding.setProperty("Impact", data.impact());
        finding.setProperty("Likelihood", data.likelihood());
        finding.setProperty("Confidence", data.confidence());
        finding.setProperty("Friority", data.friority());
        finding.setProperty("Fortify Id", data.id());
        finding.setProperty("IssueInstanceId", data.issueInstanceId());
        finding.setProperty("ProjectVersionId", data.projectVersionId());

        addFindingForPath(uniformPath.get(), finding);

        finding.setProperty("Marked as False Positive externally", data.isMarkedAsNotAnIssue());
        finding.setProperty("Tolerated Externally", false);
    }

    /**
     * The first issue seen with a given name builds the rule from its own data. Later issues with
     * that name reuse it, so two issues named "X" yield one rule. The cast is needed because the
     * map stores the interface type.
     */
    private FortifyRule getOrCreateRule(FortifyIssueData data) {
        String ruleId = data.issueName();
        return (FortifyRule) rulesById.computeIfAbsent(
                ruleId,
                id -> new FortifyRule(data)
        );
    }
}
