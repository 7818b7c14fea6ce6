package com.melnevo.index.resource.rust;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Change processor that parses {@code Cargo.toml} files using a simple line-based parser to
 * extract crate metadata (name, features, default features, lib path) and stores it in the
 * {@link RustCratePathsIndex}.
 */
public class RustCargoTomlSynchronizer extends ChangeProcessorAnalysisStep {

	/** The expected filename for Cargo manifests. */
	public static final String CARGO_TOML_FILENAME = "Cargo.toml";

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String DEFAULT_LIB_PATH = "src/lib.rs";

	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\"([^\"]+)\"");

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RustCratePathsIndex rustCratePathsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedCargoTomlFiles = filterCargoTomlFiles(delta.getAddedOrChangedKeysAsStrings());

		// Deletions run before the new crate infos are stored, so a Cargo.toml deleted and
		// re-added elsewhere under the same crate name is first removed and then written back by
		// the store below.
		handleCargoTomlDeletions();

		// Keyed by crate name; two added manifests declaring the same package name both end up in
		// this list.
		PairList<String, RustCrateInfo> crateNameToInfo = new PairList<>();
		for (String cargoTomlPath : addedOrChangedCargoTomlFiles) {
			BasicTokenElementInfo element = inputIndex.getTokenElement(cargoTomlPath);
			if (element == null) {
				LOGGER.warn("Cargo.toml file not found in index, skipping: {}", cargoTomlPath);
				continue;
			}

			// A manifest without a [package] name, for example a pure workspace root, yields null
			// and stores nothing.
			RustCrateInfo crateInfo = extractCrateInfo(cargoTomlPath, element.getText());
			if (crateInfo != null) {
				crateNameToInfo.add(crateInfo.name(), crateInfo);
			}
		}

		rustCratePathsIndex.storeCrateInfo(crateNameToInfo);
	}

	/**
	 * Extracts {@link RustCrateInfo} from the text content of a {@code Cargo.toml} file. Returns
	 * {@code null} if the content does not contain a {@code [package]} section with a name.
	 */
	public static @Nullable RustCrateInfo extractCrateInfo(String cargoTomlPath, String content) {
		Map<String, Object> manifest = parseTomlFile(cargoTomlPath, content);

		String crateName = extractPackageName(manifest);
		if (crateName == null) {
			LOGGER.debug("No [package].name found in {}, skipping", cargoTomlPath);
			return null;
		}

		String libPath = resolveLibPath(cargoTomlPath, manifest);
		Set<String> definedFeatures = extractDefinedFeatures(manifest);
		Set<String> defaultFeatures = extractDefaultFeatures(manifest, definedFeatures);

		String version = extractPackageField(manifest, "version");
		String authors = extractAuthors(manifest);
		String description = extractPackageField(manifest, "description");

		LOGGER.debug("Extracted crate '{}' at '{}' with {} features ({} default)", crateName, libPath,
				definedFeatures.size(), defaultFeatures.size());

		return new RustCrateInfo(libPath, definedFeatures, defaultFeatures, crateName, version, authors, description);
	}

	private void handleCargoTomlDeletions() throws StorageException {
		// The stored crate infos hold only lib paths, so deleted manifests must be matched to
		// crates through the directories above each lib path.
		Set<String> deletedCargoTomlFiles = new HashSet<>(filterCargoTomlFiles(delta.getDeletedKeysAsStrings()));
		if (deletedCargoTomlFiles.isEmpty()) {
			return;
		}

		PairList<String, RustCrateInfo> allCrates = rustCratePathsIndex.getAllCrateInfo();

		// Only ancestor Cargo.toml paths of stored lib paths are queried, so the alive check costs
		// one batched lookup instead of one per ancestor and crate.
		Set<String> aliveCargoTomlPaths = inputIndex
				.getContainedUniformPaths(new ArrayList<>(collectAncestorCargoTomlPaths(allCrates)));

		Set<String> libPathsToRemove = allCrates.stream() //
				.map(entry -> entry.getSecond().libPath()) //
				.filter(libPath -> isOwnedByDeletedCargoToml(libPath, deletedCargoTomlFiles,
						aliveCargoTomlPaths::contains)) //
				.collect(Collectors.toSet());

		rustCratePathsIndex.removeStoredCratePathsForLibPaths(libPathsToRemove);
	}

	/** For each stored libPath, every ancestor directory contributes one potential {@code Cargo.toml}. */
	private static Set<String> collectAncestorCargoTomlPaths(PairList<String, RustCrateInfo> crates) {
		Set<String> candidates = new HashSet<>();
		for (int i = 0; i < crates.size(); i++) {
			// Walks from the lib file's directory to the top, e.g. "a/b/src/lib.rs" gives
			// "a/b/src/Cargo.toml", "a/b/Cargo.toml" and "a/Cargo.toml"; the empty root path ends
			// the loop.
			for (String dir = UniformPathUtils.getParentPath(crates.getSecond(i).libPath()); dir != null
					&& !dir.isEmpty(); dir = UniformPathUtils.getParentPath(dir)) {
				candidates.add(dir + "/" + CARGO_TOML_FILENAME);
			}
		}
		return candidates;
	}

	/**
	 * Walks up the ancestor directories of {@code libPath} and checks for a {@code Cargo.toml} in each
	 * of them. Returns {@code true} on the first ancestor whose {@code Cargo.toml} is deleted, and
	 * {@code false} on the first ancestor whose {@code Cargo.toml} is still alive, as that one is the
	 * owner. If no ancestor decides, returns whether the root-level {@code Cargo.toml} is deleted.
	 */
	@VisibleForTesting
	static boolean isOwnedByDeletedCargoToml(String libPath, Set<String> deletedCargoTomlPaths,
			Predicate<String> isAliveCargoToml) {
		// The deleted check comes before the alive check, so a manifest that is both deleted and
		// still listed as alive counts as deleted.
		for (String dir = UniformPathUtils.getParentPath(libPath); dir != null && !dir.isEmpty(); dir = UniformPathUtils
				.getParentPath(dir)) {
			String candidateCargoTomlPath = dir + "/" + CARGO_TOML_FILENAME;
			if (deletedCargoTomlPaths.contains(candidateCargoTomlPath)) {
				return true;
			}
			if (isAliveCargoToml.test(candidateCargoTomlPath)) {
				return false;
			}
		}
		return deletedCargoTomlPaths.contains(CARGO_TOML_FILENAME);
	}

	private static String extractPackageName(Map<String, Object> manifest) {
		Object packageSection = manifest.get("package");
		if (packageSection instanceof Map) {
			Object name = ((Map<?, ?>) packageSection).get("name");
			if (name instanceof String) {
				return (String) name;
			}
		}
		return null;
	}

	private static String extractPackageField(Map<String, Object> manifest, String fieldName) {
		Object packageSection = manifest.get("package");
		if (packageSection instanceof Map) {
			Object value = ((Map<?, ?>) packageSection).get(fieldName);
			if (value instanceof String) {
				return (String) value;
			}
		}
		return "";
	}

	private static String extractAuthors(Map<String, Object> manifest) {
		Object packageSection = manifest.get("package");
		if (!(packageSection instanceof Map)) {
			return "";
		}
		Object authors = ((Map<?, ?>) packageSection).get("authors");
		// The parser keeps inline arrays as raw strings, so a list like ["A", "B"] arrives here as
		// one string and becomes "A:B".
		if (authors instanceof String authorsString) {
			return parseTomlArrayStringValues(authorsString);
		}
		return "";
	}

	private static String parseTomlArrayStringValues(String arrayString) {
		List<String> values = new ArrayList<>();
		Matcher matcher = QUOTED_STRING_PATTERN.matcher(arrayString);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		// Quoted entries are joined with ':'; an array with no quoted entries gives "".
		return String.join(":", values);
	}

	/**
	 * Extracts all feature names defined in the {@code [features]} section of the manifest.
	 *
	 * @return A set of all defined feature names
	 */
	private static Set<String> extractDefinedFeatures(Map<String, Object> manifest) {
		Object featuresSection = manifest.get("features");
		if (featuresSection instanceof Map) {
			// Feature values are not inspected; only the keys under [features] count as defined,
			// including the "default" key itself.
			return new HashSet<>(((Map<String, ?>) featuresSection).keySet());
		}
		return Set.of();
	}

	/**
	 * Extracts the default feature names from the {@code default} key in the {@code [features]} section.
	 * Only features that exist in the {@code [features]} section are counted as default.
	 */
	private static Set<String> extractDefaultFeatures(Map<String, Object> manifest, Set<String> definedFeatures) {
		Object featuresSection = manifest.get("features");
		if (!(featuresSection instanceof Map)) {
			return Set.of();
		}

		Object defaultValue = ((Map<?, ?>) featuresSection).get("default");
		if (defaultValue == null) {
			return Set.of();
		}

		Set<String> result = new HashSet<>();
		if (defaultValue instanceof String) {

			// An entry in the default list that is not a defined feature key is dropped, e.g.
			// default = ["std", "x"] with only std defined gives {std}.
			result.addAll(parseTomlArrayString((String) defaultValue, definedFeatures));
		}
		return result;
	}

	private static Set<String> parseTomlArrayString(String arrayString, Set<String> definedFeatures) {
		Set<String> result = new HashSet<>();
		Matcher matcher = QUOTED_STRING_PATTERN.matcher(arrayString);
		while (matcher.find()) {
			String item = matcher.group(1);
			if (definedFeatures.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Resolves the library path from the manifest, or falls back to {@code src/lib.rs} relative to the Cargo.toml
	 * directory.
	 */
	@VisibleForTesting
	static String resolveLibPath(String cargoTomlPath, Map<String, Object> manifest) {

		String customLibPath = null;
		Object libSection = manifest.get("lib");
		if (libSection instanceof Map) {
			Object path = ((Map<?, ?>) libSection).get("path");
			if (path instanceof String) {
				customLibPath = (String) path;
			}
		}
		// A [lib] path given in the manifest is used as written, relative to the manifest's
		// directory, without normalising "./" or "..".
		String relativePath = customLibPath != null ? customLibPath : DEFAULT_LIB_PATH;

		return resolveLibPathFromCargoTomlPath(cargoTomlPath, relativePath);
	}

	/**
	 * Resolves a lib path relative to the crate directory (i.e. the directory containing Cargo.toml).
	 */
	private static String resolveLibPathFromCargoTomlPath(String cargoTomlPath, String relativeLibPath) {
		String crateDir = UniformPathUtils.getParentPath(cargoTomlPath);
		// A Cargo.toml at the repository root has an empty parent, so the relative lib path is
		// returned unchanged, e.g. "src/lib.rs".
		if (crateDir != null && !crateDir.isEmpty()) {
			return crateDir + "/" + relativeLibPath;
		}

		return relativeLibPath;
	}

	/** Parses the TOML file content, returning an empty map on parse errors. */
	private static Map<String, Object> parseTomlFile(String path, String content) {
		try {
			return parseSimpleToml(content);
		} catch (RuntimeException e) {
			LOGGER.warn("Error parsing Cargo.toml at {}: {}", path, e.getMessage());
			// On a parse failure the empty map has no package name, so the manifest is skipped
			// rather than failing the whole step.
			return new HashMap<>();
		}
	}

	/**
	 * Parses a simple TOML file into a {@code Map<String, Object>}.
	 * Handles section headers (e.g. {@code [package]}), key-value pairs, and inline arrays as strings.
	 */
	@VisibleForTesting
	static Map<String, Object> parseSimpleToml(String content) {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> currentSection = result;

		// Line-based: multi-line arrays and tables are not joined, so only their first line (key =
		// "[") is stored under the key.
		for (String line : content.lines().toList()) {
			line = line.trim();

			// Only full-line comments are skipped; a trailing "# ..." after a value stays part of
			// that value.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}

			// Array-of-table headers such as [[bin]] become a section named "[bin]", and each
			// repeat reuses the same map, so later keys overwrite earlier ones.
			if (line.startsWith("[") && line.endsWith("]")) {
				String sectionName = line.substring(1, line.length() - 1).trim();
				currentSection = resolveDottedSection(result, sectionName);
				continue;
			}

			int equalsIndex = line.indexOf('=');
			// A leading '=' or no '=' at all makes the line ignored; dotted keys are stored as
			// literal keys, not nested.
			if (equalsIndex <= 0) {
				continue;
			}

			String key = line.substring(0, equalsIndex).trim();
			String value = line.substring(equalsIndex + 1).trim();

			// Only one matching pair of outer quotes is stripped; escapes inside are left as
			// written.
			if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
				value = value.substring(1, value.length() - 1);
			}

			// A repeated key in the same section keeps the last value.
			currentSection.put(key, value);
		}

		return result;
	}

	/** Splits a dotted section header like {@code package.metadata} into nested maps. */
	private static Map<String, Object> resolveDottedSection(Map<String, Object> root, String sectionName) {
		String[] segments = sectionName.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < segments.length; i++) {
			String segment = segments[i].trim();
			Object existing = section.get(segment);
			final Map<String, Object> child;
			// Reusing an existing map lets [package] and a later [package.metadata] share one
			// nested structure; a plain string under the same key is replaced by a map.
			if (existing instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> existingChild = (Map<String, Object>) existing;
				child = existingChild;
			} else {
				child = new HashMap<>();
				section.put(segment, child);
			}
			section = child;
		}
		return section;
	}

	private static List<String> filterCargoTomlFiles(List<String> paths) {
		return CollectionUtils.filter(paths, uniformPath -> UniformPathUtils.getElementName(uniformPath)
				.equals(CARGO_TOML_FILENAME));
	}
}
