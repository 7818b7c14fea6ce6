/*
 * Keeps a package-name-to-folder index in step with the pubspec.yaml files in the token element
 * index's delta. Each run first removes index entries belonging to deleted pubspec files. It then
 * parses every added or changed pubspec, reads its top-level "name" string, and stores that name
 * against the file's path with "pubspec.yaml" replaced by "lib". Files without a token element,
 * unparsable YAML and names that are not strings add no entry.
 */
package com.melnevo.index.dependencies.dart;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.utils.YamlUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

import tools.jackson.core.JacksonException;

/**
 * Transforms package name found in pubspec.yaml to the path of the implementation.
 */
public class DartPubSpecPathsSynchronizer extends ChangeProcessorAnalysisStep {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String DEFAULT_SRC_LIB_FOLDER = "lib";

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DartPackagePathsIndex dartPackagePathsIndex;

	@Override
	public void execute() throws StorageException {
		// Only keys whose last path element is exactly pubspec.yaml are processed; the delta's
		// other keys are ignored.
		List<String> addedOrChangedPubspecYamlFiles = filterPubSpecFiles(delta.getAddedOrChangedKeysAsStrings());
		// Removals run before the new pairs are stored below, so they cannot drop entries written
		// in this run.
		handlePubspecYamlDeletions();
		try {
			// Pairs are collected first and written to the index in one call after the loop.
			PairList<String, String> packageNameToUniformPath = new PairList<>();
			for (String path : addedOrChangedPubspecYamlFiles) {
				BasicTokenElementInfo tokenElement = inputIndex.getTokenElement(path);
				if (tokenElement == null) {
					LOGGER.warn("Encountered file without content, skipping: {}", path);
					continue;
				}

				String fileContent = tokenElement.getText();
				Map<String, Object> pubSpec = parseYamlFile(tokenElement.getUniformPath(), fileContent);
				// The instanceof pattern already rejects null, so a missing name and a non-string
				// name such as a number are both skipped; for example, "name: my_app" in
				// "pkg/pubspec.yaml" yields the pair ("my_app", "pkg/lib").
				if (pubSpec.get("name") != null && pubSpec.get("name") instanceof String name) {
					packageNameToUniformPath.add(name, path.replace(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME, DEFAULT_SRC_LIB_FOLDER));
				}
			}
			dartPackagePathsIndex.storePackageNamesForUniformPaths(packageNameToUniformPath);
		} catch (SolmeRioException e) {
			// The error is logged, not rethrown, so nothing from this loop is stored, while
			// deletions made before the try remain applied.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/** Applies deletes to the stored package names in the DartPackagePathsIndex for deleted Yaml files */
	private void handlePubspecYamlDeletions() throws StorageException {
		List<String> deletedPubspecYamlFiles = filterPubSpecFiles(delta.getDeletedKeysAsStrings());
		// Stored values are lib folders rather than pubspec paths, so deleted paths go through the
		// same replacement before matching; "pkg/pubspec.yaml" removes entries whose value is
		// "pkg/lib".
		dartPackagePathsIndex.removeStoredPackageNamesForPaths(deletedPubspecYamlFiles.stream()
				.map(pubSpecPath -> pubSpecPath.replace(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME, DEFAULT_SRC_LIB_FOLDER)).toList());
	}

	/**
	 * Parses a YAML file into a {@link HashMap MAP} or returns an empty one.
	 *
	 * @param path        the path of the file, used for logging
	 * @param fileContent the file content to parse
	 * @return the parsed MAP
	 */
	private static Map<String, Object> parseYamlFile(String path, String fileContent) {
		try {
			// A null result from readMap becomes an empty map, so execute can call get on the
			// result without a null check.
			return Objects.requireNonNullElseGet(YamlUtils.readMap(fileContent), HashMap::new);
		} catch (JacksonException e) {
			// Parse failures are logged with the file path and yield an empty map, so that file
			// gets no package entry and the run continues.
			LOGGER.error("Error parsing yaml file: {}", path, e);
			return new HashMap<>();
		}
	}

	/** Keeps only the files named pubspec.yaml. */
	private static List<String> filterPubSpecFiles(List<String> addedOrChangedKeysAsStrings) {
		// The match is an exact, case-sensitive comparison of the last path element:
		// "a/b/pubspec.yaml" is kept and "a/pubspec.yml" is dropped.
		return CollectionUtils.filter(addedOrChangedKeysAsStrings,
				uniformPath -> UniformPathUtils.getElementName(uniformPath).equals(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME));
	}
}
