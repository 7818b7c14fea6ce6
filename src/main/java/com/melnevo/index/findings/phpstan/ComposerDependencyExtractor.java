/*
 * Prepares PHP Composer dependencies for a PHPStan analysis. It finds indexed composer.json files
 * at the root or in any ancestor directory of the files to analyze, writes each one below a given
 * root path and runs composer install there. It returns the path of the composer file that covers
 * the most analyzed files. When an install fails, the parsed JSON tree is edited to drop the
 * dependencies and repository URLs named in the failure, then rewritten and installed again, until
 * it succeeds or nothing more can be removed. A failure for one composer file is logged and does
 * not stop the others.
 */
package com.melnevo.index.findings.phpstan;

import com.melnevo.index.configuration.tools.PHPStanConfiguration;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

class ComposerDependencyExtractor {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The same relative cache path is passed to every install run.
	 */
	private static final Path COMPOSER_CACHE_DIR = Path.of("composer-cache");
	static final String COMPOSER_FILE_NAME = "composer.json";

	/**
	 * Looks up candidate composer files by uniform path.
	 */
	private final TokenElementIndexCache indexCache;

	public ComposerDependencyExtractor(TokenElementIndexCache indexCache) {
		this.indexCache = indexCache;
	}

	public Optional<Path> prepareComposerDependencies(Path rootPath,
													  Collection<TokenElementInfo> tokenElementsToAnalyze) throws StorageException {
		List<TokenElementInfo> composerFiles = findComposerJsonFiles(tokenElementsToAnalyze);
		// Without composer files no installation is attempted and no root is returned.
		if (composerFiles.isEmpty()) {
			return Optional.empty();
		}
		LOGGER.info("Found the following composer file locations: {}",
				() -> composerFiles.stream()
						.map(BasicTokenElementInfo::getUniformPath).collect(Collectors.joining(", ")));

		// This check comes after the search, so the found locations are logged even when composer
		// is missing.
		if (!PHPStanConfiguration.isComposerAvailable()) {
			LOGGER.warn("Skipping composer execution, as composer is not available on system");
			return Optional.empty();
		}

		for (TokenElementInfo composerElementInfo : composerFiles) {
			try {
				// The content comes from the indexed text rather than from disk, and the parsed
				// tree is what later retries modify.
				JsonNode composerRootNode = JsonUtils.getJsonMapper().readTree(composerElementInfo.getText());
				// Resolving the uniform path against rootPath places the written file at the same
				// relative location below the root.
				Path composerFile = rootPath.resolve(composerElementInfo.getUniformPath());
				LOGGER.info("Preparing composer for: {}", composerElementInfo.getUniformPath());
				runComposer(composerRootNode, composerFile);
			} catch (SolmeRioException | JacksonException | IOException e) {
				LOGGER.error("Failed to execute composer on: {}", composerElementInfo.getUniformPath(), e);
			}
		}

		// The best root is returned even if every composer run failed; composerFiles is non-empty
		// here.
		return Optional.of(findBestRootComposerFiler(tokenElementsToAnalyze, composerFiles))
				.map(BasicTokenElementInfo::getUniformPath).map(rootPath::resolve);
	}

	/**
	 * The best is the root with the most associated analyze files.
	 */
	private static TokenElementInfo findBestRootComposerFiler(Collection<TokenElementInfo> tokenElementsToAnalyze,
															  List<TokenElementInfo> composerFiles) {
		// With a single candidate no counting is needed.
		if (composerFiles.size() == 1) {
			return composerFiles.getFirst();
		}
		Map<TokenElementInfo, Long> rootMapping = new HashMap<>();
		for (TokenElementInfo composerFile : composerFiles) {
			// The directory holding the composer file, e.g. "a" for "a/composer.json".
			UniformPath composerPath = UniformPathCompatibilityUtil.convert(composerFile.getUniformPath()).getParent();
			// Counts analyzed files below that directory; with a/x.php, a/y.php and b/z.php,
			// "a/composer.json" scores 2 and "b/composer.json" scores 1.
			rootMapping.put(composerFile, tokenElementsToAnalyze.stream().filter(
					tokenElementInfo -> composerPath.hasDescendant(UniformPathCompatibilityUtil.convert(tokenElementInfo.getUniformPath()))
			).count());
		}

		// Between equal counts the first entry in HashMap iteration order wins, which is
		// unspecified; orElseThrow cannot fail because the map has at least two entries.
		return rootMapping.entrySet().stream().max(Comparator.comparingLong(Map.Entry::getValue))
				.map(Map.Entry::getKey).orElseThrow();
	}

	private List<TokenElementInfo> findComposerJsonFiles(
			Collection<TokenElementInfo> tokenElementsToAnalyze)
			throws StorageException {
		// For a/b/c.php the parent a/b yields a/b/composer.json and a/composer.json, while the
		// root composer.json is added once up front; distinct removes repeats from files sharing
		// directories.
		List<UniformPath> possibleComposerLocations = Stream.concat(Stream.of(UniformPath.ofSegments(COMPOSER_FILE_NAME)),
				tokenElementsToAnalyze.stream().map(BasicTokenElementInfo::getUniformPath)
						.map(UniformPathCompatibilityUtil::convert).map(UniformPath::getParent).<UniformPath>mapMulti((path, downstream) -> {
							// Stops before the root, whose candidate was already added.
							while (!path.isRoot()) {
								downstream.accept(path);
								path = path.getParent();
							}
						}).map(path -> path.resolve(COMPOSER_FILE_NAME))
		).distinct().toList();

		// The cache yields null for candidates with no indexed element, and those are dropped.
		return indexCache.getTokenElementInfos(possibleComposerLocations).stream()
				.filter(Objects::nonNull).toList();
	}

	private static void runComposer(JsonNode rootNode, Path filePath) throws SolmeRioException, IOException {
		// The target directory below the root may not exist yet.
		Files.createDirectories(filePath.getParent());

		boolean shouldTryAgain;
		do {
			// Rewritten on each pass because failure handling edits rootNode, so the file on disk
			// always matches the tree being tried.
			Files.writeString(filePath, rootNode.toString());
			// Composer runs in the directory of the composer file it installs.
			ComposerExecutor.IComposerInstallResult result = ComposerExecutor.runComposerInstall(filePath.getParent(),
					COMPOSER_CACHE_DIR);
			LOGGER.debug("Executed composer using composer.json:\n{}\n\nwith result: {}", rootNode::toPrettyString, () -> result);

			// The switch has no default, so it compiles only while these two cases cover every
			// result type.
			shouldTryAgain = switch (result) {
				case ComposerExecutor.IComposerInstallResult.Success ignored -> false;
				// Every retry removes at least one entry from a finite tree that only shrinks, so
				// the loop ends.
				case ComposerExecutor.IComposerInstallResult.Failure failure -> handleComposerFailure(failure, rootNode);
			};

		} while (shouldTryAgain);
	}

	/**
	 * Tries to remove failing dependencies and repositories.
	 *
	 * @return true if changes were done to try again
	 */
	@VisibleForTesting
	static boolean handleComposerFailure(ComposerExecutor.IComposerInstallResult.Failure failure, JsonNode composerRootNode) {
		boolean hasChanges = false;
		// Using |= instead of || makes both handlers run even when the first one already changed
		// something.
		hasChanges |= handleFailedDependencies(composerRootNode, failure.failingDependencies());
		hasChanges |= handleFailedRepositories(composerRootNode, failure.invalidRepositories());

		if (!hasChanges) {
			LOGGER.warn("Failed to get a working composer setup.\nLast failure: {}\nLast composer.json:\n{}", failure::toString, composerRootNode::toPrettyString);
		}
		return hasChanges;
	}

	/**
	 * Tries to remove failing dependencies.
	 *
	 * @return true if changes were done to try again
	 */
	private static boolean handleFailedDependencies(JsonNode composerRootNode, Set<String> failingDependencies) {
		if (failingDependencies.isEmpty()) {
			return false;
		}

		Set<String> deletedDependencies = new LinkedHashSet<>();
		// A dependency may be declared in either section, so both are searched.
		for (String requireDirective : List.of("require", "require-dev")) {
			ObjectNode requireNode = composerRootNode.withObject(requireDirective);
			if (requireNode == null) {
				continue;
			}

			for (String failingDependency : failingDependencies) {
				JsonNode dependencyNode = requireNode.remove(failingDependency);
				if (dependencyNode != null) {
					// The set records each name once, even if it was removed from both sections.
					deletedDependencies.add(failingDependency);
				}
			}
		}

		LOGGER.info("Removed failing dependencies: {}", deletedDependencies);
		// Names that the failure reports but the file does not contain do not count as a change,
		// so they cannot cause endless retries.
		return !deletedDependencies.isEmpty();
	}

	private static boolean handleFailedRepositories(JsonNode composerRootNode, Set<String> invalidRepositories) {
		if (invalidRepositories.isEmpty()) {
			return false;
		}
		Set<String> removedRepositories = new LinkedHashSet<>();

		// Removing through the iterator allows deleting entries while walking the array.
		Iterator<JsonNode> iter = composerRootNode.withArray("repositories").iterator();
		while (iter.hasNext()) {
			JsonNode repositoryNode = iter.next();
			JsonNode urlNode = repositoryNode.get("url");
			// Some repository types (e.g. "package") have no URL
			if (urlNode == null) {
				continue;
			}
			String repositoryUrl = urlNode.asString();
			// Repositories are matched by the exact URL string the failure reports.
			if (invalidRepositories.contains(repositoryUrl)) {
				iter.remove();
				removedRepositories.add(repositoryUrl);
			}
		}

		LOGGER.info("Removed failing repositories: {}", removedRepositories);
		return !removedRepositories.isEmpty();
	}
}
