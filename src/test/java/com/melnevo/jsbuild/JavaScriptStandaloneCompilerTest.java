package com.melnevo.jsbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests {@link JavaScriptStandaloneCompiler} run in a UI root folder. */
class JavaScriptStandaloneCompilerTest {

	private static final String PERSPECTIVE = "src-js/ts/quality_control/QualityControlPerspective.js";

	/**
	 * Two modules, the quality control perspective (the entry point of the reports page) and a module it requires,
	 * compile into the page's script; a third module with a syntax error fails the compilation with a report of it.
	 */
	@Test
	void compilesModulesAndReportsSyntaxError(@TempDir Path uiRoot) throws Exception {
		write(uiRoot, "node_modules/google-closure-library/closure/goog/base.js",
				"/** @provideGoog */\n/** @const */ var goog = goog || {};\n");
		for (String soyUtils : new String[] { "soyutils_usegoog.js", "soyutils_map.js", "checks.js" }) {
			write(uiRoot, "resources/third_party/" + soyUtils, "// " + soyUtils + "\n");
		}
		write(uiRoot, "src-js/ts/Greeting.js", "goog.module('ts.Greeting');\n"
				+ "/** @param {string} name @return {string} */\nexports.greet = name => 'Hello ' + name;\n");
		write(uiRoot, PERSPECTIVE, perspective(""));

		ToolProcess run = ToolProcess.run(uiRoot, JavaScriptStandaloneCompiler.class, "-p", "javaScriptBuildMode=SIMPLE");
		assertEquals(0, run.exitCode(), run.output());
		String script = Files.readString(uiRoot.resolve("class-resources/META-INF/web/scripts/qualitycontrol.js"));
		assertTrue(script.contains("'Hello '"), script);

		write(uiRoot, "src-js/ts/Broken.js", "goog.module('ts.Broken');\nexports = function( {;\n");
		write(uiRoot, PERSPECTIVE, perspective("goog.require('ts.Broken');\n"));
		run = ToolProcess.run(uiRoot, JavaScriptStandaloneCompiler.class, "-p", "javaScriptBuildMode=SIMPLE");
		assertEquals(1, run.exitCode(), run.output());
		assertTrue(run.output().contains("JSC_PARSE_ERROR") && run.output().contains("Broken.js:2"), run.output());
		assertTrue(run.output().contains("Compilation produced errors."), run.output());
	}

	/** Returns the entry module, which requires the greeting module and the given further modules. */
	private static String perspective(String furtherRequires) {
		return "goog.module('ts.quality_control.QualityControlPerspective');\n"
				+ "const Greeting = goog.require('ts.Greeting');\n" + furtherRequires
				+ "window['greeting'] = Greeting.greet('world');\n";
	}

	private static void write(Path root, String path, String content) throws Exception {
		Files.createDirectories(root.resolve(path).getParent());
		Files.writeString(root.resolve(path), content);
	}
}
