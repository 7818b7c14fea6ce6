package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * On-disk storage for JavaScripts so we don't have to re-compile after each restart.
 *
 * TODO: This is almost an exact copy of PreCompiledJavaScriptsResourceStore. See if the duplication can be removed.
 */
public class PreCompiledJavaScriptsStore {

	private static final String CHECKSUM_PREFIX = "// checksum: ";
	private static final Pattern CHECKSUM_PATTERN = Pattern.compile("// checksum: \\s*([a-zA-Z0-9]+)\\s*$");

	private final File cacheDirectory;

	private final Map<String, PreCompiledJavaScript> cachedScripts = new HashMap<>();

	/** Constructor. */
	public PreCompiledJavaScriptsStore(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * Returns the stored script with the given script name.
	 */
	public PreCompiledJavaScript getStoredScript(String scriptName) throws IOException {
		PreCompiledJavaScript cachedScript = cachedScripts.get(scriptName);
		if (cachedScript == null) {
			cachedScript = loadStoredScript(scriptName);
			// Unreadable or absent files return null and are not cached, so a later storeScript
			// becomes visible on the next lookup.
			if (cachedScript != null) {
				cachedScripts.put(scriptName, cachedScript);
			}
		}

		return cachedScript;
	}

	/**
	 * Loads the script file and the source-map file for the given script name from the cache directory.
	 *
	 * @return the stored script, or <code>null</code> if the script cannot be found or loaded.
	 */
	private PreCompiledJavaScript loadStoredScript(String scriptName) throws IOException {
		File scriptFile = new File(cacheDirectory, scriptName + ".js");
		File sourceMapFile = new File(scriptFile.getPath() + ".map");

		if (!scriptFile.canRead()) {
			return null;
		}

		String script = FileSystemUtils.readFileUTF8(scriptFile);

		// Read the checksum from the last line of the file
		String checksum = "missing";
		// Reads back the trailer written by storeScript; the pattern must stay in step with
		// CHECKSUM_PREFIX.
		Matcher matcher = CHECKSUM_PATTERN.matcher(script);
		if (matcher.find()) {
			checksum = matcher.group(1);
		}

		String sourceMap = null;
		if (sourceMapFile.canRead()) {
			sourceMap = FileSystemUtils.readFileUTF8(sourceMapFile);
		}

		// The cast binds before the division, so a file over 2 GiB overflows int before being
		// divided by 1024; 3,000 bytes gives 2 KiB.
		return new PreCompiledJavaScript(script, sourceMap, checksum, scriptName, (int) scriptFile.length() / 1024, 0);
	}

	/**
	 * Stores the given precompiled script under the given name.
	 */
	public void storeScript(String scriptName, PreCompiledJavaScript script, EJavaScriptBuildMode buildMode)
			throws IOException {
		// invalidate existing cache entry of scripts with the same name
		cachedScripts.remove(scriptName);

		// Create the files.
		File scriptFile = new File(cacheDirectory, scriptName + ".js");
		File sourceMapFile = new File(scriptFile.getPath() + ".map");

		// Append reference to the included source map to the compiled script.
		String code = script.getCachedScript();

		// Without a source map, no link is added and any old map file on disk is left as it is.
		if (!StringUtils.isEmpty(script.getSourceMap())) {
			// In non-DEV modes the link names a checksum-qualified map, e.g. "app_abc123.js.map",
			// so a different checksum yields a different map name; the map itself is still written
			// without the checksum.
			String sourceMapNameInLink = scriptName + "_" + script.getChecksum() + ".js" + ".map";
			// in the development mode, the plain name without checksum is used in the link
			if (buildMode == EJavaScriptBuildMode.DEV) {
				sourceMapNameInLink = scriptName + ".js" + ".map";
			}
			code += "\n" + "//# sourceMappingURL=" + sourceMapNameInLink;

			// write the source map
			FileSystemUtils.writeFileUTF8(sourceMapFile, script.getSourceMap());
		}

		// Append a final line with the checksum.
		code += "\n" + CHECKSUM_PREFIX + script.getChecksum();

		// The script is written last, after the map, so a readable script always has its map
		// already in place when one exists.
		FileSystemUtils.writeFileUTF8(scriptFile, code);
	}

}
