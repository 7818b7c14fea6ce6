package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.resources.Resource;

/**
 * In-memory storage for JavaScripts bundled as resources.
 */
public class PreCompiledJavaScriptsResourceStore {

	private static final String CHECKSUM_PREFIX = "// checksum: ";
	private static final Pattern CHECKSUM_PATTERN = Pattern.compile("// checksum: \\s*([a-zA-Z0-9]+)\\s*$");

	/**
	 * Class whose location will be used as the base for the paths of {@link #scriptsPath}.
	 */
	private final Class<?> contextClass;

	/**
	 * The resource directory path containing the precompiled scripts.
	 */
	private final String scriptsPath;

	/**
	 * Not synchronized; concurrent callers must guard access themselves.
	 */
	private final Map<String, PreCompiledJavaScript> cachedScripts = new HashMap<>();

	/** Constructor. */
	public PreCompiledJavaScriptsResourceStore(Class<?> contextClass, String scriptsPath) {
		this.contextClass = contextClass;
		this.scriptsPath = scriptsPath;
	}

	/**
	 * Returns the stored script with the given script name.
	 */
	public PreCompiledJavaScript getStoredScript(String scriptName) {
		PreCompiledJavaScript cachedScript = cachedScripts.get(scriptName);
		if (cachedScript == null) {
			cachedScript = loadStoredScript(scriptName);
			// A missing script is not cached, so every lookup of an absent name hits the resources
			// again.
			if (cachedScript != null) {
				cachedScripts.put(scriptName, cachedScript);
			}
		}

		return cachedScript;
	}

	/**
	 * Loads the script file and the source-map file for the given script name from the associated resources package.
	 *
	 * @return the stored script, or <code>null</code> if the script cannot be found or loaded.
	 */
	private PreCompiledJavaScript loadStoredScript(String scriptName) {
		// Resources are expected as "<scriptsPath>/<name>.js" with an optional "<name>.js.map"
		// beside it.
		String scriptPath = scriptsPath + '/' + scriptName + ".js";
		Optional<Resource> scriptFile = Resource.asOptional(contextClass, scriptPath);
		Optional<Resource> sourceMapFile = Resource.asOptional(contextClass, scriptPath + ".map");

		if (!scriptFile.isPresent()) {
			return null;
		}

		String script = scriptFile.get().getContentAsRawString();

		// Read the checksum from the last line of the file
		String checksum = "missing";
		// find() is not anchored to the last line, so a "// checksum:" line elsewhere in the
		// script that matches first wins; without a match the checksum stays "missing".
		Matcher matcher = CHECKSUM_PATTERN.matcher(script);
		if (matcher.find()) {
			checksum = matcher.group(1);
		}

		String sourceMap = null;
		if (sourceMapFile.isPresent()) {
			sourceMap = sourceMapFile.get().getContentAsRawString();
		}

		// Size is in whole KiB of characters, not bytes, rounded down: a 2,047-character script
		// counts as 1.
		return new PreCompiledJavaScript(script, sourceMap, checksum, scriptName, script.length() / 1024, 0);
	}

}
