package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityDependency;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/**
 * Renders kubernetes manifests from a helm chart by executing a helm command-line tool. Helm charts can have different
 * config values located in different values files. We pass all values files from the configured values folder of the
 * chart that match the configured pattern. This yields one kubernetes manifest.
 */
public class HelmChartBuilder extends KubernetesManifestBuilder {

	/**
	 * Read through KubernetesUtils to get the chart file's text for the name check and for parsing
	 * dependencies.
	 */
	private final TokenElementIndexCache contentIndexCache;
	/**
	 * Uniform path of the chart file itself; its parent folder is treated as the chart directory.
	 */
	private final String helmChartPath;
	private final Pattern helmValueFilesRegexPattern;
	/**
	 * Folder relative to the chart directory that is searched for extra values files; null
	 * disables the search.
	 */
	private final String helmValueFolder;

	public HelmChartBuilder(
			TokenElementIndex contentIndex,
			TokenElementIndexCache contentIndexCache,
			CommitDescriptor schedulingCommit,
			String helmChartPath,
			String helmValueFolder,
			Pattern helmValueFilesRegexPattern
	) {
		super(contentIndex, schedulingCommit);
		this.contentIndexCache = contentIndexCache;
		this.helmChartPath = helmChartPath;
		this.helmValueFilesRegexPattern = helmValueFilesRegexPattern;
		this.helmValueFolder = helmValueFolder;
	}

	@Override
	public String build() throws SolmeRioException {
		// A failed check only adds a log entry, so the build continues with the render either way.
		validateChartName(helmChartPath);

		List<String> chartFiles = getHelmChartFiles(helmChartPath);
		return getManifestFromHelmChart(contentIndex.getTokenElements(chartFiles), helmChartPath);
	}

	/**
	 * Tries to generate a manifest from a helm chart by writing the chart files to a temporary directory and running
	 * helm on it.
	 */
	private String getManifestFromHelmChart(List<TokenElementInfo> tokenElements, String uniformPath)
			throws SolmeRioException {
		try {
			// try-with-resources deletes the temp copy once helm has finished; the manifest is
			// returned as a string first, so nothing refers to the directory afterwards.
			try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("kubernetes")) {
				String chartDirectory = UniformPathUtils.getParentPath(uniformPath);
				String tempPath = tempDirectory.getPath().toString();
				for (TokenElementInfo tokenElementInfo : tokenElements) {
					FileSystemUtils.createFileRelativeToBaseDirectory(tempPath, tokenElementInfo.getUniformPath(),
							tokenElementInfo.getText());
				}
				String tempChartDirectory = UniformPathUtils.concatenate(tempPath, chartDirectory);

				// Paths come from the index but are rewritten to absolute paths inside the temp
				// copy, where helm can read them.
				List<String> additionalValueFiles =
						getAdditionalValueFiles(chartDirectory, tempDirectory.getPath().toFile(),
								helmValueFilesRegexPattern);
				List<String> helmTemplateCommand = getHelmCommand(tempChartDirectory, additionalValueFiles);
				List<String> helmDependencyCommand = getHelmDependencyCommand(tempChartDirectory);
				return buildHelmChart(helmTemplateCommand, helmDependencyCommand, uniformPath);
			}
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * For value files a.yaml and b.yaml this builds: helm template <dir> -f a.yaml -f b.yaml,
	 * keeping the index order of the files.
	 */
	private static List<String> getHelmCommand(String path, List<String> valueFiles) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredHelmExe());
		command.add("template");
		command.add(path);
		for (String file : valueFiles) {
			command.add("-f");
			command.add(file);
		}
		return command;
	}

	private static List<String> getHelmDependencyCommand(String path) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredHelmExe());
		command.add("dependency");
		command.add("update");
		command.add(path);
		return command;
	}

	private String buildHelmChart(List<String> helmTemplateCommand, List<String> helmDependencyCommand,
								  String uniformPath) throws IOException {
		ProcessUtils.ExecutionResult result = KubernetesUtils.executeKubernetesProcess(helmTemplateCommand);
		String error = result.getStderr();
		// Library charts cannot be rendered, so an empty manifest is returned and no log entry is
		// written.
		if (error.contains("library charts are not installable")) {
			return "";
		}
		// This stderr text means dependency charts are missing; only this case triggers the
		// dependency update and a second render.
		if (error.contains("helm dependency build")) {
			// Dependency charts are missing: update them and render the chart again
			ProcessUtils.ExecutionResult tmpResult = KubernetesUtils.executeKubernetesProcess(helmDependencyCommand);
			result = KubernetesUtils.executeKubernetesProcess(helmTemplateCommand);
			error = result.getStderr();
			// The dependency update's stderr is appended only when the second render also fails,
			// so a successful retry leaves no log entry.
			if (!error.isEmpty() && !tmpResult.getStderr().isEmpty()) {
				error = error + " | Error loading dependency charts: " + tmpResult.getStderr();
			}
		}
		if (!error.isEmpty()) {
			parseLogEntries.add(KubernetesUtils.createParseLogEntry(error, uniformPath, schedulingCommit));
		}
		// stdout is returned even when stderr was logged, so a render with warnings still yields
		// its output.
		return result.getStdout();
	}

	private List<String> getAdditionalValueFiles(String chartDirectory, File tempDirectory,
																 Pattern helmValueFilesRegexPattern) throws StorageException {
		// Without a configured folder no -f flags are added, and helm falls back to the chart's
		// own defaults.
		if (helmValueFolder == null) {
			return CollectionUtils.emptyList();
		}
		String prefix;
		// An empty chart directory means the chart sits at the root, so the folder name is used as
		// the prefix unchanged.
		if (!chartDirectory.isEmpty()) {
			prefix = UniformPathUtils.concatenate(chartDirectory, helmValueFolder);
		} else {
			prefix = helmValueFolder;
		}
		// The pattern is matched against the file name only; for example, the pattern
		// values-.*\.yaml keeps values-prod.yaml and drops secrets.yaml.
		return contentIndex
				.getEntriesByPathPrefix(prefix)
				.stream().map(ImmutablePair::getFirst)
				.filter(path -> helmValueFilesRegexPattern.matcher(UniformPathUtils.getElementName(path)).matches())
				.map(path -> UniformPathUtils.concatenate(tempDirectory.toPath().toAbsolutePath().toString(), path))
				.toList();
	}

	private List<String> getHelmChartFiles(String uniformPath) throws StorageException {
		String parent = UniformPathUtils.getParentPath(uniformPath);
		// The prefix is the chart directory, so the chart file, templates and values files are all
		// included.
		List<String> chartFiles = contentIndex.getUniformPathsStartingWith(parent);
		List<String> pathsOfLocalDependencyCharts = getPathsOfLocalDependencyCharts(uniformPath);

		for (String pathOfLocalDependencyChart : pathsOfLocalDependencyCharts) {
			chartFiles.addAll(contentIndex.getUniformPathsStartingWith(pathOfLocalDependencyChart));
		}

		return chartFiles;
	}

	/**
	 * Tries to parse the chart.yaml as an entity. If it finds local dependencies contained in the entity, it will return
	 * the paths of these dependencies by resolving these paths as relative paths from the chart.yaml path.
	 */
	private List<String> getPathsOfLocalDependencyCharts(String uniformPath) throws StorageException {
		String yamlContent = KubernetesUtils.getContentForUniformPath(uniformPath, contentIndexCache);
		KubernetesEntity entity = KubernetesUtils.readEntityContent(uniformPath, yamlContent);
		// Content that cannot be read as an entity yields no dependencies rather than an error.
		if (entity == null) {
			return CollectionUtils.emptyList();
		}

		List<KubernetesEntityDependency> dependencies = entity.getDependencies();
		if (dependencies == null) {
			return CollectionUtils.emptyList();
		}
		List<String> localDependencyPaths = new ArrayList<>();
		String prefix = "file://";
		for (KubernetesEntityDependency dependency : dependencies) {
			String repository = dependency.getRepository();
			if (repository != null && repository.startsWith(prefix)) {
				String repositoryPath = repository.substring(prefix.length());
				String resolvedRepositoryPath = UniformPathUtils.resolveRelativePath(uniformPath, repositoryPath);
				localDependencyPaths.add(resolvedRepositoryPath);
			}
		}
		return localDependencyPaths;
	}

	private void validateChartName(String helmChartPath) throws StorageException {
		String folderName = UniformPathUtils.getElementName(UniformPathUtils.getParentPath(helmChartPath));
		// A chart at the root has no folder name to compare, so the check is skipped.
		if (folderName.isEmpty()) {
			return;
		}
		String content = KubernetesUtils.getContentForUniformPath(helmChartPath, contentIndexCache);
		Map<String, Object> parsedYaml;
		try {
			// SafeConstructor limits loading to standard YAML types; the cast assumes the
			// document's top level is a mapping.
			parsedYaml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(content);
		} catch (ParserException | ScannerException e) {
			// Invalid YAML is logged with position 0 and ends the check without a name comparison.
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Error loading yaml: " + e, helmChartPath,
					schedulingCommit, 0));
			return;
		}
		// An empty document loads as null, and the warning then reports the name as 'null'.
		String nameFromChartYaml = parsedYaml == null ? null : (String) parsedYaml.get("name");
		if (!folderName.equals(nameFromChartYaml)) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					"Warning. Chart name '" + nameFromChartYaml + "' does not match folder name '" + folderName + "'.",
					helmChartPath, schedulingCommit, 0));
		}
	}

}
