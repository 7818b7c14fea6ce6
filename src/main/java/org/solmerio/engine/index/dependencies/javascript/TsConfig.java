package org.solmerio.engine.index.dependencies.javascript;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Deserialization helper for <code>(js|ts)config.json</code> files.
 * <p>
 * Only the compilerOptions are stored, which only includes the baseUrl (i.e. the
 * prefix to be prepended to resolved paths) and the paths, i.e. the actual
 * mappings given to the compiler. This is used for resolving paths in imports
 * which start like a node module.
 */
public class TsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This stays null when the JSON has no compilerOptions, and then no mappings are produced.
	 */
	@JsonProperty("compilerOptions")
	private CompilerOptions compilerOptions;

	private static class CompilerOptions implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * baseUrl according to <a href=
		 * "https://www.typescriptlang.org/docs/handbook/module-resolution.html#additional-module-resolution-flags">the
		 * Semantics of TypeScript</a>: The path that module names (starting with
		 * <code>*</code> or a not nested directory) are resolved relative to.
		 */
		@JsonProperty("baseUrl")
		@Nullable
		private String baseUrl;

		/**
		 * mappings according to <a href=
		 * "https://www.typescriptlang.org/docs/handbook/module-resolution.html#path-mapping">the
		 * Semantics of TypeScript</a>: A mapping from a <i>half-open pattern</i>
		 * describing a module selector to a list of <i>half-open patterns</i> of files
		 * relative to the <code>baseUrl</code> in case a <i>full pattern</i> only uses
		 * the half-pattern prefix.
		 * <p>
		 * <b>NOTE</b>: Wildcards are not interpreted, hence the path names are used
		 * as-is.
		 */
		@JsonProperty("paths")
		private LinkedHashMap<String, List<String>> paths = new LinkedHashMap<>();

		/**
		 * Returns the {@link Path} relative to which non-relative imports have to be
		 * resolved. See {@link #baseUrl} for details. Defaults to the current directory
		 * (<code>.</code>) if no <code>baseUrl</code> is given.
		 */
		private Path getBasePath() {
			final String baseUrl;
			// A missing baseUrl means the directory of the config file itself.
			if (this.baseUrl == null) {
				baseUrl = ".";
			} else {
				baseUrl = this.baseUrl;
			}
			return Path.of(baseUrl);
		}
	}

	/**
	 * Resolves the path mappings of the compiler options relative to the given
	 * uniform path and passes each alias with its resolved path to the collector.
	 */
	public void appendResolvedPathMappings(String uniformPathContext, BiConsumer<String, String> mappingsCollector) {
		if (compilerOptions == null) {
			return;
		}
		// base path relative to the location of the config file
		Path baseUrl = Path.of(uniformPathContext).resolve(compilerOptions.getBasePath());
		compilerOptions.paths.forEach((alias, resolutionPaths) -> {
			for (String resolutionPath : resolutionPaths) {
				// The collector is called once per resolution path, so one alias can be reported
				// several times.
				mappingsCollector.accept(alias, baseUrl.resolve(resolutionPath).normalize().toString());
			}
		});
	}

	/** Testing purposes only, for creating arbitrary compilerOptions to check */
	@VisibleForTesting
	void addPathMapping(String alias, List<String> paths) {
		// compilerOptions is created on demand because a deserialized config may lack it.
		if (this.compilerOptions == null) {
			this.compilerOptions = new CompilerOptions();
		}
		this.compilerOptions.paths.put(alias, paths);
	}
}
