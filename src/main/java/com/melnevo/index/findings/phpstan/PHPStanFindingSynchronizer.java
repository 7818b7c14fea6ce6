/*
 * Runs PHPStan over changed PHP sources for each code scope and synchronizes the resulting
 * findings into the `FINDINGS_PARTITION` findings partition. `execute` first collects token
 * elements from the changed paths, widening them to whole directories when a `composer.json` was
 * added, changed or deleted, and groups them by code scope. For each scope it adds the files
 * resolved as referenced through the type indexes and writes everything into a fresh temporary
 * directory tree. It then runs PHPStan there with the scope's level, ignore patterns and
 * additional parameters, parses the report, and keeps only findings whose group name is an active
 * rule of that scope. The findings of all scopes, together with every analyzed path, are
 * synchronized in a single call at the end.
 */
package com.melnevo.index.findings.phpstan;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Analysis step that executes PHPStan for PHP projects and synchronizes its findings with Melnevo.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PHPStanFindingSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Name of the findings partition to which the produced findings will be written.
	 */
	@VisibleForTesting
	public static final String FINDINGS_PARTITION = "phpstan-internal";

	/**
	 * Executable name to call php while having it resolved on the PATH.
	 */
	@VisibleForTesting
	public static final String PHP_EXECUTABLE = "php";
	/**
	 * Executable name to call composer while having it resolved on the PATH.
	 */
	@VisibleForTesting
	public static final String COMPOSER_EXECUTABLE = "composer";

	/**
	 * Names under which the `CodeScopeAware` step parameters below are bound; each value is looked
	 * up per code scope.
	 */
	public static final String ACTIVE_RULES_PARAMETER_NAME = "active-rules";
	public static final String LEVEL_PARAMETER_NAME = "level";
	public static final String IGNORE_ERRORS_PARAMETER_NAME = "ignore-errors";
	public static final String ADDITIONAL_PARAMETERS_PARAMETER_NAME = "additional-parameters";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@StepParameter(ACTIVE_RULES_PARAMETER_NAME)
	private CodeScopeAware<Set<String>> activeRules;
	@StepParameter(LEVEL_PARAMETER_NAME)
	private CodeScopeAware<Integer> level;
	@StepParameter(IGNORE_ERRORS_PARAMETER_NAME)
	private CodeScopeAware<List<String>> ignoreErrors;
	@StepParameter(ADDITIONAL_PARAMETERS_PARAMETER_NAME)
	private CodeScopeAware<PairList<String, Boolean>> additionalParameters;

	@Override
	public void execute() throws Exception {
		// The grouping below creates no empty groups, so every scope visited here has at least one
		// element to analyze.
		Map<CodeScopeName, Map<String, TokenElementInfo>> tokenElementsToAnalyzePerCodeScope = getTokenElementsToAnalyze();
		CodeScopeAware<ListMap<String, IndexFinding>> codeScopeAwareFindings = CodeScopeAware.empty();
		for (var entry : tokenElementsToAnalyzePerCodeScope.entrySet()) {
			CodeScopeName codeScope = entry.getKey();
			Map<String, TokenElementInfo> tokenElementsToAnalyze = entry.getValue();
			List<TokenElementInfo> referencedElements = getAdditionalReferencedElements(tokenElementsToAnalyze);
			PHPStanReport report = executePhpStan(tokenElementsToAnalyze.values(), referencedElements,
					level.getValue(codeScope), ignoreErrors.getValue(codeScope), additionalParameters.getValue(codeScope));
			// The report's file keys have already been relativized to the analysis directory, so
			// they line up with uniform paths for the lookup.
			ListMap<String, IndexFinding> findings = new PHPStanReportReader(
					pathLookupIndex.createLoggingPreloadedLookup()).parseReport(report);
			codeScopeAwareFindings.setValue(codeScope, filterFindings(findings, codeScope));
		}
		// The union of the keys of all scopes, so paths that produced no findings are passed to
		// synchronization as well.
		Set<String> analyzedPaths = tokenElementsToAnalyzePerCodeScope.values().stream()
				.map(Map::keySet)
				.flatMap(Set::stream)
				.collect(Collectors.toSet());
		synchronizeFindings(codeScopeAwareFindings, FINDINGS_PARTITION, analyzedPaths);
	}

	private Map<CodeScopeName, Map<String, TokenElementInfo>> getTokenElementsToAnalyze()
			throws StorageException {
		UnmodifiableSet<ELanguage> supportedLanguages = EAnalysisTool.PHPSTAN.getSupportedLanguages();
		// `getValues` may yield null entries, which are dropped before the language check.
		return getContentIndexCache().getValues(getPossiblePathsToAnalyze()).stream()
				.filter(Objects::nonNull)
				.filter(element -> supportedLanguages.contains(element.getLanguage()))
				.filter(tokenElementInfo -> {
					// An element is kept only when its scope name is non-null and that scope has a
					// non-empty active rule set; excluding null here matters because `groupingBy`
					// below recomputes the name and rejects null keys.
					CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
					return codeScopeName instanceof CodeScopeName codeScope
						   && activeRules.contains(codeScope) && !activeRules.getValue(codeScope).isEmpty();
				})
				.collect(Collectors.groupingBy(CodeScopeDetail::getCodeScopeNameFromTokenElement,
						Collectors.toMap(BasicTokenElementInfo::getUniformPath, Function.identity())));
	}

	private Set<String> getPossiblePathsToAnalyze() throws StorageException {
		// Deleted `composer.json` files count too, since removing one also changes how the files
		// next to it must be analyzed.
		List<UniformPath> changedComposerFiles = Stream
				.concat(contentDelta.getAddedOrChangedKeysAsStrings().stream(),
						contentDelta.getDeletedKeysAsStrings().stream())
				.filter(path -> path.endsWith("composer.json"))
				.map(UniformPathCompatibilityUtil::convert).toList();
		Set<String> uniformPaths = new HashSet<>();
		if (!changedComposerFiles.isEmpty()) {
			for (UniformPath changedComposerFile : changedComposerFiles) {
				// The prefix lookup alone would also match siblings, for example directory `app`
				// matching `app2/x.php`, so `hasDescendant` keeps only paths really inside the
				// directory.
				UniformPath directory = changedComposerFile.getParent();
				uniformPaths.addAll(contentIndex.getUniformPathsStartingWith(directory.toString()).stream()
						.map(UniformPathCompatibilityUtil::convert)
						.filter(directory::hasDescendant)
						.map(UniformPath::toString)
						.toList());
			}
		}
		// Changed or added paths are always included, while deleted paths other than
		// `composer.json` never are.
		uniformPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		return uniformPaths;
	}

	private List<TokenElementInfo> getAdditionalReferencedElements(
			Map<String, TokenElementInfo> tokenElementsToAnalyze) throws StorageException {
		// Files referenced by the analyzed paths are written next to them so PHPStan can resolve
		// their types, but they are not analysis targets themselves.
		List<String> additionalReferencedFiles = new DependencyResolver(
				typeIndex, typeDependencyIndex, contentIndex
		).getAdditionalReferencedFiles(tokenElementsToAnalyze.keySet());

		return getContentIndexCache().getValues(additionalReferencedFiles).stream()
				.filter(Objects::nonNull)
				.toList();
	}

	private PHPStanReport executePhpStan(
			Collection<TokenElementInfo> tokenElementsToAnalyze,
			List<TokenElementInfo> referencedElements,
			int level,
			List<String> ignoreErrors,
			PairList<String, Boolean> additionalParameters)
			throws IOException, SolmeRioException {
		// Without elements no temporary directory is created and no process is started.
		if (tokenElementsToAnalyze.isEmpty()) {
			return PHPStanReport.EMPTY;
		}

		// The directory tree is closed once the report is built, also when PHPStan or the report
		// handling throws.
		try (AnalysisDirectories analysisDirectories = prepareAnalysisDirectories(tokenElementsToAnalyze,
				referencedElements)) {
			// When composer dependencies were prepared, PHPStan runs in the parent directory of
			// the returned path; otherwise it runs in the analysis directory.
			Path workingDirectory = prepareComposerDependencies(analysisDirectories.getAnalysisDirectory(), tokenElementsToAnalyze)
					.map(Path::getParent).orElse(analysisDirectories.getAnalysisDirectory());

			// Only files written through `writeAnalysedFiles` are passed as targets, and report
			// keys are relativized afterwards, so `<root>/analysis/src/A.php` becomes `src/A.php`.
			return new PHPStanExecutor().execute(workingDirectory,
						analysisDirectories.getAnalyzedFiles(),
						List.of(analysisDirectories.getAnalysisDirectory()),
						analysisDirectories.getTmpDirectory(), level, ignoreErrors,
						additionalParameters.toMap())
					.relativize(analysisDirectories.getAnalysisDirectory());
		}
	}

	private Optional<Path> prepareComposerDependencies(Path path, Collection<TokenElementInfo> tokenElementsToAnalyze)
			throws StorageException {
		return new ComposerDependencyExtractor(getContentIndexCache())
				.prepareComposerDependencies(path, tokenElementsToAnalyze);
	}

	private AnalysisDirectories prepareAnalysisDirectories(
			Collection<TokenElementInfo> tokenElementsToAnalyze,
			List<TokenElementInfo> referencedElements) throws IOException {
		// On failure while filling the tree, the catch block below closes the new directory and
		// rethrows, recording any close failure as suppressed on the original exception.
		AnalysisDirectories analysisDirectories = new AnalysisDirectories(getTempDirectory("MelnevoPHPStanAnalysis"));
		try {
			analysisDirectories.writeAnalysedFiles(tokenElementsToAnalyze);
			analysisDirectories.writeAdditionalFiles(referencedElements);
			Files.createDirectories(analysisDirectories.getTmpDirectory());
		} catch (IOException | RuntimeException e) {
			try {
				analysisDirectories.close();
			} catch (IOException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		return analysisDirectories;
	}

	/**
	 * Keeps only findings whose group name is among the scope's active rules; a path enters the
	 * result only through a kept finding.
	 */
	private ListMap<String, IndexFinding> filterFindings(ListMap<String, IndexFinding> findings,
			CodeScopeName codeScope) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (var findingEntry : findings) {
			String uniformPath = findingEntry.getKey();
			Set<String> codeScopeActiveRules = activeRules.getValue(codeScope);
			for (IndexFinding finding : findingEntry.getValue()) {
				if (!codeScopeActiveRules.contains(finding.getGroupName())) {
					continue;
				}
				filteredFindings.add(uniformPath, finding);
			}
		}
		return filteredFindings;
	}

	/**
	 * Owns a temporary root holding an `analysis` tree, in which sources sit at their uniform
	 * paths, and a `tmp` directory handed to PHPStan; `analyzedFiles` records only the analysis
	 * targets.
	 */
	private static final class AnalysisDirectories implements AutoCloseable {

		private final TemporaryDirectory rootDir;
		private final Path analysisDirectory;
		private final Path tmpDirectory;
		private final List<Path> analyzedFiles = new ArrayList<>();

		private AnalysisDirectories(TemporaryDirectory rootDir) {
			this.rootDir = rootDir;
			this.analysisDirectory = rootDir.getPath().resolve("analysis");
			this.tmpDirectory = rootDir.getPath().resolve("tmp");
		}

		public Path getAnalysisDirectory() {
			return analysisDirectory;
		}

		public Path getTmpDirectory() {
			return tmpDirectory;
		}

		public void writeAnalysedFiles(Collection<TokenElementInfo> files) throws IOException {
			writeFiles(files, analyzedFiles::add);
		}

		public void writeAdditionalFiles(Collection<TokenElementInfo> files) throws IOException {
			// Referenced files are written but deliberately not recorded as targets.
			writeFiles(files, ignored -> {
			});
		}

		public UnmodifiableList<Path> getAnalyzedFiles() {
			return CollectionUtils.asUnmodifiable(analyzedFiles);
		}

		private void writeFiles(Collection<TokenElementInfo> elementInfos, Consumer<Path> fileConsumer)
				throws IOException {
			for (TokenElementInfo tokenElementInfo : elementInfos) {
				// A uniform path such as `src/A.php` maps to `<root>/analysis/src/A.php`; the
				// consumer records the path before the write.
				Path tokenFile = analysisDirectory.resolve(Path.of(tokenElementInfo.getUniformPath()));
				fileConsumer.accept(tokenFile);
				Files.createDirectories(tokenFile.getParent());
				// A file written earlier for the same path, for example an analyzed file that is
				// also referenced, is overwritten with this element's text.
				Files.writeString(tokenFile, tokenElementInfo.getText(), StandardCharsets.UTF_8);
			}
		}

		@Override
		public void close() throws IOException {
			// Closing delegates to the temporary root, which covers both the `analysis` and `tmp`
			// subtrees.
			rootDir.close();
		}
	}

}
