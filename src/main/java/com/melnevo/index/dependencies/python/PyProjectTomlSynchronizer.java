/*
 * Keeps the Python package index in step with changed pyproject.toml files: each run takes the
 * added, changed and deleted keys of the token element index and keeps only pyproject.toml paths.
 * It first removes every stored declaration of all affected manifests, then parses each added or
 * changed manifest as TOML. It collects setuptools and poetry package entries and stores each
 * import name with its package root, resolved against the manifest's directory. Because removal
 * happens before storing, a changed manifest's old declarations never survive next to its new
 * ones.
 */
package com.melnevo.index.dependencies.python;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Reads {@code pyproject.toml} files and stores the top-level Python packages declared for the project with build
 * backends based on setuptools or poetry in the {@link PythonPackagePathsIndex}.
 */
public class PyProjectTomlSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Matched exactly against the last element of a uniform path, so any file with a different
	 * name is ignored.
	 */
	public static final String PYPROJECT_TOML_FILENAME = "pyproject.toml";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * TomlMapper reads TOML into the same JsonNode tree as JSON, so the extractors below navigate
	 * tables with path() calls.
	 */
	private static final TomlMapper MAPPER =
			JsonUtils.configureDefaultSettings(TomlMapper.builder()).build();

	/** Delta of {@link BasicTokenElementIndex}. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/** The input index that provides the contents of pyproject.toml */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	/** The output index that stores the found packages and their directory mappings */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PythonPackagePathsIndex pythonPackagePathsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedPyProjectFiles =
				filterPyProjectTomlFiles(delta.getAddedOrChangedKeysAsStrings());
		List<String> deletedPyProjectFiles = filterPyProjectTomlFiles(delta.getDeletedKeysAsStrings());

		Set<String> affectedManifests = new HashSet<>(addedOrChangedPyProjectFiles);
		affectedManifests.addAll(deletedPyProjectFiles);
		// Deleted and changed manifests are both cleared here; only the changed ones get entries
		// again in the loop below.
		pythonPackagePathsIndex.removeStoredPackagesForManifests(
				UniformPathCompatibilityUtil.convertSet(affectedManifests));

		PairList<String, PythonPackageDeclaration> packageDeclarations = new PairList<>();
		for (String path : addedOrChangedPyProjectFiles) {
			BasicTokenElementInfo tokenElement = inputIndex.getTokenElement(path);
			// A manifest without content has already been cleared above, so skipping it leaves it
			// with no stored packages.
			if (tokenElement == null) {
				LOGGER.warn("Encountered pyproject.toml without content, skipping: {}", path);
				continue;
			}

			UniformPath manifestPath = UniformPathCompatibilityUtil.convert(path);
			// Package roots are relative to the directory that holds the manifest, not to the
			// manifest file itself.
			UniformPath manifestDirectory = manifestPath.getParent();
			for (DeclaredPackage declaredPackage : extractDeclaredPackages(path, tokenElement.getText())) {
				// Entries are only appended here, so two manifests declaring the same import name
				// both reach the index.
				packageDeclarations.add(declaredPackage.importName(),
						new PythonPackageDeclaration(resolvePackageRoot(manifestDirectory, declaredPackage),
								manifestPath));
			}
		}

		pythonPackagePathsIndex.storePackageDeclarations(packageDeclarations);
	}

	private static UniformPath resolvePackageRoot(UniformPath manifestDirectory, DeclaredPackage declaredPackage) {
		return manifestDirectory.resolve(declaredPackage.relativePath());
	}

	private static List<DeclaredPackage> extractDeclaredPackages(String path, String content) {
		JsonNode root = parseTomlFile(path, content);
		List<DeclaredPackage> packages = new ArrayList<>();

		addSetuptoolsPackages(root, packages);
		addPoetryPackages(root, packages);
		return packages;
	}

	private static void addSetuptoolsPackages(JsonNode root, List<DeclaredPackage> packages) {
		// path() yields a missing node instead of null for absent tables, so a file without
		// tool.setuptools simply fails the array check below.
		JsonNode setuptools = root.path("tool").path("setuptools");
		JsonNode packagesNode = setuptools.path("packages");
		if (!packagesNode.isArray()) {
			return;
		}

		Map<String, String> packageDirectories = readPackageDirectories(setuptools.path("package-dir"));
		for (JsonNode packageNode : packagesNode) {
			// Non-string or empty entries in the packages array are skipped rather than failing
			// the whole manifest.
			if (!packageNode.isTextual() || packageNode.asText().isEmpty()) {
				continue;
			}
			String name = packageNode.asText();
			packages.add(new DeclaredPackage(name, resolveSetuptoolsPackagePath(name, packageDirectories)));
		}
	}

	private static Map<String, String> readPackageDirectories(JsonNode packageDirNode) {
		// Without a package-dir table every package resolves to its dotted name split into
		// directories.
		if (!packageDirNode.isObject()) {
			return Map.of();
		}

		Map<String, String> packageDirectories = new LinkedHashMap<>();
		Iterator<Map.Entry<String, JsonNode>> fields = packageDirNode.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (field.getValue().isTextual()) {
				packageDirectories.put(field.getKey(), field.getValue().asText());
			}
		}
		return packageDirectories;
	}

	/**
	 * Resolves a dotted setuptools package name to the corresponding relative source-root. It always matches
	 * the full name against {@code package-dir} first and only falls back to the possible parents if there is no exact
	 * match, and finally to the root entry.
	 */
	private static RelativeUniformPath resolveSetuptoolsPackagePath(String packageName,
			Map<String, String> packageDirectories) {
		// For "foo.bar.baz" with package-dir {"foo": "src/foo"}, lookups try "foo.bar.baz", then
		// "foo.bar", then "foo" with tail [bar, baz], giving src/foo/bar/baz.
		List<String> prefixParts = new ArrayList<>(List.of(packageName.split("\\.")));
		List<String> tail = new ArrayList<>();

		while (!prefixParts.isEmpty()) {
			String mappedDirectory = packageDirectories.get(String.join(".", prefixParts));
			if (mappedDirectory != null) {
				return prependDirectory(mappedDirectory, tail);
			}
			// The last name segment moves to the front of the tail, so the tail keeps the original
			// segment order.
			tail.add(0, prefixParts.remove(prefixParts.size() - 1));
		}

		// The empty key is the setuptools root mapping; with {"": "src"} the name "foo.bar"
		// resolves to src/foo/bar.
		String rootDirectory = packageDirectories.get("");
		if (rootDirectory != null) {
			return prependDirectory(rootDirectory, tail);
		}
		// With no mapping at all, every name segment becomes a directory, e.g. foo/bar.
		return RelativeUniformPath.of(tail);
	}

	private static RelativeUniformPath prependDirectory(String directory, List<String> tail) {
		List<String> segments = new ArrayList<>();
		// An empty directory or "." stands for the manifest directory itself, so it adds no
		// segments.
		if (!directory.isEmpty() && !directory.equals(".")) {
			segments.addAll(RelativeUniformPath.parse(directory).getSegments());
		}
		segments.addAll(tail);
		return RelativeUniformPath.of(segments);
	}

	private static void addPoetryPackages(JsonNode root, List<DeclaredPackage> packages) {
		JsonNode packagesNode = root.path("tool").path("poetry").path("packages");
		if (!packagesNode.isArray()) {
			return;
		}

		for (JsonNode packageNode : packagesNode) {
			// The default "" covers entries with a missing or non-text include, which are skipped.
			String include = packageNode.path("include").asText("");
			if (include.isEmpty()) {
				continue;
			}

			RelativeUniformPath includePath = RelativeUniformPath.parse(include);
			String sourceDirectory = packageNode.path("from").asText("");
			if (sourceDirectory.isEmpty()) {
				// Without a from directory the include string serves both as import name and as
				// path relative to the manifest directory.
				packages.add(new DeclaredPackage(include, includePath));
				continue;
			}

			// With from "src" and include "mypkg" the root becomes src/mypkg, while the import
			// name stays "mypkg".
			List<String> segments = new ArrayList<>(RelativeUniformPath.parse(sourceDirectory).getSegments());
			segments.addAll(includePath.getSegments());
			packages.add(new DeclaredPackage(include, RelativeUniformPath.of(segments)));
		}
	}

	private static JsonNode parseTomlFile(String path, String content) {
		try {
			return MAPPER.readTree(content);
		} catch (JsonProcessingException e) {
			LOGGER.error("Error parsing pyproject.toml file: {}", path, e);
			// Returning a missing node makes both extractors find nothing, so an unparsable
			// manifest ends up with no stored packages.
			return MAPPER.missingNode();
		}
	}

	private static List<String> filterPyProjectTomlFiles(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths,
				uniformPath -> UniformPathUtils.getElementName(uniformPath).equals(PYPROJECT_TOML_FILENAME));
	}

	/**
	 * Pairs an import name with its package root relative to the manifest directory, before
	 * resolution in execute.
	 */
	private record DeclaredPackage(String importName, RelativeUniformPath relativePath) {
	}
}
