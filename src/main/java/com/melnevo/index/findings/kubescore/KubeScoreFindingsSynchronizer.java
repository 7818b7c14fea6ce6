/*
 * Finds Kubernetes content among the repository files, groups it into root Kustomizations, root
 * Helm charts and standalone manifests, and rebuilds and checks only the roots touched by the
 * current content delta. execute drives each run: it loads paths and code scopes, lets a resource
 * discriminator classify the roots, maps each added or changed file to its root, adds roots that
 * lost child files, and keeps only those in an enabled code scope. Built manifests go to the
 * manifest index, and findings from two check runners are gathered per code scope and path. The
 * shared skipped set decides which paths are synchronized and which lose stored dependencies. Only
 * after a run without a SolmeRioException are stale findings, manifests and dependencies removed
 * and the parse log persisted.
 */
package com.melnevo.index.findings.kubescore;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.ambiguous_language.KubernetesLanguageDetector;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Calculates and synchronizes findings for Kubernetes files.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class KubeScoreFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** Content shown for a Kubernetes manifest that could not be built. */
	public static final String MANIFEST_ERROR_CONTENT = "Manifest could not be built. See 'Parsing issues found!' on"
			+ " the right side or System > Parse Log for more details.";

	/**
	 * TokenElementInfo index storing the built/compiled manifest for each
	 * Kustomization and Helm chart.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected KubernetesManifestIndex kubernetesManifestIndex;

	/**
	 * Stores which sub-resources belong to a Kustomization to recognize actual
	 * changes to Kubernetes resources.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "dependencies")
	protected DependencyListIndex dependencyListIndex;

	/** Parameter name for the disable CPU limit check parameter. */
	public static final String DISABLE_CPU_LIMIT_CHECK = "disable-cpu-limit-check";
	/** Parameter name for the enabled kube-score checks parameter. */
	public static final String ENABLED_KUBE_SCORE_CHECKS = "enabled-kube-score-checks";
	/** Parameter name for the Helm value folder parameter. */
	public static final String HELM_VALUE_FOLDER = "helm-value-folder";
	/** Parameter name for the Helm value files regex parameter. */
	public static final String HELM_VALUE_FILES_REGEX = "helm-value-files-regex";

	private static final Logger LOGGER = LogManager.getLogger();
	/** Partition to store the findings. */
	private final String partition = "kubescore-internal";
	// Findings of the current run, keyed by code scope and then by uniform path; reset at the
	// start of each execute and filled by executeKubernetesChecks.
	private CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope;
	// Code scope of every file with a Kubernetes extension that has a token element, including
	// files whose content is not recognized as Kubernetes.
	private Map<String, CodeScopeName> codeScopeByKubernetesFile;
	// Files with a Kubernetes extension whose text looks like Kubernetes content, in content index
	// order; only these count as changed Kubernetes files.
	private Set<String> kubernetesKeys;
	// Parse log entries collected during a run from the discriminator, the manifest builders and
	// invalid regexes; persisted only when the run finishes without a SolmeRioException.
	private List<ParseLogEntry> parseLogEntries;
	/** Kubernetes resources that were skipped during analysis. */
	private final Set<String> skippedKubernetesResources = new HashSet<>();
	@StepParameter(DISABLE_CPU_LIMIT_CHECK)
	private CodeScopeAware<Boolean> disableCpuLimitCheck = CodeScopeAware.empty();
	// Read with getValue for the kube-score runner, and also consulted by isInEnabledCodeScope to
	// decide which resources are analyzed at all.
	@StepParameter(ENABLED_KUBE_SCORE_CHECKS)
	private CodeScopeAware<List<String>> enabledKubeScoreChecks = CodeScopeAware.empty();
	@StepParameter(HELM_VALUE_FOLDER)
	private CodeScopeAware<String> helmValueFolder = CodeScopeAware.empty();
	// Compiled once per Helm chart; an invalid pattern marks that chart as skipped for the run.
	@StepParameter(HELM_VALUE_FILES_REGEX)
	private CodeScopeAware<String> helmValueFilesRegex = CodeScopeAware.empty();
	/** Stores parse log entries created during analysis. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;
	/** Provides file history information to detect new file locations. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;
	/** Helm cache, created lazily on first use. */
	private @Nullable HelmCache helmCache;

	// Runs one incremental analysis in a fixed order: kubernetesKeys and codeScopeByKubernetesFile
	// must be loaded before the discriminator and the delta mapping use them, and
	// skippedKubernetesResources must be complete before findings are synchronized and
	// dependencies written. A SolmeRioException while analyzing resources is logged and ends the
	// run before synchronization, cleanup, the dependency update and parse log persistence; the
	// Helm cache summary is logged in either case.
	@Override
	public void execute() throws StorageException {
		findingsPerCodeScope = CodeScopeAware.empty();
		parseLogEntries = new ArrayList<>();
		// The skipped set is a final field reused across runs, so it is cleared instead of
		// replaced.
		skippedKubernetesResources.clear();

		loadKubernetesFiles(contentIndex.getAllUniformPaths());
		// A snapshot of all Kubernetes keys, handed to the discriminator and later to cleanup to
		// find the non-root files.
		List<String> allKubernetesKeys = new ArrayList<>(kubernetesKeys);
		KubernetesResourceDiscriminator discriminator = new KubernetesResourceDiscriminator(
				contentIndex, getContentIndexCache(), getSchedulingCommit(), allKubernetesKeys);
		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = discriminator.getRootKustomizationsWithAffectedFiles();
		Set<String> rootHelmCharts = discriminator.getRootHelmCharts();
		// Static manifests are derived with the root Kustomizations and Helm charts as input, so
		// both lookups must come first.
		Set<String> staticManifests = discriminator.getStaticManifests(rootKustomizationsWithAffectedFiles,
				rootHelmCharts);
		parseLogEntries.addAll(discriminator.getParseLogEntries());

		// Calculate the set of Kubernetes resources that need to be (re-)analyzed
		Set<String> changedKubernetesResources = getKubernetesResourcesToAnalyze(staticManifests, rootHelmCharts,
				rootKustomizationsWithAffectedFiles);
		// Example: if a changed kustomization.yaml previously listed a.yaml and b.yaml but now
		// lists only a.yaml, b.yaml is abandoned, and whatever root it now resolves to, such as
		// itself as a static manifest, is analyzed too.
		changedKubernetesResources.addAll(
				getAdditionalResourcesToAnalyze(changedKubernetesResources, rootKustomizationsWithAffectedFiles,
						staticManifests, rootHelmCharts));
		// Resources without a known code scope, or whose scope is not contained in
		// enabledKubeScoreChecks, are dropped here and are neither analyzed nor synchronized.
		Set<String> kubernetesResourcesToAnalyze = CollectionUtils.filterToSet(changedKubernetesResources,
				this::isInEnabledCodeScope);
		try {
			for (String kubernetesResource : kubernetesResourcesToAnalyze) {
				analyzeKubernetesResource(kubernetesResource, rootKustomizationsWithAffectedFiles);
			}
			// Paths whose content was empty or whose Helm regex was invalid are excluded from the
			// paths handed to synchronization.
			Set<String> allAnalyzedPaths = CollectionUtils.differenceSet(kubernetesResourcesToAnalyze,
					skippedKubernetesResources);
			synchronizeFindings(findingsPerCodeScope, partition, allAnalyzedPaths);

			// Cleanup and the dependency update run only after a successful analysis. A
			// SolmeRioException skips both, and the parse log entries as well.
			cleanup(allKubernetesKeys, rootHelmCharts, rootKustomizationsWithAffectedFiles.keySet(), staticManifests);
			updateDependencyListIndex(rootKustomizationsWithAffectedFiles);
			parseLogIndex.persistLogEntries(parseLogEntries);

		} catch (SolmeRioException e) {
			LOGGER.error("Error running {}: {}", getClass(), e, e);
		} finally {
			if (helmCache != null) {
				helmCache.logSummary();
			}
		}
	}

	// Writes the current children of every root Kustomization from the discriminator to the
	// dependency index, which getAbandonedChildResources reads in the next run.
	private void updateDependencyListIndex(Map<String, Set<String>> rootKustomizationsWithAffectedFiles)
			throws StorageException {
		// Skipped resources are not stored and their previous dependencies are removed
		PairList<String, ArrayList<String>> rootKustomizationsWithAffectedFilesForIndex = new PairList<>();
		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFile : rootKustomizationsWithAffectedFiles.entrySet()) {
			String rootKustomization = rootKustomizationWithAffectedFile.getKey();
			Set<String> affectedFiles = rootKustomizationWithAffectedFile.getValue();
			if (skippedKubernetesResources.contains(rootKustomization)) {
				continue;
			}
			rootKustomizationsWithAffectedFilesForIndex.add(rootKustomization, new ArrayList<>(affectedFiles));
		}
		// Removal runs before setting, and skipped roots are not in the pair list, so a skipped
		// root ends up with no stored children.
		dependencyListIndex.removeDependencies(new ArrayList<>(skippedKubernetesResources));
		dependencyListIndex.setDependencies(rootKustomizationsWithAffectedFilesForIndex);
	}

	// Maps each added or changed Kubernetes key to the root that owns it; several keys under one
	// root collapse into a single set entry, and keys owned by no root are dropped.
	private @NonNull Set<String> getKubernetesResourcesToAnalyze(Set<String> staticManifests, Set<String> rootHelmCharts,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws StorageException {
		List<String> addedOrChangedKubernetesKeys = CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(), kubernetesKeys::contains);
		Set<String> kubernetesResourcesToAnalyze = new HashSet<>();
		for (String addedOrChangedKey : addedOrChangedKubernetesKeys) {
			String kubernetesResourceToAnalyze = getKubernetesResourceToAnalyze(staticManifests, rootHelmCharts,
					rootKustomizationsWithAffectedFiles, addedOrChangedKey);
			if (kubernetesResourceToAnalyze != null) {
				kubernetesResourcesToAnalyze.add(kubernetesResourceToAnalyze);
			}
		}
		return kubernetesResourcesToAnalyze;
	}

	// Resolves a key in fixed precedence: the key itself if it is a static manifest, else the
	// first Helm chart whose directory contains it, else the first root Kustomization that is the
	// key or lists it among its affected files. A key matched by several charts or Kustomizations
	// gets whichever comes first in iteration order.
	private static @Nullable String getKubernetesResourceToAnalyze(Set<String> staticManifests,
			Set<String> rootHelmCharts, Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
			String addedOrChangedKey) {
		if (staticManifests.contains(addedOrChangedKey)) {
			return addedOrChangedKey;
		}

		Optional<String> rootHelmChartToAnalyze = rootHelmCharts.stream().filter(rootHelmChart -> KubernetesUtils.isInHelmChartDirectory(
				addedOrChangedKey, rootHelmChart)).findFirst();
		if (rootHelmChartToAnalyze.isPresent()) {
			return rootHelmChartToAnalyze.get();
		}

		Optional<Map.Entry<String, Set<String>>> rootKustomizationWithAffectedFilesToAnalyze = rootKustomizationsWithAffectedFiles.entrySet()
				.stream().filter(rootKustomizationWithAffectedFiles -> rootKustomizationWithAffectedFiles.getKey().equals(
						addedOrChangedKey) || rootKustomizationWithAffectedFiles.getValue().contains(addedOrChangedKey)).findFirst();
		if (rootKustomizationWithAffectedFilesToAnalyze.isEmpty()) {
			// Only warn for files with a Kubernetes file extension
			if (hasKubernetesFileExtension(addedOrChangedKey)) {
				LOGGER.warn("Could not find a matching Kubernetes resource to analyze for {}", addedOrChangedKey);
			}
			return null;
		}
		return rootKustomizationWithAffectedFilesToAnalyze.get().getKey();
	}

	/**
	 * Kubernetes resources might reference other resources in kustomization.yaml
	 * files, but these sub-resources may still exist even though they are no longer
	 * referenced.
	 */
	private List<String> getAdditionalResourcesToAnalyze(Set<String> kubernetesResourcesToAnalyze,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles, Set<String> staticManifests,
			Set<String> rootHelmCharts) throws StorageException {
		List<String> additionalResourcesToAnalyze = new ArrayList<>();
		Set<String> abandonedChildResources = new HashSet<>();
		// Abandoned children of all changed roots go into one set first, so a child dropped by
		// several roots is resolved only once.
		for (String kubernetesResourceToAnalyze : kubernetesResourcesToAnalyze) {
			abandonedChildResources.addAll(
					getAbandonedChildResources(kubernetesResourceToAnalyze, rootKustomizationsWithAffectedFiles));
		}
		for (String abandonedChildResource : abandonedChildResources) {
			// Each child is resolved with the same precedence as a changed file; a child owned by
			// no root yields null and is left out.
			String additionalResourceToAnalyze = getKubernetesResourceToAnalyze(staticManifests, rootHelmCharts,
					rootKustomizationsWithAffectedFiles, abandonedChildResource);
			if (additionalResourceToAnalyze != null) {
				additionalResourcesToAnalyze.add(additionalResourceToAnalyze);
			}
		}
		return additionalResourcesToAnalyze;
	}

	/**
	 * Returns the child resources of the given kubernetes resource that were
	 * previously referenced but no longer are in the updated resource.
	 */
	private Set<String> getAbandonedChildResources(String kubernetesResourceToAnalyze,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws StorageException {
		// The child list stored for this root by updateDependencyListIndex in an earlier run; with
		// none stored, nothing can be abandoned.
		List<String> previousKustomizationChildren = dependencyListIndex.getDependencies(kubernetesResourceToAnalyze);
		if (previousKustomizationChildren == null || previousKustomizationChildren.isEmpty()) {
			return Collections.emptySet();
		}
		// The move map is rebuilt from the whole delta on every call, with one history lookup per
		// added or changed key.
		Map<String, String> originPathToNewPath = getOriginPathToNewPaths(
				contentDelta.getAddedOrChangedKeysAsStrings());
		List<String> previousKustomizationChildrenNewPaths = mapPreviousKustomizationChildrenToNewPaths(
				previousKustomizationChildren, originPathToNewPath);
		// Old children are compared by their new path, so a file moved from old/a.yaml to
		// new/a.yaml and still listed as new/a.yaml is not reported as abandoned.
		Set<String> affectedFiles = rootKustomizationsWithAffectedFiles.get(kubernetesResourceToAnalyze);
		Set<String> abandonedChildResources = CollectionUtils.differenceSet(previousKustomizationChildrenNewPaths,
				affectedFiles);
		// Deleted children have nothing left to analyze, so they are removed from the result.
		contentDelta.getDeletedKeysAsStrings().forEach(abandonedChildResources::remove);
		return abandonedChildResources;
	}

	// Maps the old path to the new path for each key whose history entry is a move; other change
	// types are ignored, and keys without history are logged and skipped.
	private @NonNull Map<String, String> getOriginPathToNewPaths(List<String> newPaths) throws StorageException {
		Map<String, String> originPathToNewPath = new HashMap<>();
		for (String newPath : newPaths) {
			ElementHistoryEntry historyEntry = elementHistoryIndex.getHistoryEntry(newPath);
			if (historyEntry == null) {
				LOGGER.warn("Could not find history entry for {}", newPath);
				continue;
			}
			if (historyEntry.getChangeType() == EElementHistoryChangeType.MOVE) {
				String originPath = historyEntry.getOriginPath();
				originPathToNewPath.put(originPath, newPath);
			}
		}
		return originPathToNewPath;
	}

	// Replaces each previous child with its new path if it was moved and keeps it otherwise,
	// preserving order and duplicates.
	private static @NonNull List<String> mapPreviousKustomizationChildrenToNewPaths(List<String> previousKustomizationChildren, Map<String, String> originPathToNewPath) {
		List<String> previousKustomizationChildrenNewPaths = new ArrayList<>();
		for (String previousKustomizationChild : previousKustomizationChildren) {
			String newPath = originPathToNewPath.get(previousKustomizationChild);
			if (newPath == null) {
				previousKustomizationChildrenNewPaths.add(previousKustomizationChild);
			} else {
				previousKustomizationChildrenNewPaths.add(newPath);
			}
		}
		return previousKustomizationChildrenNewPaths;
	}

	// True only when the file has a recorded code scope and enabledKubeScoreChecks contains that
	// scope; a path missing from codeScopeByKubernetesFile is never analyzed.
	private boolean isInEnabledCodeScope(String kubernetesResourcePath) {
		CodeScopeName codeScopeName = codeScopeByKubernetesFile.get(kubernetesResourcePath);
		return codeScopeName != null && enabledKubeScoreChecks.contains(codeScopeName);
	}

	// Chooses the handling by kind of root: a Helm chart is rendered with its scope's value folder
	// and value-file regex, a Kustomization is built from its affected files, and any other path
	// is checked on its raw content. Only the first two store a built manifest.
	private void analyzeKubernetesResource(String kubernetesResourcePath,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws SolmeRioException {
		CodeScopeName codeScopeName = codeScopeByKubernetesFile.get(kubernetesResourcePath);
		if (KubernetesUtils.isHelmChart(kubernetesResourcePath)) {
			Pattern helmValueFilesRegexPattern = compileHelmValueFilesRegex(kubernetesResourcePath, codeScopeName);
			// The invalid regex already produced a parse log entry; marking the chart skipped
			// keeps it out of synchronization and removes its stored dependencies.
			if (helmValueFilesRegexPattern == null) {
				skippedKubernetesResources.add(kubernetesResourcePath);
				return;
			}
			// The Helm cache is created only when a chart actually needs it.
			HelmChartBuilder builder = new HelmChartBuilder(contentIndex, getContentIndexCache(),
					getSchedulingCommit(), kubernetesResourcePath, getHelmValueFolder(codeScopeName),
					helmValueFilesRegexPattern, getOrCreateHelmCache(), this::getTempDirectory);
			buildAndAnalyzeKubernetesManifest(kubernetesResourcePath, builder, codeScopeName);
		} else if (KubernetesUtils.isKustomization(kubernetesResourcePath)) {
			KustomizationBuilder builder = new KustomizationBuilder(contentIndex, getSchedulingCommit(),
					kubernetesResourcePath, rootKustomizationsWithAffectedFiles.get(kubernetesResourcePath),
					this::getTempDirectory);
			buildAndAnalyzeKubernetesManifest(kubernetesResourcePath, builder, codeScopeName);
		} else {
			// Static manifests are analyzed as stored, without building or storing a manifest.
			String fileContent = KubernetesUtils.getContentForUniformPath(kubernetesResourcePath,
					getContentIndexCache());
			analyzeManifest(kubernetesResourcePath, fileContent, codeScopeName);
		}
	}

	// Compiles the scope's regex, falling back to the parameter default through
	// getValueWithDefault; a syntax error becomes a parse log entry against the chart and a null
	// result rather than an exception.
	private @Nullable Pattern compileHelmValueFilesRegex(String helmChartPath, CodeScopeName codeScopeName) {
		String regex = helmValueFilesRegex.getValueWithDefault(codeScopeName);
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			parseLogEntries.add(KubernetesUtils.createParseLogEntry(
					"Invalid Helm value files regex '" + regex + "': " + e.getMessage(), helmChartPath,
					getSchedulingCommit()));
			return null;
		}
	}

	// Returns null instead of an empty string when no folder is configured, so the builder
	// receives either a folder or null.
	private @Nullable String getHelmValueFolder(CodeScopeName codeScopeName) {
		String folder = helmValueFolder.getValueWithDefault(codeScopeName);
		if (StringUtils.isEmpty(folder)) {
			return null;
		}
		return folder;
	}

	// Records the builder's parse log entries and stores the result before analyzing it; an empty
	// build is stored as MANIFEST_ERROR_CONTENT but analyzed as empty, which marks the path
	// skipped.
	private void buildAndAnalyzeKubernetesManifest(String kubernetesResourcePath, KubernetesManifestBuilder builder,
			CodeScopeName codeScopeName) throws SolmeRioException {
		String manifestContent = builder.build();
		parseLogEntries.addAll(builder.getParseLogEntries());
		storeFullManifest(kubernetesResourcePath, manifestContent);
		analyzeManifest(kubernetesResourcePath, manifestContent, codeScopeName);
	}

	// Created once per instance and kept across runs, since execute never resets the field; an
	// IOException becomes a SolmeRioException, which execute catches and which ends the run.
	private HelmCache getOrCreateHelmCache() throws SolmeRioException {
		if (helmCache == null) {
			try {
				helmCache = HelmCache.getOrCreate(getLockProvider());
			} catch (IOException e) {
				throw new SolmeRioException("Could not create helm cache directory: " + e.getMessage(), e);
			}
		}
		return helmCache;
	}

	// Removes state for files that are no longer roots: this partition's findings for every
	// Kubernetes key that is not a root Kustomization, Helm chart or static manifest, manifests of
	// deleted keys, and manifests and dependency entries of non-root Kustomization files.
	private void cleanup(List<String> allKubernetesKeys, Set<String> rootHelmCharts, Set<String> rootKustomizations,
			Set<String> staticManifests) throws StorageException {
		Set<String> rootFiles = CollectionUtils.unionSet(rootKustomizations, rootHelmCharts, staticManifests);
		Set<String> nonRootFiles = CollectionUtils.differenceSet(allKubernetesKeys, rootFiles);
		findingsIndex.removeFindingsForPartitionsAndPaths(partition, new ArrayList<>(nonRootFiles));
		List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
		kubernetesManifestIndex.removeKubernetesManifests(deletedKeysAsStrings);
		// Matched by suffix, so any non-root file whose name ends in kustomization.yaml counts,
		// including a name like my-kustomization.yaml.
		List<String> childKustomizations = nonRootFiles.stream().filter(
				key -> key.endsWith("kustomization.yaml")).toList();
		kubernetesManifestIndex.removeKubernetesManifests(childKustomizations);
		dependencyListIndex.removeDependencies(childKustomizations);
	}

	// For kustomization.yaml and Chart.yaml paths, gives the base class the stored built manifest,
	// the text the checks ran on, instead of the source file; other paths, and paths with no
	// stored manifest, get empty and fall back to the default.
	@Override
	protected Optional<BasicTokenElementInfo> overrideBasicTokenElementInfoForOffsetAndDeletions(String uniformPath)
			throws StorageException {
		if (!uniformPath.endsWith("kustomization.yaml")
				&& !uniformPath.endsWith("Chart.yaml")) {
			return Optional.empty();
		}
		TokenElementInfo elementInfoKubernetes = kubernetesManifestIndex.getKubernetesManifest(uniformPath);
		if (elementInfoKubernetes == null) {
			LOGGER.error("Did not find kubernetes manifest for {}", uniformPath);
			return Optional.empty();
		}
		return Optional.of(elementInfoKubernetes);
	}

	// Relies on getTokenElements returning a list aligned by index with the requested paths, with
	// null for paths lacking an element. Both fields are replaced on every call.
	private void loadKubernetesFiles(List<String> keys) throws StorageException {
		List<String> kubernetesFiles = CollectionUtils.filter(keys,
				KubeScoreFindingsSynchronizer::hasKubernetesFileExtension);
		List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(kubernetesFiles);
		codeScopeByKubernetesFile = new HashMap<>();
		kubernetesKeys = new LinkedHashSet<>();
		for (int i = 0; i < kubernetesFiles.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			if (tokenElement != null) {
				String uniformPath = kubernetesFiles.get(i);
				codeScopeByKubernetesFile.put(uniformPath,
						CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement));
				if (KubernetesLanguageDetector.isLikelyKubernetesContent(tokenElement.getText())) {
					kubernetesKeys.add(uniformPath);
				}
			}
		}
	}

	/** Returns whether the path has one of the file extensions of the Kubernetes language. */
	private static boolean hasKubernetesFileExtension(String uniformPath) {
		// Compares the whole extension returned by UniformPathUtils against each extension of the
		// Kubernetes language.
		return Arrays.stream(ELanguage.KUBERNETES.getFileExtensions())
				.anyMatch(extension -> extension.equals(UniformPathUtils.getExtension(uniformPath)));
	}

	// Runs both check runners on the same text; the kube-score runner gets the scope's CPU-limit
	// switch and enabled check list. Empty content runs no checks and marks the path skipped.
	private void analyzeManifest(String uniformPath, String manifestContent, CodeScopeName codeScopeName) {
		if (manifestContent.isEmpty()) {
			skippedKubernetesResources.add(uniformPath);
			return;
		}
		executeKubernetesChecks(new KubernetesMelnevoChecksRunner(), manifestContent, uniformPath, codeScopeName);
		executeKubernetesChecks(
				new KubernetesKubeScoreChecksRunner(disableCpuLimitCheck.getValue(codeScopeName),
						enabledKubeScoreChecks.getValue(codeScopeName)), manifestContent, uniformPath, codeScopeName);
	}

	private void executeKubernetesChecks(KubernetesChecksRunner runner, String fileContent, String uniformPath,
			CodeScopeName codeScopeName) {
		// Findings of both runners for one path are appended to the same list under its code
		// scope.
		List<IndexFinding> findings = runner.run(fileContent, uniformPath);
		findingsPerCodeScope.getOrComputeValue(codeScopeName,
				ignored -> new ListMap<>()).addAll(uniformPath, findings);
	}

	// Stores the manifest as a Kubernetes token element, which the offset override later returns;
	// empty content is replaced by MANIFEST_ERROR_CONTENT first.
	private void storeFullManifest(String uniformPath, String manifestContent) throws StorageException {
		if (manifestContent.isEmpty()) {
			manifestContent = MANIFEST_ERROR_CONTENT;
		}
		List<IToken> tokens = ScannerUtils.getTokens(manifestContent, ELanguage.KUBERNETES, uniformPath);
		try {
			// Tokens come from the Kubernetes scanner but are grouped by the line-based parser
			// into top-level entities; if parsing fails, the error is logged and nothing is
			// stored, so any earlier manifest for the path stays.
			List<ShallowEntity> shallowEntities = ShallowParserFactory.createParser(ELanguage.LINE).parseTopLevel(
					tokens);
			TokenElementInfo tokenElementInfo = new TokenElementInfo(
					uniformPath,
					ELanguage.KUBERNETES,
					false,
					manifestContent,
					CollectionUtils.emptyList(),
					CollectionUtils.emptyList(),
					tokens,
					shallowEntities);
			kubernetesManifestIndex.setKubernetesManifest(uniformPath, tokenElementInfo);
		} catch (ShallowParserException e) {
			LOGGER.error("Could not parse manifest in {}", uniformPath, e);
		}
	}

}
