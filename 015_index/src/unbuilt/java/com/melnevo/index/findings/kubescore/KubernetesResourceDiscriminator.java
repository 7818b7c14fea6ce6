package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/**
 * This class takes all Kubernetes related files and sorts them out according to either being root kustomizations,
 * root Helm charts or static manifests.
 */
public class KubernetesResourceDiscriminator {

	private final TokenElementIndex contentIndex;
	private final TokenElementIndexCache contentIndexCache;
	private final CommitDescriptor schedulingCommit;
	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	private final List<String> allKubernetesKeys;

	public KubernetesResourceDiscriminator(TokenElementIndex contentIndex, TokenElementIndexCache contentIndexCache,
			CommitDescriptor schedulingCommit, List<String> allKubernetesKeys) {
		this.contentIndex = contentIndex;
		this.contentIndexCache = contentIndexCache;
		this.schedulingCommit = schedulingCommit;
		this.allKubernetesKeys = allKubernetesKeys;
	}

	/**
	 * Brings all Kustomization files into a reduced list based on their recursive imports. The keys are the root
	 * kustomization files with all sources affected by them. Therefore, there is no overlap between the inputs of two kustomizations.
	 */
	public @NonNull Map<String, Set<String>> getRootKustomizationsWithAffectedFiles() throws StorageException {
		// Only files whose name without extension is exactly "kustomization" are treated as
		// kustomizations, so "kustomization.yaml" and "kustomization.yml" both qualify.
		List<String> allKustomizeKeys = CollectionUtils.filter(allKubernetesKeys, KubernetesUtils::isKustomization);
		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = new HashMap<>();
		Set<String> filesIncludedInOtherKustomzations = new HashSet<>();
		for (String kustomization : allKustomizeKeys) {
			// A kustomization already pulled in by an earlier root is not a root itself, but this
			// depends on iteration order; one visited later still gets evicted below.
			if (filesIncludedInOtherKustomzations.contains(kustomization)) {
				continue;
			}
			Set<String> affectedFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
			// The walk adds the starting file to its own result, so it is dropped here to keep a
			// root from listing itself as affected.
			affectedFiles.remove(kustomization);
			filesIncludedInOtherKustomzations.addAll(affectedFiles);
			// Any earlier root that this kustomization reaches is demoted: its entry is removed
			// because it is now covered by the new root's file set.
			affectedFiles.forEach(rootKustomizationsWithAffectedFiles::remove);
			rootKustomizationsWithAffectedFiles.put(kustomization, affectedFiles);
		}

		return rootKustomizationsWithAffectedFiles;
	}

	/**
	 * Brings all helm charts to a root Helm chart level that is actually managed on its own.
	 */
	public @NonNull Set<String> getRootHelmCharts() throws StorageException {
		List<String> allHelmChartKeys = CollectionUtils.filter(allKubernetesKeys, KubernetesUtils::isHelmChart);
		Set<String> rootHelmCharts = new HashSet<>();
		for (String key : allHelmChartKeys) {
			String rootHelmChart = findRootHelmChart(key);
			if (rootHelmChart != null) {
				rootHelmCharts.add(rootHelmChart);
			}
		}
		return rootHelmCharts;
	}

	/**
	 * The remaining Kubernetes resource files, that are not planned to be included in Helm charts or Kustomizations
	 * can still be checked but they cannot be summarized to collected inputs.
	 */
	public @NonNull Set<String> getStaticManifests(Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
			Set<String> rootHelmCharts) {
		// Starts from every Kubernetes file and subtracts what Helm charts and kustomizations
		// already cover; whatever is left is checked standalone.
		Set<String> staticManifests = new HashSet<>(allKubernetesKeys);

		for (String rootHelmChart : rootHelmCharts) {
			// Prefix match on the chart's directory, so for chart "a/Chart.yaml" every file under
			// "a/" is removed, but not "ab/x.yaml". A chart at the top level has an empty
			// parent and removes everything.
			String chartDirectory = UniformPathUtils.getParentPath(rootHelmChart);
			staticManifests = CollectionUtils.filterToSet(staticManifests, file ->
					!file.startsWith(chartDirectory.isEmpty() ? chartDirectory : chartDirectory + "/"));
		}

		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFiles : rootKustomizationsWithAffectedFiles.entrySet()) {
			staticManifests.remove(rootKustomizationWithAffectedFiles.getKey());
			staticManifests.removeAll(rootKustomizationWithAffectedFiles.getValue());
		}

		return staticManifests;
	}

	/**
	 * Finds the uniform path to the Chart.yaml in the parent directory of the given path that defines the root of the Helm
	 * chart.
	 */
	private @Nullable String findRootHelmChart(String originalPath) throws StorageException {
		List<String> candidates = new ArrayList<>();
		String parent = UniformPathUtils.getParentPath(originalPath);
		// Collects Chart.yaml and Chart.yml for every ancestor directory, e.g. "a/b/t.yaml" yields
		// candidates in "a/b", "a" and the top level.
		while (!parent.isEmpty()) {
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yaml"));
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yml"));
			parent = UniformPathUtils.getParentPath(parent);
		}
		candidates.add("Chart.yaml");
		candidates.add("Chart.yml");
		Set<String> allCharts = contentIndex.getContainedUniformPaths(candidates);
		if (allCharts.isEmpty()) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					("Error. Did not find any chart candidates for'" + originalPath) + ".", originalPath,
					schedulingCommit, 0));
			return null;
		}
		// The shortest existing path is the chart closest to the top, so nested subcharts resolve
		// to their outermost chart.
		return allCharts.stream().min(Comparator.comparingInt(String::length)).get();
	}

	/**
	 * Get all files affected by a specific kustomization file. This method recursively resolves the graph of all files
	 * directly or indirectly affected by the given kustomization.
	 */
	private Set<String> getFilesAffectedByKustomization(String kustomizationUniformPath, Set<String> visited)
			throws StorageException {
		// The shared visited set stops cycles between kustomizations that include each other; a
		// repeat visit contributes nothing.
		if (visited.contains(kustomizationUniformPath)) {
			return Collections.emptySet();
		}
		visited.add(kustomizationUniformPath);

		String kustomizationContent = KubernetesUtils.getContentForUniformPath(kustomizationUniformPath, contentIndexCache);

		try {
			Map<String, Object> parsedYaml = new Yaml().load(kustomizationContent);
			Set<String> sources = KustomizationReader.getFilesForKustomization(kustomizationUniformPath, parsedYaml);

			// We differentiate between directories for further evaluation and files that count as actual inputs.
			Set<String> directories = getDirectories(sources);
			// Directories are not inputs themselves; they are only followed to the kustomization
			// file inside them.
			sources.removeAll(directories);

			for (String directory : directories) {
				// "kustomization.yaml" is looked up first, then "kustomization.yml".
				String kustomization = directory + "/kustomization.yaml";
				if (contentIndex.getTokenElement(kustomization) == null) {
					kustomization = directory + "/kustomization.yml";
				}
				if (contentIndex.getTokenElement(kustomization) != null) {
					sources.addAll(getFilesAffectedByKustomization(kustomization, visited));
				} else {
					parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
							"Error! Interpreted as directory, but no kustomization.yaml found: " + directory, kustomizationUniformPath, schedulingCommit,
							0));
				}

			}

			sources.add(kustomizationUniformPath);
			return sources;
		} catch (ScannerException | ParserException | StorageException e) {
			parseLogEntries
					.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Error checking file content: " + e,
							kustomizationUniformPath, schedulingCommit, 0));
			// On unreadable YAML or storage failure the result is empty, so the caller then treats
			// this kustomization as a root with no affected files.
			return Collections.emptySet();
		}
	}

	private static Set<String> getDirectories(Set<String> sources) {
		// Anything without a file extension counts as a directory reference.
		return sources.stream()
				.filter(source -> UniformPathUtils.getExtension(source) == null)
				.collect(Collectors.toSet());
	}

	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

}
