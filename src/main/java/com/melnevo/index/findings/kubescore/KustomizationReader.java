package com.melnevo.index.findings.kubescore;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Reads the files a kustomization (kustomization.yaml) refers to: resources, bases, components, patches, CRDs and the
 * files of config map and secret generators. Paths are resolved relative to the directory of the kustomization;
 * remote resources (URLs) are ignored. Entries without file extension are directories (with kustomizations).
 */
public final class KustomizationReader {

	/** Keys whose values are lists of paths. */
	private static final List<String> PATH_LIST_KEYS = List.of("resources", "bases", "components", "crds",
			"patchesStrategicMerge", "configurations", "transformers", "generators", "validators");

	/** Keys whose values are lists of objects with a "path" entry. */
	private static final List<String> PATH_OBJECT_KEYS = List.of("patches", "patchesJson6902", "replacements");

	/** Keys of generators whose entries list files. */
	private static final List<String> GENERATOR_KEYS = List.of("configMapGenerator", "secretGenerator");

	private KustomizationReader() {
	}

	/** Returns the uniform paths of the files and directories the kustomization refers to (modifiable). */
	public static Set<String> getFilesForKustomization(String kustomizationUniformPath,
			@Nullable Map<String, Object> kustomization) {
		Set<String> paths = new LinkedHashSet<>();
		if (kustomization == null) {
			return paths;
		}
		// paths are resolved against the directory of the kustomization
		for (String key : PATH_LIST_KEYS) {
			if (kustomization.get(key) instanceof List<?> entries) {
				for (Object entry : entries) {
					if (entry instanceof String path) {
						addPath(kustomizationUniformPath, path, paths);
					}
				}
			}
		}
		for (String key : PATH_OBJECT_KEYS) {
			if (kustomization.get(key) instanceof List<?> entries) {
				for (Object entry : entries) {
					if (entry instanceof Map<?, ?> map && map.get("path") instanceof String path) {
						addPath(kustomizationUniformPath, path, paths);
					}
				}
			}
		}
		for (String key : GENERATOR_KEYS) {
			if (kustomization.get(key) instanceof List<?> generators) {
				for (Object generator : generators) {
					if (generator instanceof Map<?, ?> map) {
						addGeneratorFiles(kustomizationUniformPath, map, paths);
					}
				}
			}
		}
		return paths;
	}

	private static void addGeneratorFiles(String directory, Map<?, ?> generator, Set<String> paths) {
		if (generator.get("files") instanceof List<?> files) {
			for (Object file : files) {
				if (file instanceof String fileEntry) {
					// entries may have the form "key=path"
					int separator = fileEntry.indexOf('=');
					addPath(directory, separator >= 0 ? fileEntry.substring(separator + 1) : fileEntry, paths);
				}
			}
		}
		if (generator.get("envs") instanceof List<?> envs) {
			for (Object env : envs) {
				if (env instanceof String path) {
					addPath(directory, path, paths);
				}
			}
		}
		if (generator.get("env") instanceof String path) {
			addPath(directory, path, paths);
		}
	}

	private static void addPath(String referencingPath, String path, Set<String> paths) {
		String trimmed = path.trim();
		if (trimmed.isEmpty() || trimmed.contains("://") || trimmed.startsWith("github.com/")
				|| trimmed.startsWith("git@")) {
			return;
		}
		String resolved = UniformPathUtils.resolveRelativePath(referencingPath, trimmed);
		if (resolved.endsWith("/")) {
			resolved = resolved.substring(0, resolved.length() - 1);
		}
		paths.add(resolved);
	}
}
