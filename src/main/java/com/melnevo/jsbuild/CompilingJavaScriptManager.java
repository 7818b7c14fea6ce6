package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.ClosureCompilerConfigurationBase;
import com.melnevo.jsbuild.compiler.CompilationFileSet;
import com.melnevo.jsbuild.compiler.DevClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.DistClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.FastDistClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.JavaScriptCompileTask;
import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;
import com.melnevo.jsbuild.compiler.SimpleClosureCompilerConfiguration;
import com.melnevo.jsbuild.export.JsClassGeneratorBase;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptCompilation;
import com.melnevo.jsbuild.module.JavaScriptFile;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.atteo.classindex.ClassFilter;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to access the JavaScript files needed by Melnevo.
 *
 * Registers all non-abstract {@link JavaScriptModuleBase}s, compiles their compilations in parallel using a fixed
 * thread pool and serves the compiled scripts and their source maps from the store of pre-compiled files.
 */
public class CompilingJavaScriptManager implements IJavaScriptManager {

	/**
	 * Name of the extra compilation that unites the entry points of all others; it is also served
	 * instead of any requested script when onlySingleJavaScript is set.
	 */
	private static final String SINGLE_JAVASCRIPT_NAME = "melnevo";

	private final Map<Class<? extends JavaScriptModuleBase>, JavaScriptModuleBase> modulesByClass = new HashMap<>();

	private final Map<String, JavaScriptCompilation> compilationsByName = new HashMap<>();

	/** Handles store and retrieving of pre-compiled files. */
	private PreCompiledJavaScriptsStore preCompiledFileStore = null;

	private final CompilationPathParameters params;

	private final CompileProperties compileProperties;

	public CompilingJavaScriptManager(CompilationPathParameters params, CompileProperties compileProperties) {
		this.params = params;
		this.compileProperties = compileProperties;

		// When only data classes are generated, no output folder or store is created and
		// preCompiledFileStore stays null, so the methods that read compiled scripts must not be
		// reached in that setup.
		if (!compileProperties.isOnlyGenerateDataClasses()) {
			File jsOutputDirectory = params.getOutputFolder();

			if (!jsOutputDirectory.exists()) {
				jsOutputDirectory.mkdirs();
			}

			CCSMAssert.isTrue(jsOutputDirectory.canRead() && jsOutputDirectory.isDirectory(),
					"Expected " + jsOutputDirectory.getAbsolutePath() + " to be readable directory!");

			ensureValidDirectory(jsOutputDirectory, false);

			preCompiledFileStore = new PreCompiledJavaScriptsStore(jsOutputDirectory);
		}

		// Done after the store is set up because each module's init receives this manager.
		registerModules();
	}

	/**
	 * Ensures that the given directory exists and is "valid". If the optional flag
	 * <code>checkWritable</code> is <code>true</code> the method checks if the directory is
	 * writeable.
	 */
	private static void ensureValidDirectory(File directory, boolean checkWritable) {
		if (!directory.exists()) {
			CCSMAssert.isTrue(directory.mkdirs(), "Unable to create directory: " + directory);
		}

		CCSMAssert.isTrue(
				directory.exists() && directory.canRead() && directory.isDirectory(),
				"Directory required for JavaScript caching " + directory.getAbsolutePath() + " can't be accessed.");

		if (checkWritable) {
			CCSMAssert.isTrue(
					directory.canWrite(),
					"Directory required for JavaScript compilation " + directory.getAbsolutePath() + " can't be written to.");
		}
	}

	/** Returns whether we are in developer mode. */
	private boolean isDeveloperMode() {
		return compileProperties.getBuildMode() == EJavaScriptBuildMode.DEV;
	}

	/** Returns the CompileConfig for the selected BuildMode. */
	private ClosureCompilerConfigurationBase getCompileConfiguration(EJavaScriptBuildMode buildMode) {
		// Creates the report folder and asserts it is writable on every call, once per
		// compilation, since the compile tasks and writeFileSizeJson write reports there.
		ensureValidDirectory(params.getReportFolder(), true);

		switch (buildMode) {
			case DEV:
				return new DevClosureCompilerConfiguration(params, compileProperties.isInstrumentForCoverage());
			case SIMPLE:
				return new SimpleClosureCompilerConfiguration(params, compileProperties.isInstrumentForCoverage());
			case DIST_FAST:
				return new FastDistClosureCompilerConfiguration(params, compileProperties.isInstrumentForCoverage());
			case DIST:
				return new DistClosureCompilerConfiguration(params, compileProperties.isInstrumentForCoverage());
			default:
				CCSMAssert.fail("Unknown build mode: " + buildMode);
				return null;
		}
	}

	/** Returns whether this {@link IJavaScriptManager} has a module registered for the given class. */
	private boolean hasModuleFor(Class<? extends JavaScriptModuleBase> moduleClass) {
		return modulesByClass.containsKey(moduleClass);
	}

	/** Register all the defined {@link JavaScriptModuleBase} for compilation. */
	private void registerModules() {
		Iterable<Class<? extends JavaScriptModuleBase>> registeredModules =
				ClassFilter.only().withoutModifiers(Modifier.ABSTRACT).from(ClassIndex.getSubclasses(JavaScriptModuleBase.class));

		for (Class<? extends JavaScriptModuleBase> module : registeredModules) {
			registerModule(module);
		}
	}

	/** Instantiates and registers the given {@link JavaScriptModuleBase}. */
	private void registerModule(Class<? extends JavaScriptModuleBase> moduleClass) {
		try {
			CCSMAssert.isNotNull(moduleClass);

			// Module classes are keyed by class, so registering one twice would silently replace
			// the first instance.
			CCSMAssert.isFalse(hasModuleFor(moduleClass), "Can't add modules for single module class multiple times.");

			JavaScriptModuleBase module = moduleClass.newInstance();
			module.init(this);

			modulesByClass.put(moduleClass, module);

			module.getJavaScriptCompilation().ifPresent(compilation -> {
				// A later module that uses an existing script name replaces the earlier
				// compilation of that name.
				compilationsByName.put(compilation.getScriptName(), compilation);
				// Rebuilt after every added compilation, so the single compilation always holds
				// the union of entry points registered so far.
				updateSingleJavaScriptCompilation();
			});
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Unable to instantiate JavaScript module " + moduleClass.getName() + ": " + e.getMessage());
		}
	}

	/** Union all compilations into an additional single compilation. */
	private void updateSingleJavaScriptCompilation() {
		Set<String> allEntryPoints = compilationsByName.values().stream()
				.filter(compilation -> !compilation.getScriptName().equals(SINGLE_JAVASCRIPT_NAME))
				.flatMap(compilation -> compilation.getEntryPoints().stream())
				.collect(Collectors.toSet());

		compilationsByName.put(SINGLE_JAVASCRIPT_NAME, new JavaScriptCompilation(SINGLE_JAVASCRIPT_NAME, allEntryPoints));
	}

	/**
	 * Collects all javaScript files published by all {@link JavaScriptModuleBase}s and returns them. Asserts that
	 * each file has a unique name.
	 */
	private ListMap<EJavaScriptFileType, JavaScriptFile> obtainFiles() throws JsBuildException {
		Map<String, JavaScriptFile> files = new HashMap<>();
		ListMap<EJavaScriptFileType, JavaScriptFile> filesByType = new ListMap<>();

		for (JavaScriptModuleBase moduleInstance : modulesByClass.values()) {
			for (JavaScriptFile file : moduleInstance.obtainFiles()) {
				// put returns the previous mapping, so a non-null result means two files share a
				// name, even across modules.
				if (files.put(file.getName(), file) != null) {
					throw new JsBuildException("Duplicate file with name " + file.getName() + " provided by " + moduleInstance.getClass());
				}

				filesByType.add(file.getType(), file);
			}
		}

		return filesByType;
	}

	/**
	 * Triggers the compile process in compile mode. This method does nothing when in developer mode and only
	 * generates the typedefs if only data classes should be generated.
	 */
	public void runCompiler() throws InterruptedException, ExecutionException, JsBuildException {
		// Developer mode compiles on demand in obtainScript, so there is nothing to build ahead
		// here.
		if (isDeveloperMode()) {
			return;
		}

		generateJsFiles();

		if (compileProperties.isOnlyGenerateDataClasses()) {
			return;
		}

		// Typedefs are regenerated before compiling so that the compilations see current type
		// definitions.
		triggerCompile(getJavaScriptCompilations());
	}

	/**
	 * Asserts that the compiled scripts that would be required for the current configuration are present.
	 */
	private void assertThatCompiledJavaScriptIsPresent() {
		if (isDeveloperMode()) {
			return;
		}

		List<JavaScriptCompilation> compilations = getJavaScriptCompilations();

		try {
			for (JavaScriptCompilation compilation : compilations) {
				CCSMAssert.isNotNull(preCompiledFileStore.getStoredScript(compilation.getScriptName()),
						() -> "The compiled  JavaScript " + compilation.getScriptName() + ".js" +
								" isn't present. Run compilation first or use the developer mode of the JavaScript compiler. " +
								"To enable developer mode run with -Dcom.melnevo.dev-mode=true.");
			}
		} catch (IOException e) {
			CCSMAssert.fail("Error while trying to load stored JavaScript files.", e);
		}
	}

	/** Return the list of compilations matching the current compile configuration. */
	private List<JavaScriptCompilation> getJavaScriptCompilations() {
		List<JavaScriptCompilation> compilations = new ArrayList<>();

		if (compileProperties.isOnlySingleJavaScript()) {
			// Only the united script is compiled and checked; the separate per-module compilations
			// are skipped.
			compilations.add(compilationsByName.get(SINGLE_JAVASCRIPT_NAME));
		} else {
			compilations.addAll(compilationsByName.values());
		}

		return compilations;
	}

	/** Returns the path parameters used for compilation. */
	public CompilationPathParameters getCompilePathParameters() {
		return params;
	}

	/** Returns the {@link PreCompiledJavaScript} for the given script name. */
	private PreCompiledJavaScript getPreCompiledJavaScript(String scriptName) throws JsBuildException {
		try {
			PreCompiledJavaScript storedScript = preCompiledFileStore.getStoredScript(scriptName);

			if (storedScript == null) {
				// This assertion fails for the first missing compiled script, with a message on
				// how to compile or enable developer mode.
				assertThatCompiledJavaScriptIsPresent();
			}

			return storedScript;

		} catch (IOException e) {
			throw new JsBuildException(e);
		}
	}

	@Override
	public String getMelnevoResourcePath(String scriptName) throws JsBuildException {
		if (compileProperties.isOnlySingleJavaScript()) {
			// Every requested name maps to the single script, so all pages load the same file.
			scriptName = SINGLE_JAVASCRIPT_NAME;
		}

		// Return restful url on development mode.
		if (isDeveloperMode()) {
			return scriptName + ".js";
		}

		PreCompiledJavaScript script = getPreCompiledJavaScript(scriptName);

		if (script == null) {
			throw new JsBuildException(
					"JavaScript doesn't exist: " + scriptName +
							". Please make sure to either activate developer mode or compile JavaScript manually.");
		}

		// The checksum in the name changes with the content, e.g. "melnevo_20876871.js";
		// getCompilationName later cuts at the last underscore to find "melnevo".
		return scriptName + "_" + script.getChecksum() + ".js";
	}

	/**
	 * Interprets the passed script name. This is either a simple JS-File name
	 * <i>melnevo_20876871.js</i> or potentially a SourceMap file
	 * <i>melnevo_20876871.js.map</i>. In developer mode the name has no hash code.
	 */
	private String getCompilationName(String scriptFileName) {
		if (isDeveloperMode()) {
			// Developer-mode names carry no checksum, so ".map" and then ".js" are stripped:
			// "melnevo.js.map" gives "melnevo".
			return StringUtils.stripSuffix(StringUtils.stripSuffix(scriptFileName, ".map"), ".js");
		}

		// The last underscore is used, so script names may themselves contain underscores:
		// "my_page_123.js" gives "my_page".
		int hashDelimiterPosition = scriptFileName.lastIndexOf('_');
		CCSMAssert.isTrue(hashDelimiterPosition >= 0, "Invalid filename without hash code: " + scriptFileName);

		return scriptFileName.substring(0, hashDelimiterPosition);
	}

	/** Compiles the given script on demand in developer mode. Returns null for unknown scripts. */
	private PreCompiledJavaScript getDevCompiledJavaScript(String scriptName) throws JsBuildException {
		JavaScriptCompilation compilation = compilationsByName.get(scriptName);

		if (compilation == null) {
			return null;
		}

		ClosureCompilerConfigurationBase compilerConfiguration =
				getCompileConfiguration(compileProperties.getBuildMode());

		// Each request regenerates the typedefs and collects all files again, so edits show up
		// without a restart but every request does a full compile.
		generateJsFiles();

		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());

		return new JavaScriptCompileTask(
				compilation, compilerConfiguration, compileProperties.getBuildMode(), preCompiledFileStore, fileSet).call();
	}

	@Override
	public String obtainScript(String scriptFileName) throws JsBuildException {
		// Requests under a known source folder are answered with the raw file instead of a
		// compiled script.
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled() && CompilationPathParameters.isKnownSourceLocation(scriptFileName)) {
			// In developer mode, source files are served directly.
			try {
				File sourceFile = resolveSourceFile(getCompilePathParameters().getUiRootDir(), scriptFileName);
				if (sourceFile == null) {
					throw new JsBuildException("Invalid script location: " + scriptFileName);
				}
				return FileSystemUtils.readFile(sourceFile);
			} catch (IOException e) {
				throw new JsBuildException(e);
			}
		}

		String scriptName = getCompilationName(scriptFileName);

		PreCompiledJavaScript compiledJavaScript;
		if (isDeveloperMode()) {
			compiledJavaScript = getDevCompiledJavaScript(scriptName);
		} else {
			compiledJavaScript = getPreCompiledJavaScript(scriptName);
		}

		if (compiledJavaScript == null) {
			return null;
		}

		// Source map requested.
		boolean sourceMapRequested = scriptFileName.endsWith(".map");
		// The same compiled entry serves both the script and its source map; only the ".map"
		// suffix decides which is returned.
		if (sourceMapRequested) {
			return compiledJavaScript.getSourceMap();
		}

		return compiledJavaScript.getCachedScript();
	}

	/**
	 * Resolves the given script file name against the UI root directory. Returns null if the normalized location is
	 * not inside the UI root directory or not within a known source location.
	 */
	private static File resolveSourceFile(File uiRootDir, String scriptFileName) {
		Path root = uiRootDir.toPath().toAbsolutePath().normalize();
		// Normalizing removes ".." segments, so a name like "src-js/../../x" is caught by the
		// startsWith check on the root.
		Path file = root.resolve(scriptFileName).normalize();
		if (!file.startsWith(root)) {
			return null;
		}
		// Separators are turned into '/' so the prefix check matches the constant folder names on
		// any platform.
		String relativePath = root.relativize(file).toString().replace(File.separatorChar, '/');
		if (!CompilationPathParameters.isKnownSourceLocation(relativePath)) {
			return null;
		}
		return file.toFile();
	}

	/** Returns a fast Closure Compiler build mode option where possible. */
	private EJavaScriptBuildMode getBestBuildMode(JavaScriptCompilation compilation) {
		// Not supported in developer mode.
		// Melnevo single java script isn't supported as well
		if (compileProperties.getBuildMode() == EJavaScriptBuildMode.DIST && !SINGLE_JAVASCRIPT_NAME.equals(compilation.getScriptName())) {
			// Fast JavaScript optimization is active for all but the single Melnevo script.
			return EJavaScriptBuildMode.DIST_FAST;
		}

		return compileProperties.getBuildMode();
	}

	/** Compile all given JavaScript compilations in parallel and write a report of their sizes. */
	private void triggerCompile(Collection<JavaScriptCompilation> compilations)
			throws InterruptedException, ExecutionException, JsBuildException {
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());

		// The pool is sized by maxNumberOfThreads, which configureFromProperties keeps above zero.
		ExecutorService parallelTasks = Executors.newFixedThreadPool(compileProperties.getMaxNumberOfThreads());
		try {
			List<Future<PreCompiledJavaScript>> futureCompilations = new ArrayList<>();

			for (JavaScriptCompilation compilation : compilations) {
				EJavaScriptBuildMode bestBuildMode = getBestBuildMode(compilation);
				JavaScriptCompileTask compileTask = new JavaScriptCompileTask(
						compilation, getCompileConfiguration(bestBuildMode), bestBuildMode, preCompiledFileStore, fileSet);

				futureCompilations.add(parallelTasks.submit(compileTask));
			}

			Set<PreCompiledJavaScript> compiledJavaScripts = new HashSet<>();
			for (Future<PreCompiledJavaScript> future : futureCompilations) {
				// Results are awaited in submission order; the first failed task throws
				// ExecutionException, and the finally block still shuts the pool down.
				compiledJavaScripts.add(future.get());
			}

			writeFileSizeJson(compiledJavaScripts);
		} finally {
			parallelTasks.shutdown();
		}
	}

	/** Regenerates the JavaScript typedef files using all {@link JsClassGeneratorBase} subclasses. */
	private void generateJsFiles() throws JsBuildException {
		File typedefsFolder = params.getGeneratedTypedefsFolder();
		typedefsFolder.mkdirs();

		// Delete old typedef files to prevent stale type definitions. Otherwise, e.g. old enums are compiled in.
		try {
			FileSystemUtils.deleteRecursively(typedefsFolder);
		} catch (IOException e) {
			throw new JsBuildException(e.getMessage(), e);
		}
		typedefsFolder.mkdirs();

		for (Class<? extends JsClassGeneratorBase> subclass : ClassIndex.getSubclasses(JsClassGeneratorBase.class)) {
			try {
				// Each generator must have a public constructor taking the target folder;
				// otherwise the build stops with JsBuildException.
				Constructor<? extends JsClassGeneratorBase> constructor = subclass.getConstructor(File.class);
				JsClassGeneratorBase generator = constructor.newInstance(typedefsFolder);

				generator.generateFiles();
			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new JsBuildException(subclass.getName() + " no public constructor found that takes a File.", e);
			} catch (IOException e) {
				throw new JsBuildException(e.getMessage(), e);
			}
		}
	}

	/** Writes a JSON file with the sizes of the compiled scripts. */
	private void writeFileSizeJson(Set<PreCompiledJavaScript> compiledJavaScripts) throws JsBuildException {
		StringBuilder builder = new StringBuilder();

		builder.append("[\n");

		builder.append(StringUtils.concat(CollectionUtils.map(compiledJavaScripts, compiledScript -> {
			String scriptName = compiledScript.getScriptName() + ".js";
			String path = "com/melnevo/ui/javascript/compileSize/" + scriptName;
			int fileSize = compiledScript.getScriptSizeInKb();

			// "count" holds the script size in kilobytes and "time" the compile time in seconds;
			// entries are joined with ",\n" inside a JSON array.
			return String.format("\t{\n\t\t\"path\": \"%s\",\n\t\t\"count\": %d,\n\t\t\"time\": %d\n\t}", path, fileSize, compiledScript.getCompilationTimeSeconds());
		}), ",\n"));

		builder.append("\n]");

		try {
			// getBytes uses the platform default charset when writing the report.
			Files.write(params.getReportFolder().toPath().resolve("compilation-info-per-perspective.json"), builder.toString().getBytes());
		} catch (IOException e) {
			throw new JsBuildException("Error writing JSON file that contains the compiled script sizes", e);
		}
	}

}
