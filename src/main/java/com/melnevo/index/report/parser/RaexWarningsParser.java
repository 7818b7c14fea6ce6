package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the warnings that RAËX (the Roslyn analyzer executor) reports. RAËX writes one diagnostic per line in the
 * format of the .NET compilers and MSBuild:
 *
 * <pre>
 * path/File.cs(12,5,12,20): warning SA1600: Elements should be documented
 * path/File.cs(3): info S1144: Remove the unused private field 'x'.
 * path/File.cs: warning RX0001: Message about the whole file
 * </pre>
 *
 * (the column and end position are optional, a trailing {@code [project]} is ignored). Lines that are no diagnostics
 * are skipped.
 * <p>
 * The tool of a diagnostic follows from its rule ID: StyleCop rules start with {@code SA} or {@code SX}, SonarLint
 * rules are {@code S} and a number, diagnostics of the compiler ({@code CS}, {@code BC} or {@code AD} and a number) are
 * skipped, all other rules are RAËX's own. Only diagnostics of the tools given to the
 * constructor become findings, with category {@value #CATEGORY_NAME}, the rule ID as finding group and as
 * {@value FindingCollectingReportParserBase#RULE_ID_PROPERTY} property.
 */
public class RaexWarningsParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The category of the findings. */
	public static final String CATEGORY_NAME = "RA\u00CBX";

	/** A diagnostic with a position in the file. */
	private static final Pattern POSITIONED_DIAGNOSTIC = Pattern.compile(
			"^(?<file>.+?)\\((?<line>\\d+)(?:,(?<column>\\d+)(?:,(?<endLine>\\d+),(?<endColumn>\\d+))?)?\\)\\s*:"
					+ "\\s*(?:[\\w-]+\\s+)?(?<severity>error|warning|info|hidden|message)\\s+"
					+ "(?<rule>[A-Za-z][A-Za-z0-9_.-]*)\\s*:\\s*(?<message>.*)$",
			Pattern.CASE_INSENSITIVE);

	/** A diagnostic of a whole file. */
	private static final Pattern FILE_DIAGNOSTIC = Pattern.compile(
			"^(?<file>[^()]+?)\\s*:\\s*(?:[\\w-]+\\s+)?(?<severity>error|warning|info|hidden|message)\\s+"
					+ "(?<rule>[A-Za-z][A-Za-z0-9_.-]*)\\s*:\\s*(?<message>.*)$",
			Pattern.CASE_INSENSITIVE);

	/** Prefix of MSBuild output lines naming the build node, e.g. {@code 1>}. */
	private static final Pattern NODE_PREFIX = Pattern.compile("^\\s*\\d+>");

	/** Trailing project name, e.g. {@code [C:\src\App.csproj]}. */
	private static final Pattern PROJECT_SUFFIX = Pattern.compile("\\s+\\[[^\\[\\]]*\\]\\s*$");

	/** StyleCop rule IDs. */
	private static final Pattern STYLECOP_RULE = Pattern.compile("^S[AX]\\d+$");

	/** Diagnostics of the compilers and the analyzer driver, which belong to no analysis tool. */
	private static final Pattern COMPILER_DIAGNOSTIC = Pattern.compile("^(CS|BC|AD)\\d+$");

	/** SonarLint (SonarAnalyzer) rule IDs. */
	private static final Pattern SONAR_LINT_RULE = Pattern.compile("^S\\d+$");

	/** The tools whose diagnostics become findings. */
	private final Set<EAnalysisTool> tools;

	/** The diagnostics of the last parsed report. */
	private final List<Diagnostic> diagnostics = new ArrayList<>();

	/** A diagnostic of the report. */
	private record Diagnostic(String file, int line, int endLine, String ruleId, String severity, String message) {

		boolean isFileDiagnostic() {
			return line <= 0;
		}
	}

	/** Constructor. */
	public RaexWarningsParser(Set<EAnalysisTool> tools) {
		this.tools = EnumSet.noneOf(EAnalysisTool.class);
		this.tools.addAll(tools);
	}

	/**
	 * Initializes the parser without token element index and repository (as used by the synchronizers that run
	 * RAËX themselves).
	 */
	public void init(TokenElementIndexCache tokenElementIndexCache,
			@Nullable TokenElementLineInfoIndex tokenElementLineInfoIndex,
			@Nullable BinaryElementIndex binaryElementIndex, @Nullable IMatchingPathsLookup matchingPathsLookup,
			@Nullable TypeIndex typeIndex,
			@Nullable ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			@Nullable SimulinkModelInfoIndex simulinkModelInfoIndex, @Nullable MetaIndex projectMetaIndex,
			boolean disableImplausibleLinesCheck, ExecuteInParallelBatchesFunction executor) {
		init(null, tokenElementIndexCache, tokenElementLineInfoIndex, binaryElementIndex, matchingPathsLookup,
				typeIndex, externalFindingsGroupDescriptionIndex, simulinkModelInfoIndex, projectMetaIndex,
				disableImplausibleLinesCheck, executor, null);
	}

	@Override
	protected void resetState() {
		super.resetState();
		diagnostics.clear();
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		for (String rawLine : StringUtils.splitLinesAsList(report)) {
			parseLine(rawLine).ifPresent(diagnostics::add);
		}
	}

	private static Optional<Diagnostic> parseLine(String rawLine) {
		String line = NODE_PREFIX.matcher(rawLine).replaceFirst("").trim();
		if (line.isEmpty()) {
			return Optional.empty();
		}
		line = PROJECT_SUFFIX.matcher(line).replaceFirst("");
		Matcher matcher = POSITIONED_DIAGNOSTIC.matcher(line);
		if (matcher.matches()) {
			int startLine = Integer.parseInt(matcher.group("line"));
			int endLine = startLine;
			if (matcher.group("endLine") != null) {
				endLine = Math.max(startLine, Integer.parseInt(matcher.group("endLine")));
			}
			return Optional.of(new Diagnostic(matcher.group("file").trim(), Math.max(1, startLine), endLine,
					matcher.group("rule"), matcher.group("severity").toLowerCase(), matcher.group("message").trim()));
		}
		matcher = FILE_DIAGNOSTIC.matcher(line);
		if (matcher.matches()) {
			return Optional.of(new Diagnostic(matcher.group("file").trim(), 0, 0, matcher.group("rule"),
					matcher.group("severity").toLowerCase(), matcher.group("message").trim()));
		}
		LOGGER.trace("Skipping line of RA\u00CBX report that is no diagnostic: {}", rawLine);
		return Optional.empty();
	}

	/** Returns the tool that the rule belongs to, or null for diagnostics of the compiler. */
	static @Nullable EAnalysisTool determineTool(String ruleId) {
		if (COMPILER_DIAGNOSTIC.matcher(ruleId).matches()) {
			return null;
		}
		if (STYLECOP_RULE.matcher(ruleId).matches()) {
			return EAnalysisTool.STYLECOP;
		}
		if (SONAR_LINT_RULE.matcher(ruleId).matches()) {
			return EAnalysisTool.SONAR_LINT;
		}
		return EAnalysisTool.RAEX;
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Diagnostic diagnostic : diagnostics) {
			EAnalysisTool tool = determineTool(diagnostic.ruleId());
			if (tool == null || !tools.contains(tool)) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(diagnostic.file());
			if (uniformPath.isEmpty()) {
				LOGGER.debug("Ignoring RA\u00CBX finding in unknown file {}", diagnostic.file());
				continue;
			}
			ElementLocation location;
			if (diagnostic.isFileDiagnostic()) {
				location = new ElementLocation(uniformPath.get());
			} else {
				location = createLineLocation(uniformPath.get(), diagnostic.line(), diagnostic.endLine());
			}
			String message = diagnostic.message();
			if (StringUtils.isEmpty(message)) {
				message = diagnostic.ruleId();
			}
			DetachedFinding finding = createFindingWithLocation(diagnostic.ruleId(), diagnostic.ruleId(),
					CATEGORY_NAME, message, location);
			addFindingForPath(uniformPath.get(), finding);
		}
	}
}
