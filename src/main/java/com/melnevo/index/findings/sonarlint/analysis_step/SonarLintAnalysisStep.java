/*
 * Analyzes added and changed files of the supported languages in-process with SonarLint, one code
 * scope at a time, and synchronizes the results into the SonarLint finding category. execute
 * groups the content elements by code scope. analyzeCodeScope looks up per-file findings in
 * findingCache under a key made of a configuration hash and a file hash, and sends only the cache
 * misses to analyze. It writes those new results back to the cache and converts all per-file
 * findings into index findings. analyze builds a standalone configuration of in-memory files,
 * included and excluded rules, rule parameters and an optional Java source level, and returns the
 * pooled engine in a finally block.
 */
package com.melnevo.index.findings.sonarlint.analysis_step;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisUtils;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed files with SonarLint (in this instance) and stores the findings in the partition
 * {@value SonarLintFinding#FINDING_CATEGORY}. The findings of file contents are cached per rule configuration in the
 * {@link SonarLintFindingCacheProjectIndex}.
 */
public class SonarLintAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The languages SonarLint analyzes. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.JAVA, ELanguage.PHP, ELanguage.KOTLIN, ELanguage.JAVASCRIPT));

	/** Extra property of SonarLint's Java analyzer for the source level. */
	private static final String JAVA_SOURCE_PROPERTY = "sonar.java.source";

	/** The enabled rules per code scope. */
	@StepParameter("checks")
	private CodeScopeAware<List<String>> checks = CodeScopeAware.empty();

	/** The ids ({@code ruleKey#parameter}) of the configured rule parameters per code scope. */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<List<String>> checkOptions = CodeScopeAware.empty();

	/** The values of the rule parameters per code scope (parallel to {@link #checkOptions}). */
	@StepParameter(value = "check-option-values", optional = true)
	private CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.empty();

	/** The Java source level per code scope. */
	@StepParameter(value = "java-source-level", optional = true)
	private CodeScopeAware<String> javaSourceLevel = CodeScopeAware.empty();

	/**
	 * Read for every code scope with changed files and written once for each file that had to be
	 * analyzed; entries never depend on the file's path alone but on path plus content and the
	 * full rule configuration.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SonarLintFindingCacheProjectIndex findingCache;

	@Override
	public void execute() throws Exception {
		// Only added or changed contents are looked at here.
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (!changedPaths.isEmpty()) {
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = new LinkedHashMap<>();
			// Elements that are null or whose language is not in SUPPORTED_LANGUAGES are skipped,
			// so such paths contribute no findings to the map.
			for (TokenElementInfo element : getContentIndexCache().getValues(changedPaths)) {
				if (element != null && SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
					// A LinkedHashMap keeps the code scopes in the order they are first met among
					// the changed paths, which is the order they are analyzed in.
					elementsByCodeScope.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
							scope -> new ArrayList<>()).add(element);
				}
			}
			for (Map.Entry<CodeScopeName, List<TokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
				analyzeCodeScope(entry.getKey(), entry.getValue(), findings);
			}
		}
		// Runs even when nothing changed or no file was supported, in which case an empty map is
		// passed.
		synchronizeFindings(findings, SonarLintFinding.FINDING_CATEGORY);
	}

	private void analyzeCodeScope(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) throws Exception {
		// A scope without enabled rules returns before any cache lookup, so its files get no
		// findings.
		List<String> rules = Optional.ofNullable(checks.getValue(codeScopeName)).orElse(Collections.emptyList());
		if (rules.isEmpty()) {
			return;
		}
		// Missing parameter lists default to empty lists, while the source level may stay null;
		// both hashConfiguration and analyze accept null there.
		List<String> options = Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(List.of());
		List<String> optionValues = Optional.ofNullable(checkOptionValues.getValue(codeScopeName)).orElse(List.of());
		String sourceLevel = javaSourceLevel.getValue(codeScopeName);
		// Any change to rules, options, values or source level yields a different hash and
		// therefore misses all cached entries.
		String configurationHash = hashConfiguration(rules, options, optionValues, sourceLevel);

		List<String> fileHashes = new ArrayList<>();
		// The hash takes both uniform path and text, so identical content under two paths is
		// cached twice.
		elements.forEach(element -> fileHashes.add(
				SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(element.getUniformPath(), element.getText())));
		// One entry per file hash in the same order, null on a miss; the index i in both loops
		// below relies on this parallel order.
		List<ArrayList<SonarLintFinding>> cached = findingCache.getFindings(configurationHash, fileHashes);

		Map<String, String> contentToAnalyze = new LinkedHashMap<>();
		Map<String, List<SonarLintFinding>> findingsByPath = new HashMap<>();
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo element = elements.get(i);
			// A cached empty list is not null and counts as a hit, so files known to have no
			// issues are not analyzed again.
			if (cached.get(i) != null) {
				findingsByPath.put(element.getUniformPath(), cached.get(i));
			} else {
				contentToAnalyze.put(element.getUniformPath(), element.getText());
			}
		}
		if (!contentToAnalyze.isEmpty()) {
			ListMap<String, SonarLintFinding> analyzed = analyze(contentToAnalyze, rules, options, optionValues,
					sourceLevel, getTempFileFactory().getTempFile("sonarlint", "").toPath());
			for (int i = 0; i < elements.size(); i++) {
				String path = elements.get(i).getUniformPath();
				// Iterating elements instead of contentToAnalyze keeps i aligned with fileHashes
				// for the cache write.
				if (contentToAnalyze.containsKey(path)) {
					// Files without issues get an empty list, which is cached too.
					List<SonarLintFinding> fileFindings = analyzed.getCollectionOrEmpty(path);
					findingsByPath.put(path, fileFindings);
					findingCache.putFindings(configurationHash, fileHashes.get(i), fileFindings);
				}
			}
		}

		for (TokenElementInfo element : elements) {
			// One converter per element turns SonarLint's positions into offsets of this exact
			// text; the text length is passed along as well.
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			for (SonarLintFinding sonarLintFinding : findingsByPath.getOrDefault(element.getUniformPath(),
					List.of())) {
				IndexFinding finding = sonarLintFinding.toIndexFinding(element.getUniformPath(), converter,
						element.getText().length());
				finding.setCodeScopeName(codeScopeName);
				IndexFindingUtils.setGuidelineMapping(finding, sonarLintFinding.getRuleKey(), element.getLanguage());
				findings.add(element.getUniformPath(), finding);
			}
		}
	}

	/** Returns a hash identifying the rule configuration. */
	public static String hashConfiguration(Collection<String> rules, List<String> options, List<String> optionValues,
			@Nullable String javaSourceLevel) {
		// Rules, options and values are joined in list order, separated by "|". Example: rules
		// ["java:S1"], no options, no values and a null level give ["java:S1", "|", "|", "|null"].
		// Reordering the rules changes the hash.
		List<String> parts = new ArrayList<>(rules);
		parts.add("|");
		parts.addAll(options);
		parts.add("|");
		parts.addAll(optionValues);
		// String concatenation turns a null source level into the text "|null", distinct from an
		// empty level, which gives "|".
		parts.add("|" + javaSourceLevel);
		return SonarLintIndependentAnalysisUtils.hashStrings(parts);
	}

	/**
	 * Analyzes the files (content by uniform path) with the enabled rules and their parameters and returns the
	 * findings by uniform path.
	 *
	 * @param baseDirectory
	 *            the (virtual) base directory of the files.
	 */
	public static ListMap<String, SonarLintFinding> analyze(Map<String, String> contentByPath, Collection<String> rules,
			List<String> options, List<String> optionValues, @Nullable String javaSourceLevel, Path baseDirectory)
			throws SolmeRioException {
		StandaloneAnalysisConfiguration.Builder configuration = StandaloneAnalysisConfiguration.builder()
				.setBaseDir(baseDirectory);
		// Maps each input file back to its uniform path so reported issues can be attributed;
		// InMemoryInputFile does not override equals or hashCode, so lookup is by instance.
		Map<ClientInputFile, String> pathsByFile = new HashMap<>();
		for (Map.Entry<String, String> file : contentByPath.entrySet()) {
			InMemoryInputFile inputFile = new InMemoryInputFile(file.getKey(), file.getValue(), baseDirectory);
			pathsByFile.put(inputFile, file.getKey());
			configuration.addInputFile(inputFile);
		}
		for (String rule : rules) {
			configuration.addIncludedRule(RuleKey.parse(rule));
		}
		// Options and values are paired by index, and surplus entries of the longer list are
		// ignored.
		for (int i = 0; i < options.size() && i < optionValues.size(); i++) {
			String option = options.get(i);
			int separator = option.indexOf(ToolCheckOption.ID_SEPARATOR);
			// Skips ids with no separator or with it at position 0 (empty rule key), and entries
			// whose value is null or empty. Otherwise the part before the separator is the rule
			// key and the part after it is the parameter name.
			if (separator <= 0 || optionValues.get(i) == null || optionValues.get(i).isEmpty()) {
				continue;
			}
			configuration.addRuleParameter(RuleKey.parse(option.substring(0, separator)),
					option.substring(separator + ToolCheckOption.ID_SEPARATOR.length()), optionValues.get(i));
		}
		// An empty source level is treated like null and sets no extra property.
		if (javaSourceLevel != null && !javaSourceLevel.isEmpty()) {
			configuration.putExtraProperty(JAVA_SOURCE_PROPERTY, javaSourceLevel);
		}

		ListMap<String, SonarLintFinding> findings = new ListMap<>();
		// Stays null if createEngine throws, so returnEngine in finally may receive null.
		StandaloneSonarLintEngine engine = null;
		try {
			engine = SonarLintEnginePool.createEngine();
			// the analyzers also activate rules of their own by default: only the enabled rules may report
			engine.getAllRuleDetails().stream().filter(rule -> !rules.contains(rule.getKey()))
					.forEach(rule -> configuration.addExcludedRule(RuleKey.parse(rule.getKey())));
			// The listener adds under the lock of findings, so concurrent calls cannot corrupt the
			// map.
			engine.analyze(configuration.build(), issue -> {
				ClientInputFile inputFile = issue.getInputFile();
				// Issues without an input file or for a file not in pathsByFile are dropped.
				String path = inputFile == null ? null : pathsByFile.get(inputFile);
				if (path != null) {
					synchronized (findings) {
						findings.add(path, SonarLintFinding.fromIssue(issue));
					}
				}
			}, SonarLintEnginePool.createSonarMessageLogger(LOGGER), null);
		} catch (java.io.IOException e) {
			// Covers IOExceptions thrown while creating the engine or during analysis; the engine
			// is still returned by finally.
			throw new SolmeRioException("Could not create a SonarLint engine: " + e.getMessage(), e);
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}
		return findings;
	}

	/** A file SonarLint analyzes from memory. */
	private static final class InMemoryInputFile implements ClientInputFile {

		private final String uniformPath;

		private final String content;

		private final Path path;

		private InMemoryInputFile(String uniformPath, String content, Path baseDirectory) {
			this.uniformPath = uniformPath;
			this.content = content;
			// The resolved path serves getPath and uri, while relativePath and the client object
			// stay the plain uniform path.
			this.path = baseDirectory.resolve(uniformPath);
		}

		@Override
		public String getPath() {
			return path.toString();
		}

		@Override
		public boolean isTest() {
			// Every file is reported as non-test source.
			return false;
		}

		@Override
		public Charset getCharset() {
			// Charset and inputStream both use UTF-8, so the bytes match the declared encoding.
			return StandardCharsets.UTF_8;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <G> G getClientObject() {
			// The client object is the uniform path string, so the unchecked cast only succeeds
			// for callers expecting a String.
			return (G) uniformPath;
		}

		@Override
		public InputStream inputStream() {
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String contents() {
			return content;
		}

		@Override
		public String relativePath() {
			return uniformPath;
		}

		@Override
		public URI uri() {
			return path.toUri();
		}
	}
}
