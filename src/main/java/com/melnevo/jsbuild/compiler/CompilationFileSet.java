package com.melnevo.jsbuild.compiler;

import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Represents the set of files required to run a compilation.
 */
public class CompilationFileSet {

	/** The list of externs files. See {@link #getExterns()}. */
	private final List<JavaScriptFile> externs;

	/** The list of source files to compile. */
	private final List<JavaScriptFile> sourceFiles;

	/**
	 * Checksum determined from all files.
	 */
	private final String sourceFilesChecksum;

	/** Constructor. */
	public CompilationFileSet(ListMap<EJavaScriptFileType, JavaScriptFile> sourceFilesByType) throws JsBuildException {
		// implementation detail: we store external files in a separate list so that we can easily
		// access them later on.
		externs = CollectionUtils.sort(sourceFilesByType.getCollectionOrEmpty(EJavaScriptFileType.CLOSURE_EXTERN));
		// Soy templates are compiled first, so generated files come before the CODE_REQUIRED and
		// CODE_LIBRARY files in the source list.
		sourceFiles = SoyUtils.compileSoy(sourceFilesByType.getCollectionOrEmpty(EJavaScriptFileType.CLOSURE_TEMPLATE));
		// Checksummed from the raw inputs of all types, including externs and templates, before
		// the generated files are added.
		sourceFilesChecksum = calculateChecksum(sourceFilesByType);
		sourceFiles.addAll(sourceFilesByType.getCollectionOrEmpty(EJavaScriptFileType.CODE_REQUIRED));
		sourceFiles.addAll(sourceFilesByType.getCollectionOrEmpty(EJavaScriptFileType.CODE_LIBRARY));
	}

	/**
	 * Returns the list of externs files, sorted to ensure a stable order.
	 */
	public List<JavaScriptFile> getExterns() {
		return externs;
	}

	/**
	 * Returns the actual source files to use for the compilation. This will contain all source files created from soy
	 * templates and all files required as such.
	 */
	public List<JavaScriptFile> getSourceFiles() {
		return sourceFiles;
	}

	/**
	 * Returns the checksum for the compilation.
	 *
	 * @param compilerConfiguration used to update the checksum
	 * @return the updated checksum
	 */
	public String getChecksum(ClosureCompilerConfigurationBase compilerConfiguration) {
		// write to checksum so that result is changed if compilerConfiguration changes
		return Digester.createMD5Digest(Arrays.asList(sourceFilesChecksum, compilerConfiguration.toString()));
	}

	/**
	 * Helper method to calculate the checksum for the passed source resources.
	 *
	 * @param sourceFilesByType JavaScript code resources.
	 * @return checksum an {@link java.lang.String} object.
	 */
	private static String calculateChecksum(ListMap<EJavaScriptFileType, JavaScriptFile> sourceFilesByType) {
		List<String> content = new ArrayList<>();
		// Name and content are both hashed, so a renamed file with unchanged content still changes
		// the checksum; the order of getValues() affects the digest.
		for (JavaScriptFile file : sourceFilesByType.getValues()) {
			content.add(file.getName());
			content.add(file.getContent());
		}
		return Digester.createMD5Digest(content);
	}
}
