/*
 * Runs the external RAËX linter over C#-style token elements and turns its textual report into
 * realtime findings grouped by uniform path. The hooks widen the analyzed set with files that
 * share type names with the changed files, and add context-only files when a cross-file rule is
 * enabled. executeLint writes a rules file from the code scope's findings schema, runs
 * RaexExecutor and returns the report text. parseReport then maps that text to findings. The type
 * and both dependency indexes are only read.
 */
package com.melnevo.index.findings.raex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.IndexFindingUtils;
import org.solmerio.engine.index.util.TempFileFactory;
import com.melnevo.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.findings.raex.RaexExecutor;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Computes warnings with RAËX for a set of {@link BasicTokenElementInfo}s.
 */
public class RaexFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/**
	 * {@link Logger} for this class
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The character encoding to use for the rules file
	 */
	public static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * The suffix used to identify ValidatedNotNullAttribute classes
	 */
	private static final String VALIDATED_NOT_NULL_ATTRIBUTE = "ValidatedNotNullAttribute";

	/**
	 * SonarLint checks that require cross-file analysis.
	 */
	private static final List<String> SONARLINT_CHECKS_WITH_CROSS_FILE_ANALYSIS = List.of("S3900");

	/**
	 * The index for read access to types and the files and elements where they are defined
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * The index for dependencies between files
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "dependencies")
	private DependencyListIndex dependencyIndex;

	/**
	 * The index for inverse dependencies between files
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/**
	 * Creates a new {@link RaexFindingsSynchronizer}.
	 */
	public RaexFindingsSynchronizer() {
		// The tool name carries Ë as a Unicode escape; EnumSet.copyOf needs a non-empty collection
		// unless it is given an EnumSet.
		super("RA\u00CBX", EnumSet.copyOf(EAnalysisTool.RAEX.getSupportedLanguages()));
	}

	@Override
	protected Collection<BasicTokenElementInfo> getAdditionalRelevantElements(
			UnmodifiableCollection<BasicTokenElementInfo> allChangedFiles) throws StorageException {
		// The path set serves both as the type lookup input and as the exclusion filter below.
		Set<String> uniformPaths = allChangedFiles.stream().map(BasicTokenElementInfo::getUniformPath)
				.collect(Collectors.toSet());
		// Type names declared in any changed file, flattened and deduplicated.
		List<String> changedTypes = typeIndex.getTypeNamesForFiles(new ArrayList<>(uniformPaths)).stream()
				.flatMap(Collection::stream).distinct().toList();
		// Files declaring any of those types, minus the changed files themselves. For example, if
		// changed A.cs declares Foo and unchanged B.cs also declares Foo, B.cs is returned here.
		List<String> filesForChangedTypes = typeIndex.getFilesForTypes(changedTypes).stream()
				.flatMap(Collection::stream).distinct().filter(Predicate.not(uniformPaths::contains)).toList();

		// Only elements that pass the inherited tokenElementFilter are added; the filter may
		// throw.
		return CollectionUtils
				.filterWithException(basicTokenElementIndex.getTokenElements(filesForChangedTypes), tokenElementFilter);
	}

	@Override
	protected Collection<BasicTokenElementInfo> getContextOnlyElements(
			UnmodifiableCollection<BasicTokenElementInfo> elementsToAnalyze,
			CodeScopeName codeScopeName) throws StorageException {
		// Context files are gathered only when a cross-file rule such as S3900 is enabled, so most
		// scopes skip the dependency lookups entirely.
		if (!isCrossFileAnalysisRequired(codeScopeName)) {
			return Collections.emptySet();
		}

		Set<String> elementsToAnalyzeUniformPaths = elementsToAnalyze.stream().map(BasicTokenElementInfo::getUniformPath)
				.collect(Collectors.toSet());
		Set<String> contextFiles = getValidatedNotNullRelatedFiles(elementsToAnalyzeUniformPaths);
		// Files already under analysis are removed so they are not sent twice as context.
		contextFiles.removeAll(elementsToAnalyzeUniformPaths);

		List<BasicTokenElementInfo> contextElements = basicTokenElementIndex.getTokenElements(new ArrayList<>(contextFiles));
		// Null entries from the token element lookup are dropped.
		return contextElements.stream().filter(Objects::nonNull).toList();
	}

	private boolean isCrossFileAnalysisRequired(CodeScopeName codeScopeName) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema(codeScopeName);
			if (findingsSchema == null) {
				return false;
			}
			// Matching uses contains, so any enabled id holding "S3900" anywhere, such as
			// "SonarLint/S3900", turns cross-file analysis on.
			return findingsSchema.getEnabledFindingTypeIds().stream()
					.anyMatch(id -> SONARLINT_CHECKS_WITH_CROSS_FILE_ANALYSIS.stream().anyMatch(id::contains));
		} catch (StorageException e) {
			// A schema lookup failure is logged and treated as "not required", so linting still
			// runs without context files.
			LOGGER.warn("Could not determine enabled rules for code scope '{}'", codeScopeName, e);
			return false;
		}
	}

	private Set<String> getValidatedNotNullRelatedFiles(Set<String> elementsToAnalyzeUniformPaths) throws StorageException {
		// Every type name in the index is scanned; only the suffix is checked, regardless of
		// namespace.
		List<String> validatedNotNullTypeNames = typeIndex.getAllTypeNames().stream()
				.filter(name -> name.endsWith(VALIDATED_NOT_NULL_ATTRIBUTE))
				.toList();

		if (validatedNotNullTypeNames.isEmpty()) {
			// A mutable set is returned because the caller calls removeAll on it.
			return new HashSet<>();
		}

		Set<String> attributeDefinitionFiles = new HashSet<>();
		for (List<String> files : typeIndex.getFilesForTypes(validatedNotNullTypeNames)) {
			attributeDefinitionFiles.addAll(files);
		}

		Set<String> changedFileDependencies = new HashSet<>();
		for (String path : elementsToAnalyzeUniformPaths) {
			// Direct dependencies of each analyzed file; a null result for a path is skipped.
			List<String> deps = dependencyIndex.getDependencies(path);
			if (deps != null) {
				changedFileDependencies.addAll(deps);
			}
		}

		Set<String> filesReferencingAttribute = new HashSet<>();
		for (String attributeFile : attributeDefinitionFiles) {
			// The inverse index is queried one file at a time, so only the first list of the
			// result is used.
			List<ArrayList<String>> inverseDeps = inverseDependencyIndex.getDependencies(List.of(attributeFile));
			if (!inverseDeps.isEmpty() && inverseDeps.getFirst() != null) {
				filesReferencingAttribute.addAll(inverseDeps.getFirst());
			}
		}

		// Keeps only files that both reference an attribute definition and are direct dependencies
		// of the analyzed files.
		filesReferencingAttribute.retainAll(changedFileDependencies);

		Set<String> contextFiles = new HashSet<>(attributeDefinitionFiles);
		contextFiles.addAll(filesReferencingAttribute);

		return contextFiles;
	}

	@Override
	protected Optional<String> executeLint(Collection<BasicTokenElementInfo> tokenElements,
			CodeScopeName codeScopeName) throws SolmeRioException {
		try {
			String raexReportContent = executeRaex(tokenElements, codeScopeName);
			return Optional.of(raexReportContent);
		} catch (IOException | SolmeRioException e) {
			// Both failure kinds are rethrown as one SolmeRioException whose message lists the
			// affected paths.
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	private static String getErrorMessage(Collection<BasicTokenElementInfo> tokenElementInfos) {
		List<String> elementPaths = CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
		// Sorting makes the message independent of the collection's iteration order.
		elementPaths.sort(Comparator.naturalOrder());
		return "Failed to execute RA\u00CBX for " + elementPaths;
	}

	/**
	 * Executes RAËX for the given {@link BasicTokenElementInfo}s and returns the textual report generated.
	 */
	private String executeRaex(Collection<BasicTokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws SolmeRioException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(tempFileFactory);
		// The rule file argument is null when no schema exists or writing it failed.
		RaexExecutor raexExecutor = new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter,
				writeRuleFile(tempFileFactory, codeScopeName));
		raexExecutor.execute();
		// The report content is read only after execute has finished.
		return raexExecutor.getReportFileContent();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String rawFindings)
			throws SolmeRioException {
		// The parser is limited to the SonarLint and StyleCop tool kinds, which are the warning
		// sources this report contains.
		RaexWarningsParser raexWarningsParser = new RaexWarningsParser(
				EnumSet.of(EAnalysisTool.SONAR_LINT, EAnalysisTool.STYLECOP));
		raexWarningsParser.init(basicTokenElementIndex, getContentIndexCache(),
				tokenElementLineInfoIndex, null, pathLookupIndex, typeIndex, null, null, null, false,
				this::executeInParallelBatches, null);

		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			// A parse failure is only logged, so the returned map may hold partial or no findings.
			raexWarningsParser.parseStringReport(rawFindings, null);

			List<ExternalAnalysisImportInfoFindings> analysisImportInfos = raexWarningsParser.getInfos()
					.filterByType(ExternalAnalysisImportInfoFindings.class);
			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				// Each import info contributes its findings, converted to realtime findings, under
				// its own uniform path.
				findings.addAll(analysisImportInfo.getUniformPath(),
						analysisImportInfo.getData().stream().map(IndexFinding::asRealtimeFinding)
								.collect(Collectors.toList()));
			}
		} catch (ReportParserException e) {
			LOGGER.error(e, e);
		}

		for (IndexFinding finding : findings.getValues()) {
			// The "Rule ID" property is cast to String and used to attach C# guideline mappings to
			// every collected finding.
			String ruleID = (String) finding.getProperty("Rule ID");
			IndexFindingUtils.setGuidelineMapping(finding, ruleID, ELanguage.CS);
		}

		return findings;
	}

	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory, CodeScopeName codeScopeName) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema(codeScopeName);
			if (findingsSchema == null) {
				return null;
			}
			// Only ids carrying the RAËX prefix survive, one per line. For example, "RAËX/S1234"
			// becomes "S1234", while "Other/S1234" is skipped.
			String rulesIds = findingsSchema.getEnabledFindingTypeIds().stream()
					.map(RaexFindingsSynchronizer::getToolIdFromFindingTypeId)
					.filter(Objects::nonNull)
					.collect(Collectors.joining("\n"));

			// The empty prefix and the "rules.txt" suffix are passed to the temp file factory.
			CanonicalFile ruleFile = tempFileFactory.getTempFile("", "rules.txt");
			FileSystemUtils.writeFile(ruleFile.toPath(), rulesIds, ENCODING);
			return ruleFile;
		} catch (StorageException | IOException e) {
			LOGGER.warn("Could not write a rules file for RA\u00CBX", e);
			// Write or lookup failures are logged, and RAËX then runs with a null rule file.
			return null;
		}
	}

	@SuppressWarnings("SameParameterValue")
	private static String getToolIdFromFindingTypeId(String findingTypeId) {
		String raexRulePrefix = "RA\u00CBX/";
		// With a single prefix, startsWithOneOf acts as a plain startsWith check.
		if (StringUtils.startsWithOneOf(findingTypeId, raexRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeId, raexRulePrefix);
		}
		// Null marks ids from other tools; the stream above filters these out.
		return null;
	}

}
