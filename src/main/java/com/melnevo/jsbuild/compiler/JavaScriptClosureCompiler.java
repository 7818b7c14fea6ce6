/*
 * Runs the Closure Compiler over one compilation's source and extern files and returns the
 * compiled script with its source map. compile wires a fresh compiler to an error manager that
 * drops known false positives, sorts the rest and passes them to a JSON report generator writing
 * into the report folder. File names are mapped to file types so that errors can be filtered by
 * file type. Once compilation ends, the surviving errors are logged as one-line summaries with
 * overall counts; only then are the file list and output produced. The output gets normalized line
 * separators, an optional coverage header and a rewritten source map.
 */
package com.melnevo.jsbuild.compiler;

import com.google.common.collect.ImmutableList;
import com.google.javascript.jscomp.AbstractCommandLineRunner;
import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.JsonErrorReportGenerator;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SortingErrorManager;
import com.google.javascript.jscomp.SourceFile;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptCompilation;
import com.melnevo.jsbuild.module.JavaScriptFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps the invocation of closure compiler
 */
public class JavaScriptClosureCompiler {

	/**
	 * Errors whose source name ends with this suffix are treated as false positives by
	 * isFalsePositive.
	 */
	private static final String GENERATED_SOY_FILE_EXTENSION = ".soy.generated.js";

	/** Types on which missing properties are not reported. */
	private static final Set<String> IGNORED_TYPES_FOR_MISSING_PROPERTY_CHECK = new HashSet<>(Arrays.asList(
			"Object",
			"Element",
			"Raphael",
			"Paper",
			"Node",
			"info",
			"group"));

	/**
	 * Compiles JavaScript code using compiler. Writes a JSON error report and a CSV file list to the report folder.
	 * Returns the compiled javascript together with its source map.
	 */
	public static CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation compilation,
			CompilationFileSet fileSet, ClosureCompilerConfigurationBase compilerConfiguration, TimingCompileLogger logger)
			throws CompilationException {
		File reportFolder = compilerConfiguration.getCompilationParams().getReportFolder();
		// Report files are named after the script, so script "app" yields app.json and
		// app-filelist.csv in the report folder.
		File reportJsonFile = new File(reportFolder, compilation.getScriptName() + ".json");
		File fileListCsvFile = new File(reportFolder, compilation.getScriptName() + "-filelist" + ".csv");

		// The stream must stay open for the whole compile because the JSON generator writes into
		// it; a failure to open the file surfaces as an IOException and is wrapped below.
		try (PrintStream printStream = new PrintStream(new FileOutputStream(reportJsonFile))) {
			List<JavaScriptFile> inputFiles = new ArrayList<>(fileSet.getSourceFiles());
			List<JavaScriptFile> externFiles = new ArrayList<>(fileSet.getExterns());

			// The same instance must later produce the output and source map, so it is passed on
			// to getCompiledJavaScriptAndSourceMap.
			com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
			JsonErrorReportGenerator recursiveJsonErrorReportGenerator = new JsonErrorReportGenerator(printStream,
					compiler);

			FilteringSortingErrorManager errorManager = new FilteringSortingErrorManager(
					recursiveJsonErrorReportGenerator,
					createFileNameToFileTypeMap(inputFiles, externFiles));
			// This setter is static and therefore affects every compiler instance in the JVM, not
			// just this one.
			com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.OFF);
			// Set before compile so every diagnostic raised during compilation passes through the
			// filter.
			compiler.setErrorManager(errorManager);

			// Extern list starts with the built-in browser externs followed by the project
			// externs; inputs get an empty base list.
			Result result = compiler
					.compile(createJSSourceFiles(externFiles, getDefaultExterns(logger)),
							createJSSourceFiles(inputFiles, CollectionUtils.emptyList()),
							compilerConfiguration.determineOptions(compilation));

			// Throws CompilationException after logging if compilation failed, so the file list CSV
			// and the output are then never produced.
			errorManager.generateReport(result, logger);

			FilteringSortingErrorManager.writeFileListCsv(result, fileListCsvFile, logger);

			return getCompiledJavaScriptAndSourceMap(compiler, compilation, compilerConfiguration, logger);
		} catch (IOException e) {
			throw new CompilationException(e);
		}
	}

	private static Map<String, EJavaScriptFileType> createFileNameToFileTypeMap(List<JavaScriptFile> inputFiles,
			List<JavaScriptFile> externFiles) {
		Map<String, EJavaScriptFileType> fileTypes = new HashMap<>();
		inputFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));
		// Externs are added after inputs, so on a duplicate name the extern's type wins.
		externFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));

		return fileTypes;
	}

	/**
	 * Returns the compiled JavaScript and v3-sourcemap as produced by the compiler. Also adds an instrumentation header
	 * if required for coverage instrumentation.
	 */
	private static CompiledJavaScriptFileWithSourceMap getCompiledJavaScriptAndSourceMap(
			com.google.javascript.jscomp.Compiler compiler,
			JavaScriptCompilation compilation, ClosureCompilerConfigurationBase compilerConfiguration,
			TimingCompileLogger logger) {
		StringBuilder code = new StringBuilder(
				StringUtils.normalizeLineSeparatorsPlatformSpecific(compiler.toSource()));

		adjustInstrumentationForCoverage(code, compilerConfiguration, logger);

		try {
			StringBuilder sourceMap = new StringBuilder();
			// The given name is recorded in the map as the generated file the mappings refer to.
			compiler.getSourceMap().appendTo(sourceMap, compilation.getScriptName() + ".js");
			// rewrite absolute path to relative path
			String sourceMapWithRelativePaths = sourceMap.toString()
					.replaceAll("\"[^\"]+com\\.teamscale\\.ui/", "\"/")
					.replaceAll("/\\./", "/");
			return new CompiledJavaScriptFileWithSourceMap(code.toString(), sourceMapWithRelativePaths);
		} catch (IOException e) {
			logger.log("Could not get source map.", e);
			// Without a source map the compiled code is still returned, so a map failure never
			// fails the build.
			return new CompiledJavaScriptFileWithSourceMap(code.toString());
		}
	}

	/**
	 * Prepends the coverage header to the code if instrumentation is enabled.
	 */
	private static void adjustInstrumentationForCoverage(StringBuilder code,
			ClosureCompilerConfigurationBase compilerConfiguration,
			TimingCompileLogger logger) {
		if (!compilerConfiguration.isInstrumentationEnabled()) {
			return;
		}
		// The resource name is resolved relative to this class's package on the classpath.
		try (InputStream stream = JavaScriptClosureCompiler.class.getResourceAsStream("coverage-header.js")) {
			// Inserting at index 0 puts the header before all compiled code.
			code.insert(0, FileSystemUtils.readStreamUTF8(stream));
		} catch (IOException e) {
			logger.log("Could not add instrumentation header.", e);
		}
	}

	private static List<SourceFile> getDefaultExterns(TimingCompileLogger logger) {
		List<SourceFile> defaultExterns = new ArrayList<>();
		try {
			defaultExterns = AbstractCommandLineRunner.getBuiltinExterns(CompilerOptions.Environment.BROWSER);
		} catch (IOException e) {
			// An empty list is returned on failure, so compilation still runs, only without
			// built-in externs.
			logger.log("Could not load closure's default externs! This will probably prevent compilation.\n", e);
		}
		return defaultExterns;
	}

	/**
	 * Formats the given error as a single line.
	 */
	private static String jsErrorToString(JSError jsError) {

		// The last dot before the final ".js" segment splits package from file:
		// "ui.charts.Plot.js" gives package "ui.charts" and "Plot.js", while "main.js" does not
		// match and keeps an empty package.
		Matcher matcher = Pattern.compile("^(.*?)\\.([^.]*\\.js)$").matcher(StringUtils.emptyIfNull(jsError
				.getSourceName()));

		String packageName = "";
		String sourceName = "unknown source";
		if (matcher.find()) {
			packageName = matcher.group(1);
			sourceName = matcher.group(2);
		} else if (!StringUtils.isEmpty(jsError.getSourceName())) {
			sourceName = jsError.getSourceName();
		}

		String lineNumber = "unknown line";
		// Negative line or column values from the compiler stand for an unknown position.
		if (jsError.getLineNumber() >= 0) {
			lineNumber = String.valueOf(jsError.getLineNumber());
		}

		String column = "(unknown column)";
		if (jsError.getCharno() >= 0) {
			column = "column " + jsError.getCharno();
		}

		// Produces lines such as "KEY - description at ui.charts Plot.js:12 column 4".
		return MessageFormat.format("{0} - {1} at {2} {3}:{4} {5}", jsError.getType().key,
				jsError.getDescription(), packageName, sourceName, lineNumber, column);
	}

	private static List<SourceFile> createJSSourceFiles(List<JavaScriptFile> files, List<SourceFile> base) {
		// The base entries come first and the given files are appended in list order.
		List<SourceFile> result = new ArrayList<>(base);
		files.forEach(file -> result.add(SourceFile.fromCode(file.getName(), file.getContent())));
		return result;
	}

	private static class FilteringSortingErrorManager extends SortingErrorManager {

		private final Map<String, EJavaScriptFileType> fileTypes;

		private FilteringSortingErrorManager(JsonErrorReportGenerator recursiveJsonErrorReportGenerator,
				Map<String, EJavaScriptFileType> fileTypes) {
			super(Collections.singleton(recursiveJsonErrorReportGenerator));
			this.fileTypes = fileTypes;
		}

		/**
		 * Reports the error unless it is a known false-positive.
		 */
		@Override
		public void report(CheckLevel level, JSError error) {
			// Null errors are silently dropped instead of reaching the sorting base class.
			if (error != null && !isFalsePositive(error)) {
				super.report(level, error);
			}
		}

		/**
		 * Checks for known false-positives that should not be reported: errors in generated soy files, errors in
		 * code-library files and missing properties on ignored types.
		 */
		private boolean isFalsePositive(JSError error) {
			// Since && binds tighter than ||, the null check guards only the suffix test; the
			// missing-property test matches by substring, so a type name merely starting with an
			// ignored name is also suppressed.
			return error.getSourceName() != null && error.getSourceName().endsWith(GENERATED_SOY_FILE_EXTENSION)
					|| fileTypes.get(error.getSourceName()) == EJavaScriptFileType.CODE_LIBRARY
					|| IGNORED_TYPES_FOR_MISSING_PROPERTY_CHECK.stream()
							.anyMatch(ignoredType -> error.getDescription().contains("never defined on " + ignoredType));
		}

		private void generateReport(Result result, TimingCompileLogger logger) throws JsBuildException {
			StringBuilder reportBuilder = new StringBuilder();

			// Only errors are listed line by line; warnings appear just as a count in the overall
			// info.
			ImmutableList<JSError> errors = getErrors();

			reportBuilder.append("\n");
			for (JSError error : errors) {
				reportBuilder.append(jsErrorToString(error));
				reportBuilder.append("\n");
			}

			// The transpiled file count comes from the compiler result and is logged whether or
			// not compilation succeeded.
			reportBuilder.append("Transpiled ").append(result.transpiledFiles.size()).append(" files.").append("\n");
			appendOverallInfo(reportBuilder);

			if (!result.success) {
				reportBuilder.append("Compilation of Javascript failed.");
			} else {
				reportBuilder.append("Compilation of Javascript successful.");
			}

			logger.log(reportBuilder.toString());

			// throw exception AFTER logging
			if (!result.success) {
				// Thrown only after the full report has been logged so the error details are never
				// lost.
				throw new CompilationException("Compilation of JavaScript failed. See log for details.");
			}
		}

		private void appendOverallInfo(StringBuilder reportBuilder) {
			// The integer format rounds the typed percentage, e.g. 87.6 becomes "88".
			reportBuilder.append("Typed code:\t")
					.append(NumberFormat.getIntegerInstance().format(getTypedPercent()))
					.append("%\n").append("Warnings:\t").append(getWarningCount())
					.append("\n").append("Errors:\t\t").append(getErrorCount())
					.append("\n");
		}

		/**
		 * Writes one semicolon-separated line per transpiled file: its original path and code
		 * length in characters, e.g. "src/a.js;1532".
		 */
		private static void writeFileListCsv(Result result, File outputFile, TimingCompileLogger logger) {
			StringBuilder builder = new StringBuilder();
			builder.append("Path;Original Code Size (#Chars)\n");

			try {
				for (SourceFile file : result.transpiledFiles) {
					builder.append(file.getOriginalPath()).append(";").append(file.getCode().length()).append("\n");
				}
				FileSystemUtils.writeFileUTF8(outputFile, builder.toString());
			} catch (IOException e) {
				// A failure here is only logged, so a missing CSV never fails the compilation.
				logger.log("Error saving list of exported files", e);
			}
		}
	}
}
