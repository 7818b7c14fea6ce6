package com.melnevo.jsbuild.compiler;

import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.SoyModule;
import com.google.template.soy.error.SoyCompilationException;
import com.google.template.soy.jssrc.SoyJsSrcOptions;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptFile;
import com.melnevo.jsbuild.soy.MelnevoSoyModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility functions for handling compilation of closure templates.
 */
public class SoyUtils {

	/**
	 * Maps soy requires to the TypeScript-Library location from which they should be imported.
	 */
	private static final Map<String, String> SOY_REQUIRES_TO_LIBRARY_FILE = new HashMap<>();

	static {
		SOY_REQUIRES_TO_LIBRARY_FILE.put("goog.soy", "ts-closure-library/lib/soy/soy");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("goog.soy.data.SanitizedCss", "ts-closure-library/lib/soy/data");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("goog.soy.data.SanitizedHtml", "ts-closure-library/lib/soy/data");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("goog.soy.data.SanitizedUri", "ts-closure-library/lib/soy/data");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("goog.soy.data.SanitizedHtmlAttribute", "ts-closure-library/lib/soy/data");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("soy", "third-party/soyutils_usegoog");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("soy.map", "third-party/soyutils_map");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("soydata.VERY_UNSAFE", "third-party/soyutils_usegoog");
		SOY_REQUIRES_TO_LIBRARY_FILE.put("soy.asserts", "third-party/soyutils_usegoog");
	}

	/**
	 * Entry point.
	 */
	public static void main(String[] filesArray) throws SolmeRioException, IOException {
		// The first argument is the output directory and is removed from the list. Every remaining
		// argument is a template file path, so an empty argument array fails here.
		List<String> files = new ArrayList<>(Arrays.asList(filesArray));
		String outputDir = files.remove(0);

		// Template paths are resolved against the parent of the working directory. So the tool has
		// to be started from a directory one level below the UI root.
		compileAndConvertFiles(Paths.get("..").toFile().getCanonicalFile(), outputDir, files);
	}

	private static void compileAndConvertFiles(File uiRootDir, String outputDir, List<String> files) throws IOException,
			SolmeRioException {
		Injector injector = Guice.createInjector(new SoyModule(), new MelnevoSoyModule());

		SoyFileSet.Builder builder = injector.getInstance(SoyFileSet.Builder.class);

		List<String> names = new ArrayList<>(files.size());

		for (String filePath : files) {
			File file = new File(filePath);
			names.add(file.getName());

			// Paths are read below src-js of the UI root. For example "a/b.soy" is read from
			// "<root>/src-js/a/b.soy", and a path that already starts with src-js is left
			// unchanged.
			filePath = StringUtils.ensureStartsWith(filePath, "src-js/");
			builder.add(FileSystemUtils.readFileUTF8(new File(uiRootDir.getAbsolutePath(), filePath)), file.getName());
		}
		try {
			// The compiler returns one source per added file, in the order they were added. This
			// is what lets files and compiled sources be paired by position below.
			List<String> compiledSources = builder.build().compileToJsSrc(createSoyJsOptions(), null);
			Preconditions.checkState(names.size() == compiledSources.size(),
					"Contract is to generate code for each file!");

			CollectionUtils.forEachWithException(files, compiledSources, (originalFilePath, compiledSource) -> {
				// For example "src-js/x/y.soy" becomes "/x/y.soy.generated.js", which is resolved
				// below the output directory.
				String relativePath = originalFilePath.replace("src-js", "") + ".generated.js";

				File generatedFile = new File(outputDir, relativePath);

				String patchedSource = transformToEs6Module(generatedFile, outputDir, compiledSource);

				FileSystemUtils.writeFileUTF8(generatedFile, patchedSource);
			});

		} catch (SoyCompilationException e) {
			throw new SolmeRioException("Compilation of closure templates failed! " + e.getMessage(), e);
		}
	}

	private static SoyJsSrcOptions createSoyJsOptions() {
		// Generate goog.module
		return SoyJsSrcOptions.builder().setShouldGenerateGoogModules(true).build();
	}

	/**
	 * Compiles the given Closure templates to JavaScript for the Closure compiler. Each generated file is named as its
	 * template plus ".generated.js".
	 */
	public static List<JavaScriptFile> compileSoy(Collection<JavaScriptFile> templates) throws JsBuildException {
		List<JavaScriptFile> compiledFiles = new ArrayList<>();
		if (templates.isEmpty()) {
			return compiledFiles;
		}
		List<JavaScriptFile> sortedTemplates = CollectionUtils.sort(templates);
		SoyFileSet.Builder builder = Guice.createInjector(new SoyModule(), new MelnevoSoyModule())
				.getInstance(SoyFileSet.Builder.class);
		sortedTemplates.forEach(template -> builder.add(template.getContent(), template.getName()));
		try {
			List<String> compiledSources = builder.build().compileToJsSrc(createSoyJsOptions(), null);
			for (int i = 0; i < sortedTemplates.size(); i++) {
				compiledFiles.add(new JavaScriptFile(EJavaScriptFileType.CODE_REQUIRED,
						sortedTemplates.get(i).getName() + ".generated.js", compiledSources.get(i)));
			}
		} catch (SoyCompilationException e) {
			throw new JsBuildException("Compilation of closure templates failed! " + e.getMessage(), e);
		}
		return compiledFiles;
	}

	/** Transform the goog.module soy file into an ES6 module which can be imported by TypeScript. */
	private static String transformToEs6Module(File generatedFile, String outputDir, String compiledSoyFileContent) {
		// soydata.SanitizedHtml is not expected in the generated code.
		if (compiledSoyFileContent.contains("soydata.SanitizedHtml")) {
			throw new AssertionError("File contains soydata.SanitizedHtml, which is unexpected: "
					+ generatedFile.getPath());
		}

		// Only the first goog.module directive is found and removed.
		Matcher namespaceMatcher = Pattern.compile("goog\\.module\\('([\\w._\\d)]+)'\\);").matcher(compiledSoyFileContent);

		if (!namespaceMatcher.find()) {
			// Without a goog.module directive the source is written out unchanged, so the build
			// continues with a plain Closure file.
			System.err.println("goog.module not found in soy file: " + generatedFile.getPath());
			return compiledSoyFileContent;
		}
		// Remove goog.module directive
		compiledSoyFileContent = compiledSoyFileContent.replace(namespaceMatcher.group(), "");
		// Convert function export assignment into TypeScript export statement.
		compiledSoyFileContent = convertTemplateFunctions(compiledSoyFileContent);
		// Convert variable assignment from goog.require into import statement
		compiledSoyFileContent = convertNamedImports(generatedFile, outputDir, compiledSoyFileContent);
		// Map internal goog.require to the appropriate imports.
		compiledSoyFileContent = convertInternalGoogRequires(generatedFile, compiledSoyFileContent);
		// Remove type-only requires, such as of goog.soy
		compiledSoyFileContent = compiledSoyFileContent.replaceAll("goog\\.requireType\\('[\\w.]+'\\);", "");
		// Make google methods available via the ts-closure-library
		compiledSoyFileContent = addClosureLibraryImports(compiledSoyFileContent);
		// Fix names of imports and namespaces that changed due to closure-library migration.
		compiledSoyFileContent = fixNamespaceNames(compiledSoyFileContent);
		// Mark parameters whose type may be undefined as optional
		compiledSoyFileContent = compiledSoyFileContent.replaceAll("( \\*\\s+[^:]*|\\w*)(: \\([^:]*\\|undefined[|)])", "$1?$2");
		// Remove @public tags directly following @fileoverview
		compiledSoyFileContent = compiledSoyFileContent.replaceAll("(/\\*\\*\\s+\\* @fileoverview .*\n) \\* @public\n( \\*/)", "$1$2");

		return compiledSoyFileContent;
	}

	private static String fixNamespaceNames(String compiledSoyFileContent) {
		compiledSoyFileContent = compiledSoyFileContent.replace("goog.isArray", "google.isArray");
		compiledSoyFileContent = compiledSoyFileContent.replace("goog.isObject", "google.isObject");
		// goog.DEBUG is replaced by the literal false, so debug-only branches never run in the
		// generated code.
		compiledSoyFileContent = compiledSoyFileContent.replace("goog.DEBUG", "false");
		compiledSoyFileContent = compiledSoyFileContent.replace("goog.string.startsWith", "goog_string.startsWith");
		compiledSoyFileContent = compiledSoyFileContent.replace("goog.string.endsWith", "goog_string.endsWith");
		compiledSoyFileContent = compiledSoyFileContent.replace("soy_map.Map<", "Map<");
		return compiledSoyFileContent;
	}

	/**
	 * If there is no "import * as soy " line, none of the imports added here or in addImportFor
	 * are inserted, yet usages are still renamed.
	 */
	private static String addClosureLibraryImports(String compiledSoyFileContent) {
		String regularImport = "import * as soy ";
		compiledSoyFileContent = compiledSoyFileContent.replace(regularImport,
				"import * as google from 'ts-closure-library/lib/google';\n" + regularImport);

		// Map some additional optional namespaces.
		compiledSoyFileContent = addImportFor(compiledSoyFileContent, "goog.string", "goog_string",
				"ts-closure-library/lib/string/string");
		compiledSoyFileContent = addImportFor(compiledSoyFileContent, "goog.soy.data", "goog_soy_data",
				"third-party/soyutils_usegoog");
		compiledSoyFileContent = addImportFor(compiledSoyFileContent, "soydata", "soydata",
				"third-party/soyutils_usegoog");

		// This must come after goog.soy.data, because it would otherwise rewrite "goog.soy.data."
		// into "goog_soy.data.".
		compiledSoyFileContent = addImportFor(compiledSoyFileContent, "goog.soy", "goog_soy",
				"ts-closure-library/lib/soy/soy");
		compiledSoyFileContent = addImportFor(compiledSoyFileContent, "goog.html", "goog_html",
				"ts-closure-library/lib/html/safehtml");
		return compiledSoyFileContent;
	}

	private static String addImportFor(String compiledSoyFileContent, String search, String replacementAlias,
			String path) {
		String regularImport = "import * as soy ";
		// The search is a plain substring match, so a namespace with the same prefix also adds the
		// import.
		if (compiledSoyFileContent.contains(search)) {
			compiledSoyFileContent = compiledSoyFileContent.replace(regularImport, "import * as " + replacementAlias
					+ " from '" + path + "';\n" + regularImport);
			// Only qualified uses followed by a dot are renamed.
			compiledSoyFileContent = compiledSoyFileContent.replace(search + ".", replacementAlias + ".");
		}
		return compiledSoyFileContent;
	}

	/**
	 * Convert all goog.require statements into import statements. The mapping is based on a mapping map with namespaces
	 * from goog to the corresponding library import path. For the mapping see {@link #SOY_REQUIRES_TO_LIBRARY_FILE}.
	 */
	private static String convertInternalGoogRequires(File generatedFile, String compiledSoyFileContent) {
		Matcher simpleRequireMatcher = Pattern.compile("goog\\.require\\('([\\w_.\\d]+)'\\);").matcher(
				compiledSoyFileContent);

		// start with longest strings first to avoid substituting a shorter one first.
		SortedSet<String> sortedImportedNamespaces = new TreeSet<>(Comparator.comparingInt(String::length).reversed()
				.thenComparing(Comparator.naturalOrder()));

		// Find all goog.require calls
		while (simpleRequireMatcher.find()) {
			String importedNamespace = simpleRequireMatcher.group(1);
			sortedImportedNamespaces.add(importedNamespace);
		}

		// Convert each required namespace.
		for (String importedNamespace : sortedImportedNamespaces) {
			compiledSoyFileContent = processImportedNamespace(generatedFile, compiledSoyFileContent, importedNamespace);
		}

		return compiledSoyFileContent;
	}

	/**
	 * Inspect a {@code importedNamespace}. If {@link #SOY_REQUIRES_TO_LIBRARY_FILE} maps it to a library location, an
	 * import statement is created to import the namespace. Then the implicit use of the imported namespace is replaced
	 * with an alias (e.g. {@code goog.soy} is replaced by {@code goog_soy}, with {@code _} appended while the alias
	 * already occurs in the code). A {@link RuntimeException} is thrown, if {@code importedNamespace} is not mapped.
	 */
	private static String processImportedNamespace(File generatedFile, String compiledSoyFileContent,
			String importedNamespace) {

		if (SOY_REQUIRES_TO_LIBRARY_FILE.containsKey(importedNamespace)) {
			String transformedNamespace = importedNamespace.replace(".", "_");
			// The alias "soy" is kept even though the text always contains it.
			// addClosureLibraryImports and addImportFor look for exactly "import * as soy ".
			if (!transformedNamespace.equals("soy")) {
				// Underscores are appended until the alias does not occur anywhere in the text.
				// For example goog_soy becomes goog_soy_ if goog_soy already appears.
				while (compiledSoyFileContent.contains(transformedNamespace)) {
					// append _ until the name itself is also unused.
					transformedNamespace += "_";
				}
			}
			String path = SOY_REQUIRES_TO_LIBRARY_FILE.get(importedNamespace);

			String newImportStatement = "import * as " + transformedNamespace + " from '" + path + "';";
			if (StringUtils.equalsOneOf(importedNamespace, "goog.soy.data.SanitizedHtmlAttribute",
					"goog.soy.data.SanitizedHtml", "goog.soy.data.SanitizedCss")) {
				// Sanitized types are imported as a named class, for example "import
				// {SanitizedHtml as goog_soy_data_SanitizedHtml} from ...".
				newImportStatement = "import {" + StringUtils.getLastPart(importedNamespace, ".") + " as " + transformedNamespace
						+ "} from '" + path + "';";
			}

			compiledSoyFileContent = compiledSoyFileContent.replace("goog.require('" + importedNamespace + "');",
					newImportStatement);
			if (!transformedNamespace.equals(importedNamespace)) {
				if (StringUtils.equalsOneOf(importedNamespace, "goog.soy.data.SanitizedHtmlAttribute",
						"goog.soy.data.SanitizedHtml", "goog.soy.data.SanitizedCss")) {
					// Class names are used without a trailing dot, so every occurrence is
					// replaced, not only qualified member accesses.
					compiledSoyFileContent = compiledSoyFileContent.replace(importedNamespace, transformedNamespace);
				} else {
					compiledSoyFileContent = compiledSoyFileContent.replace(importedNamespace + ".",
							transformedNamespace + ".");
				}
			}
		} else {
			// The build fails for any required namespace that is not mapped, so the generated file
			// never keeps a goog.require that has not been converted.
			throw new RuntimeException("Don't know how to resolve import '" + importedNamespace
					+ "' in generated soy file '" + generatedFile.getName()
					+ "'. Please adapt map SOY_REQUIRES_TO_LIBRARY_PATH in SoyUtils.java");
		}
		return compiledSoyFileContent;
	}

	private static String convertTemplateFunctions(String compiledSoyFileContent) {
		Matcher declaredFunctionsMatcher =
				Pattern.compile("(?:var|const) \\$([\\w\\d_$]+) = function\\(").matcher(compiledSoyFileContent);

		while (declaredFunctionsMatcher.find()) {
			String functionName = declaredFunctionsMatcher.group(1);
			// Only exports of functions declared as "var $name = function(" become ES6 exports.
			// Any other exports.* assignment is left as it is.
			compiledSoyFileContent =
					compiledSoyFileContent.replace("exports." + functionName + " = $" + functionName + ";",
							"export { $" + functionName + " as " + functionName + " };");
		}

		return compiledSoyFileContent;
	}

	/** Convert calls to {@code goog.require} where the result gets stored in a variable to an import statement. */
	private static String convertNamedImports(File generatedFile, String outputDir, String compiledSoyFileContent) {
		Pattern templateImportPattern = Pattern.compile("(?:var|const) (\\$[\\w\\d_$]+) = goog\\.require\\('([\\w.\\d]+)'\\);");
		Matcher matcher = templateImportPattern.matcher(compiledSoyFileContent);
		while (matcher.find()) {
			String importedTemplatePath = matcher.group(2);
			// Newer Soy versions also name library requires, e.g. "const $googSoy = goog.require('goog.soy');".
			if (SOY_REQUIRES_TO_LIBRARY_FILE.containsKey(importedTemplatePath)) {
				compiledSoyFileContent = compiledSoyFileContent.replace(matcher.group(), "import * as " + matcher.group(1)
						+ " from '" + SOY_REQUIRES_TO_LIBRARY_FILE.get(importedTemplatePath) + "';");
				continue;
			}

			// bruteforce resolve-path to target-location.
			String fullTargetPath =
					outputDir + "/com/melnevo/" + importedTemplatePath.replace(".", "/").replace("\\", "/")
							.replace("/ts" +
									"/", "/ui/") + ".soy.generated.js";
			Path targetPath = Paths.get(fullTargetPath.replace("/ts/", "/ui/")).toAbsolutePath();

			String importName = matcher.group(1);

			// The path is relativized against the file itself, not its directory, so the result
			// starts with one extra "../". The first "../" is removed to correct for this.
			String relativePath = Paths.get(generatedFile.getAbsolutePath()).relativize(targetPath).toString();
			relativePath = relativePath.replace("\\", "/").replaceFirst("\\.\\./", "");
			// A module specifier needs a leading "./", otherwise TypeScript resolves it as a
			// package.
			relativePath = StringUtils.ensureStartsWith(relativePath, "./");
			compiledSoyFileContent =
					compiledSoyFileContent.replace(matcher.group(), "import * as " + importName + " from '" +
							relativePath + "';");
		}
		return compiledSoyFileContent;
	}
}
