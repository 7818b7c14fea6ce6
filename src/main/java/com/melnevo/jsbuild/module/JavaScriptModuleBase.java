package com.melnevo.jsbuild.module;

import com.melnevo.jsbuild.CompilingJavaScriptManager;
import com.melnevo.jsbuild.JsBuildException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Module for which {@link JavaScriptFile} can be obtained.
 */
@IndexSubclasses
public abstract class JavaScriptModuleBase {

	private static final String TEST_JS_EXTENSION = ".test.js";

	private List<JavaScriptFile> files;

	private CompilingJavaScriptManager javaScriptManager;

	/** Sets the link to the {@link CompilingJavaScriptManager}. */
	public void init(CompilingJavaScriptManager javaScriptManager) {
		this.javaScriptManager = javaScriptManager;
	}

	/** Obtains all {@link JavaScriptFile}s defined by this module. */
	public final synchronized UnmodifiableList<JavaScriptFile> obtainFiles() throws JsBuildException {
		// The list is reset on every call so that repeated calls do not pile up files. The method
		// is synchronized because createJavaScriptFiles fills this shared field through
		// addJavaScriptFile.
		files = new ArrayList<>();
		createJavaScriptFiles();
		return CollectionUtils.asUnmodifiable(files);
	}

	/**
	 * Called to create the JavaScript files in the module.
	 *
	 * Override this method to add additional {@link JavaScriptFile}s that are
	 * not part of the compilation using {@link #getJavaScriptCompilation()}.
	 */
	protected void createJavaScriptFiles() throws JsBuildException {
		// empty
	}

	/**
	 * Returns the compilation done for the given module, if any. Empty by
	 * default.
	 */
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.empty();
	}

	/** Stores the file locally unless it is a test file. */
	private void addJavaScriptFile(JavaScriptFile file) {
		// Any name ending in ".test.js" is dropped, so it never appears in the result of
		// obtainFiles.
		if (file.getName().endsWith(TEST_JS_EXTENSION)) {
			// Skip test files in production build
			return;
		}
		files.add(file);
	}

	/** Adds a closure compatible JavaScript file. */
	protected void addClosureJavaScript(EJavaScriptFileType type, File sourceFile) throws JsBuildException {
		// The file name stored is the path relative to the UI root, which requires init to have
		// run first.
		addJavaScriptFile(createJavaScriptFileForClosure(type, relativizeFilename(sourceFile), loadScript(sourceFile)));
	}

	/**
	 * Creates a closure compatible JavaScript file for raw text, e.g. for a
	 * dynamically generated file.
	 */
	public static JavaScriptFile createJavaScriptFileForClosure(EJavaScriptFileType type, String name,
			String content) {
		return new JavaScriptFile(type, name, content);
	}

	private static String loadScript(File file) throws JsBuildException {
		try {
			return FileSystemUtils.readFileUTF8(file);
		} catch (IOException e) {
			// The IOException is wrapped so that callers only need to handle JsBuildException.
			throw new JsBuildException("Failed to read script " + file, e);
		}
	}

	/**
	 * Relativizes the given filename with respect to the UI root directory and
	 * normalizes separators.
	 */
	protected String relativizeFilename(File file) {
		File sourceDir = getJavaScriptManager().getCompilePathParameters().getUiRootDir();
		// For example, with root /ui and file /ui/js/a.js the result is "js/a.js". A file outside
		// the root gives a path starting with "..".
		return FileSystemUtils.normalizeSeparators(sourceDir.toPath().relativize(file.toPath()).toString());
	}

	protected CompilingJavaScriptManager getJavaScriptManager() {
		return javaScriptManager;
	}

}
