package com.melnevo.index.findings.kubescore;

import static com.melnevo.index.findings.kubescore.KubernetesUtils.executeKubernetesProcess;
import static com.melnevo.index.findings.kubescore.KubernetesUtils.getDirectoryPathPrefix;
import static com.melnevo.index.findings.kubescore.KubernetesUtils.loadConfiguredHelmExe;
import static org.solmerio.engine.resource.util.UniformPathUtils.concatenate;
import static org.solmerio.engine.resource.util.UniformPathUtils.getElementName;
import static org.solmerio.engine.resource.util.UniformPathUtils.getParentPath;
import static org.solmerio.engine.resource.util.UniformPathUtils.resolveRelativePath;
import static org.solmerio.lib.commons.collections.CollectionUtils.emptyList;
import static org.solmerio.lib.commons.collections.CollectionUtils.isNullOrEmpty;
import static org.solmerio.lib.commons.filesystem.FileSystemUtils.createFileRelativeToBaseDirectory;

import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityDependency;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.utils.TruststoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.jspecify.annotations.Nullable;

public class HelmChartBuilder extends KubernetesManifestBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used only to read the Chart.yaml text in build; file listings and file contents come from
	 * the inherited contentIndex.
	 */
	private final TokenElementIndexCache contentIndexCache;
	private final String helmChartPath;
	private final Pattern helmValueFilesRegexPattern;
	/**
	 * Folder relative to the chart directory that holds extra value files; null disables them.
	 */
	private final String helmValueFolder;
	/**
	 * Shared between builders; its lock provider serializes restore and store per dependency key.
	 */
	private final HelmCache helmCache;

	public HelmChartBuilder(TokenElementIndex contentIndex, TokenElementIndexCache contentIndexCache,
							CommitDescriptor schedulingCommit, String helmChartPath, String helmValueFolder,
							Pattern helmValueFilesRegexPattern, HelmCache helmCache,
							FunctionWithException<String, TemporaryDirectory, IOException> temporaryDirectoryFactory) {
		super(contentIndex, schedulingCommit, temporaryDirectoryFactory);
		this.contentIndexCache = contentIndexCache;
		this.helmChartPath = helmChartPath;
		this.helmValueFilesRegexPattern = helmValueFilesRegexPattern;
		this.helmValueFolder = helmValueFolder;
		this.helmCache = helmCache;
	}

	@Override
	public String build() throws SolmeRioException {
		String yamlContent = KubernetesUtils.getContentForUniformPath(
				helmChartPath,
				contentIndexCache
		);
		KubernetesEntity kubernetesEntity = KubernetesUtils.readEntityContent(
				helmChartPath, yamlContent);
		validateChartName(kubernetesEntity, helmChartPath);
		List<String> chartFiles = getHelmChartFiles(kubernetesEntity, helmChartPath);
		// A Chart.yaml that could not be parsed leaves this null, so computeDependencyKey returns
		// empty and the chart counts as having no dependencies.
		List<KubernetesEntityDependency> dependencies = null;
		if (kubernetesEntity != null) {
			dependencies = kubernetesEntity.getDependencies();
		}
		// Null when there are no dependencies or when any dependency is not from a remote
		// repository with an exact version.
		String dependencyKey = HelmCache.computeDependencyKey(dependencies).orElse(null);

		return getManifestFromHelmChart(contentIndex.getTokenElements(chartFiles),
				helmChartPath,
				dependencyKey,
				hasUncacheableDependencies(dependencyKey, dependencies)
		);
	}

	private static boolean hasUncacheableDependencies(@Nullable String dependencyKey,
													  @Nullable List<KubernetesEntityDependency> dependencies) {
		return dependencyKey == null && !isNullOrEmpty(dependencies);
	}

	private String getManifestFromHelmChart(List<TokenElementInfo> tokenElements,
											String uniformPath, @Nullable String dependencyKey,
											boolean hasUncacheableDependencies) throws SolmeRioException {
		// All chart files, value files, the CA bundle and the helm home live inside this directory
		// for the duration of the try block.
		try (TemporaryDirectory tempDirectory = temporaryDirectoryFactory.apply("kubernetes")) {
			// Prepare Helm chart in a temporary directory
			String chartDirectory = getParentPath(uniformPath);
			String tempPath = tempDirectory.getPath().toString();
			// Each file is written at its uniform path below tempPath, so local dependency charts
			// keep the same relative position to the chart as in the index.
			for (TokenElementInfo tokenElementInfo : tokenElements) {
				createFileRelativeToBaseDirectory(
						tempPath,
						tokenElementInfo.getUniformPath(),
						tokenElementInfo.getText()
				);
			}
			String tempChartDirectory = concatenate(
					tempPath,
					chartDirectory
			);

			Path tempChartPath = Paths.get(tempChartDirectory);
			// Restore cached dependencies first, so "helm template" can run without a dependency update.
			if (dependencyKey != null) {
				// The hit/miss result is not needed here: on a miss no charts/ directory exists,
				// helm template asks for a dependency build, and buildHelmChart resolves and
				// stores the dependencies.
				helmCache.restoreInto(dependencyKey, tempChartPath);
			}

			// Value files are resolved against the written copies in the temporary directory,
			// because helm runs on those copies.
			List<String> additionalValues = getAdditionalValueFiles(chartDirectory, tempDirectory.getPath().toFile(),
					helmValueFilesRegexPattern);

			// CA bundle in the temporary directory, passed to helm via "--ca-file".
			Path caBundle = TruststoreUtils.createCaBundleFile(tempDirectory.getPath());
			// "helm home" for the cache/config/data directories, passed to helm through env vars.
			Path helmHome = Files.createDirectories(tempDirectory.getPath().resolve("helm-home"));
			// Both commands are built up front; the dependency command runs only if the first
			// render asks for it.
			List<String> helmTemplateCommand = getHelmCommand(tempChartDirectory, additionalValues, caBundle);
			List<String> helmDependencyCommand = getHelmDependencyCommand(tempChartDirectory, caBundle);

			return buildHelmChart(helmTemplateCommand, helmDependencyCommand,
					dependencyKey, hasUncacheableDependencies,
					tempChartPath, helmHome
			);
		} catch (IOException e) {
			// Any I/O failure, including one from the cache or from helm execution, is wrapped
			// with its message kept.
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Arguments are ordered: executable, template, chart path, optional --ca-file, then one -f per
	 * value file in the order the index listed them; helm lets later -f files override earlier
	 * ones.
	 */
	private static List<String> getHelmCommand(String path, List<String> valueFiles, @Nullable Path caFilePath) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredHelmExe());
		command.add("template");
		command.add(path);
		addCaFilePath(command, caFilePath);

		for (String file : valueFiles) {
			command.add("-f");
			command.add(file);
		}
		return command;
	}

	/**
	 * With a null path no --ca-file flag is added and helm uses its default trust settings.
	 */
	private static void addCaFilePath(List<String> command, @Nullable Path caFilePath) {
		if (caFilePath != null) {
			command.add("--ca-file");
			command.add(caFilePath.toAbsolutePath().toString());
		}
	}

	private static List<String> getHelmDependencyCommand(String path, @Nullable Path caFilePath) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredHelmExe());
		command.add("dependency");
		command.add("update"); // will download all dependencies -> expected to be slow.
		command.add(path);
		addCaFilePath(command, caFilePath);

		return command;
	}

	private String buildHelmChart(
			List<String> helmTemplateCommand, List<String> helmDependencyCommand,
			@Nullable String dependencyKey, boolean hasUncacheableDependencies, Path chartDirectory, Path helmHome)
			throws IOException {
		// With a restored cache entry this first render is usually the only helm call.
		ExecutionResult result = runHelm(helmTemplateCommand, helmHome);

		String stderror = result.getStderr();

		// A library chart yields an empty manifest and nothing is logged.
		if (stderror.contains("library charts are not installable")) {
			// this causes errors, but is acceptable as this is just a library chart
			return "";
		}

		// Helm asks for "helm dependency build" when dependencies are missing: resolve them and render again.
		if (stderror.contains("helm dependency build")) {
			// Its result is kept for the stderr text and return code used below.
			ExecutionResult dependencyResult = runHelm(helmDependencyCommand, helmHome);
			// Re-render against the freshly resolved dependencies.
			result = runHelm(helmTemplateCommand, helmHome);
			stderror = result.getStderr();
			// The dependency error is appended only when the second render also failed, so a
			// successful re-render is not reported because of warnings from the update.
			if (!stderror.isEmpty() && !dependencyResult.getStderr().isEmpty()) {
				stderror += " | Error loading dependency charts: " + dependencyResult.getStderr();
			}
			// Cache the freshly resolved charts/ directory for the next time
			if (dependencyResult.getReturnCode() == 0 && dependencyKey != null) {
				try {
					helmCache.store(dependencyKey, chartDirectory);
				} catch (IOException e) {
					LOGGER.warn("Failed to populate helm dependency cache for {}", helmChartPath, e);
				}
			}
			// Counted only when an update was actually needed, so an uncacheable chart that
			// renders without one is not counted.
			if (hasUncacheableDependencies) {
				helmCache.recordUncacheable();
			}

		}

		String stdout = result.getStdout();

		// Errors are logged, but stdout is returned anyway, which may be empty or partial.
		if (!stderror.isEmpty()) {
			logManifestBuildError(LOGGER, stdout, stderror, helmChartPath);
		}

		return stdout;
	}

	/**
	 * Runs {@code command} with the helm cache/config/data homes pointed at {@code helmHome} (see
	 * {@link #applyHelmEnvironment}).
	 */
	private static ExecutionResult runHelm(List<String> command, Path helmHome) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		applyHelmEnvironment(builder, helmHome);
		return executeKubernetesProcess(builder, null);
	}

	/**
	 * Clears any inherited {@code HELM_*} settings and points the cache/config/data homes of {@code builder} at
	 * {@code helmHome}, so helm does not write into the default locations in the user's home directory.
	 */
	private static void applyHelmEnvironment(ProcessBuilder builder, Path helmHome) {
		Map<String, String> env = builder.environment();
		// Inherited HELM_* variables are removed first so none of them can override or add to the
		// three homes set below.
		env.keySet().removeIf(key -> key.startsWith("HELM_"));
		env.put("HELM_CACHE_HOME", helmHome.resolve("cache")
				.toAbsolutePath()
				.toString());
		env.put("HELM_CONFIG_HOME", helmHome.resolve("config")
				.toAbsolutePath()
				.toString());
		env.put("HELM_DATA_HOME", helmHome.resolve("data")
				.toAbsolutePath()
				.toString());
	}

	private List<String> getAdditionalValueFiles(String chartDirectory, File tempDirectory,
												 Pattern helmValueFilesRegexPattern) throws StorageException {
		// Without a configured value folder helm renders with the chart's own values only.
		if (helmValueFolder == null) {
			return emptyList();
		}
		String valueFolderPath = concatenate(
				chartDirectory,
				helmValueFolder
		);
		// Lists index entries under the value folder, keeps those whose file name alone matches
		// the pattern, and maps each to an absolute path in the temporary directory; for example a
		// pattern values-.*\.yaml keeps values-prod.yaml but not README.md.
		return contentIndex.getEntriesByPathPrefix(getDirectoryPathPrefix(valueFolderPath)).stream()
				.map(ImmutablePair::getFirst)
				.filter(path -> helmValueFilesRegexPattern.matcher(getElementName(path)).matches())
				.map(path ->
						concatenate(
								tempDirectory.toPath().toAbsolutePath().toString(),
								path
						)).toList();
	}

	/**
	 * Retrieves all file paths within a Helm chart's directory and its local dependencies.
	 *
	 * @param entity      the Kubernetes entity to analyze for dependencies
	 * @param uniformPath the path of the chart.yaml file
	 * @return a list of uniform paths for all files in the chart directory and local dependencies
	 */
	private List<String> getHelmChartFiles(KubernetesEntity entity, String uniformPath) throws StorageException {
		String chartDirectory = getParentPath(uniformPath);
		// Includes every indexed path under the chart directory, not just templates, so helpers,
		// subcharts and value files are all written out.
		List<String> chartFiles = contentIndex.getUniformPathsStartingWith(getDirectoryPathPrefix(chartDirectory));
		List<String> pathsOfLocalDependencyCharts = getPathsOfLocalDependencyCharts(entity, uniformPath);
		for (String pathOfLocalDependencyChart : pathsOfLocalDependencyCharts) {
			// A local dependency nested inside the chart directory contributes its paths a second
			// time.
			chartFiles.addAll(contentIndex.getUniformPathsStartingWith(
					getDirectoryPathPrefix(pathOfLocalDependencyChart)));
		}
		return chartFiles;
	}

	private static List<String> getPathsOfLocalDependencyCharts(KubernetesEntity entity, String uniformPath) {
		if (entity == null) {
			return emptyList();
		}
		List<KubernetesEntityDependency> dependencies = entity.getDependencies();
		if (dependencies == null) {
			return emptyList();
		}
		List<String> localDependencyPaths = new ArrayList<>();
		String prefix = "file://";
		for (KubernetesEntityDependency dependency : dependencies) {
			String repository = dependency.getRepository();
			if (repository != null && repository.startsWith(prefix)) {
				String repositoryPath = repository.substring(prefix.length());
				String resolvedRepositoryPath = resolveRelativePath(uniformPath, repositoryPath);
				localDependencyPaths.add(resolvedRepositoryPath);
			}
		}
		return localDependencyPaths;
	}

	private static void validateChartName(@Nullable KubernetesEntity entity, String helmChartPath) {
		String folderName = getElementName(getParentPath(helmChartPath));
		// An empty folder name, as for a Chart.yaml at the root, skips every check.
		if (folderName.isEmpty()) {
			return;
		}

		if (entity == null) {
			LOGGER.error("Could not parse Helm chart in '{}'.", folderName);
			return;
		}

		String nameFromChartYaml = entity.getName();
		if (nameFromChartYaml == null) {
			LOGGER.error("Required property 'name' not found for Helm chart in '{}'.", folderName);
		} else if (!nameFromChartYaml.equals(folderName)) {
			LOGGER
					.warn("Chart name '{}' does not match folder name '{}'.", nameFromChartYaml, folderName);
		}
	}
}
