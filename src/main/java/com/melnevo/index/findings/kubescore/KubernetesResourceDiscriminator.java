package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.core.utils.YamlUtils;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;

/**
 * Kubernetes resources can be created via different means: Directly with plain
 * YAML files, evaluated by e.g. Helm charts or customized via Kustomize. This
 * class provides some necessary means to discriminate the resources based on
 * their creation means.
 */
public class KubernetesResourceDiscriminator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The complete content index for the commit this discriminator is used in.
	 */
	private final TokenElementIndex contentIndex;

	/**
	 * Cache for loading the token infos for kubernetes index entries. It will cache
	 * the token info for the specified kubernetes path patterns.
	 */
	private final TokenElementIndexCache contentIndexCache;

	/** All uniform paths which are known kubernetes files. */
	private final List<String> allKubernetesKeys;

	/** The commit for which parse log entries are created. */
	private final CommitDescriptor schedulingCommit;

	/** Additional parsing errors which occurred during analysis. */
	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	public KubernetesResourceDiscriminator(TokenElementIndex contentIndex,
			TokenElementIndexCache contentIndexCache, CommitDescriptor schedulingCommit,
			List<String> allKubernetesKeys) {
		this.contentIndex = contentIndex;
		this.contentIndexCache = contentIndexCache;
		this.schedulingCommit = schedulingCommit;
		this.allKubernetesKeys = allKubernetesKeys;
	}

	/**
	 * @return A map from root kustomize overlay files to the files they affect. We
	 *         need to map files to their root overlay, since only roots will be
	 *         rendered.
	 */
	public @NonNull Map<String, Set<String>> getRootKustomizationsWithAffectedFiles() throws StorageException {
		// Kustomization files are processed in list order. A file marked as included in an earlier
		// root is skipped, and later roots remove earlier entries that they themselves include.
		List<String> allKustomizeKeys = CollectionUtils.filter(allKubernetesKeys, KubernetesUtils::isKustomization);

		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = new HashMap<>();
		// This set grows across iterations, so a kustomization reached from any root is never
		// treated as a root itself.
		Set<String> filesIncludedInOtherKustomzations = new HashSet<>();
		for (String kustomization : allKustomizeKeys) {
			if (filesIncludedInOtherKustomzations.contains(kustomization)) {
				// no root overlay finding necessary -> already known
				continue;
			}

			// shallow map: save files affected directly and indirectly
			Set<String> affectedFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
			// exclude own root overlay file for information gains
			affectedFiles.remove(kustomization);

			filesIncludedInOtherKustomzations.addAll(affectedFiles);
			// If a kustomization processed earlier was put in as a root but is now reached from
			// this one, it is demoted. Only the outermost overlay stays a key.
			affectedFiles.forEach(rootKustomizationsWithAffectedFiles::remove);

			rootKustomizationsWithAffectedFiles.put(kustomization, affectedFiles);
		}
		return rootKustomizationsWithAffectedFiles;
	}

	/**
	 * Helm Charts may have multiple levels containing a Chart.yaml or Chart.yml
	 * file. Furthermore, all children of a "root" Chart.yaml must be part of said
	 * Helm Chart. We will return here the top level Helm Charts (= root charts) and
	 * exclude all nested chart directories and their files.
	 *
	 * @return All {@code root} Helm Charts in a commit.
	 */
	public @NonNull Set<String> getRootHelmCharts() throws StorageException {
		// Several nested chart files can resolve to the same root, and the set removes the
		// duplicates.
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
	 * Retrieves all Kubernetes manifests which are not generated by Helm or
	 * Kustomize.
	 *
	 * @param rootKustomizationsWithAffectedFiles the root Kustomize roots of
	 *                                            manifests in the commit.
	 * @param rootHelmCharts                      the root Helm charts in the commit.
	 * @return All static kubernetes manifests.
	 */
	public @NonNull Set<String> getStaticManifests(Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
			Set<String> rootHelmCharts) {
		// Starts from every Kubernetes file and removes everything owned by a Helm chart or a
		// Kustomize root. What is left is rendered as a plain manifest.
		Set<String> staticManifests = new HashSet<>(allKubernetesKeys);

		for (String rootHelmChart : rootHelmCharts) {
			// The check is a directory prefix test, so every file anywhere below a root chart's
			// directory is removed, including nested charts.
			staticManifests = CollectionUtils.filterToSet(staticManifests,
					file -> !KubernetesUtils.isInHelmChartDirectory(file, rootHelmChart));
		}

		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFiles : rootKustomizationsWithAffectedFiles
				.entrySet()) {
			// Root overlay files are removed separately, because their affected-file sets leave
			// out the root itself.
			staticManifests.remove(rootKustomizationWithAffectedFiles.getKey());
			staticManifests.removeAll(rootKustomizationWithAffectedFiles.getValue());
		}

		return staticManifests;
	}

	/**
	 * Returns the chart file with the shortest path among all chart files above originalPath,
	 * which is the outermost chart. Returns null only if none exists, and that is logged.
	 */
	private @Nullable String findRootHelmChart(String originalPath) throws StorageException {
		List<String> candidates = new ArrayList<>();

		// Because we do not know if an object of interest is located in a chart
		// directory or an chart.yaml file we produce all possible candidates and
		// feed them to the index.

		// directories containing chart files must have a chart file themselves,
		// so we begin by storing the parent path.
		for (String parent = UniformPathUtils.getParentPath(originalPath); !parent.isEmpty(); parent = UniformPathUtils
				.getParentPath(parent)) {
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yaml"));
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yml"));
		}

		// The project root directory has an empty path and is not covered by the loop
		// above. Since the project root can be a helm chart directory, we manually
		// add this candidate.
		candidates.add("Chart.yaml");
		// Both extensions are checked at every level, since a chart may use either one.
		candidates.add("Chart.yml");

		Set<String> allCharts = contentIndex.getContainedUniformPaths(candidates);
		if (allCharts.isEmpty()) {
			LOGGER.error("Did not find any chart candidates for {}.", originalPath);
			return null;
		}

		// A shorter path means a chart higher up the tree. For example, "Chart.yaml" wins over
		// "a/Chart.yaml".
		return allCharts.stream().min(Comparator.comparingInt(String::length)).get();
	}

	/**
	 * Collects all files that a kustomization pulls in, including those reached through nested
	 * directory kustomizations, and the kustomization file itself. The shared visited set ends
	 * cycles and repeated visits with an empty result.
	 */
	private Set<String> getFilesAffectedByKustomization(String kustomizationUniformPath,
			Set<String> visited) throws StorageException {
		if (visited.contains(kustomizationUniformPath)) {
			return Collections.emptySet();
		}

		visited.add(kustomizationUniformPath);

		String kustomizationContent = KubernetesUtils.getContentForUniformPath(kustomizationUniformPath,
				contentIndexCache);
		try {
			Map<String, Object> parsedYaml = YamlUtils.readMap(kustomizationContent);
			Set<String> sources = KustomizationReader.getFilesForKustomization(kustomizationUniformPath,
					parsedYaml);
			Set<String> directories = getDirectories(sources);
			// Directory entries are replaced by the files of the kustomization inside them, so
			// only files remain in the result.
			sources.removeAll(directories);

			for (String directory : directories) {
				// "kustomization.yaml" is probed first, then "kustomization.yml".
				String kustomization = directory + "/kustomization.yaml";
				if (contentIndex.getTokenElement(kustomization) == null) {
					kustomization = directory + "/kustomization.yml";
				}
				if (contentIndex.getTokenElement(kustomization) != null) {
					sources.addAll(getFilesAffectedByKustomization(kustomization, visited));
				} else {
					LOGGER.warn("Interpreted as directory, but no kustomization.yaml found: {}", directory);
				}
			}
			// The file itself is added last, so callers that only want affected files have to
			// remove it again.
			sources.add(kustomizationUniformPath);
			return sources;
		} catch (JacksonException e) {
			// YAML that cannot be parsed becomes a parse log entry, and the file then contributes
			// nothing.
			parseLogEntries.add(KubernetesUtils.createParseLogEntry(e.getMessage(), kustomizationUniformPath, schedulingCommit));
			return Collections.emptySet();
		} catch (StorageException e) {
			LOGGER.error(e);
			return Collections.emptySet();
		}
	}

	private static Set<String> getDirectories(Set<String> sources) {
		// Any source without a file extension is treated as a directory.
		return sources.stream().filter(source -> UniformPathUtils.getExtension(source) == null)
				.collect(Collectors.toSet());
	}

	/** @return a list of parse log entries. */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}
}
