package com.melnevo.jsbuild.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.jsbuild.ToolProcess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests {@link SoyUtils} as the command-line tool runs it, from a folder one level below the UI root. */
class SoyUtilsTest {

	/** A template compiles to a JavaScript module that TypeScript can import: ES exports and imports, no goog calls. */
	@Test
	void compilesTemplateToEsModule(@TempDir Path uiRoot) throws Exception {
		Path template = uiRoot.resolve("src-js/demo/Greeting.soy");
		Files.createDirectories(template.getParent());
		Files.writeString(template, "{namespace ts.demo.Greeting}\n\n/** Greets. */\n{template greeting}\n"
				+ "  {@param name: string}\n  <p>Hello {$name}!</p>\n{/template}\n");
		Path workingDirectory = Files.createDirectories(uiRoot.resolve("build"));

		ToolProcess run = ToolProcess.run(workingDirectory, SoyUtils.class, "out", "demo/Greeting.soy");

		assertEquals(0, run.exitCode(), run.output());
		String js = Files.readString(workingDirectory.resolve("out/demo/Greeting.soy.generated.js"));
		assertTrue(js.contains("export { $greeting as greeting };"), js);
		assertTrue(js.contains("import * as soy from 'third-party/soyutils_usegoog';"), js);
		assertTrue(js.contains("soy.$$escapeHtml(name)"), js);
		assertFalse(js.contains("goog.") || js.contains("exports."), js);
	}

	/** Every required namespace becomes an import, also of two namespaces of equal length (sanitized CSS and URI). */
	@Test
	void requiresOfEqualLengthBecomeImports(@TempDir Path uiRoot) throws Exception {
		Path template = uiRoot.resolve("src-js/demo/Link.soy");
		Files.createDirectories(template.getParent());
		Files.writeString(template, "{namespace ts.demo.Link}\n\n/** Links. */\n{template link}\n"
				+ "  {@param style: css}\n  {@param target: uri}\n  <a href=\"{$target}\" style=\"{$style}\">link</a>\n"
				+ "{/template}\n");
		Path workingDirectory = Files.createDirectories(uiRoot.resolve("build"));

		ToolProcess run = ToolProcess.run(workingDirectory, SoyUtils.class, "out", "demo/Link.soy");

		assertEquals(0, run.exitCode(), run.output());
		String js = Files.readString(workingDirectory.resolve("out/demo/Link.soy.generated.js"));
		assertTrue(js.contains("import * as goog_soy_data_SanitizedUri from 'ts-closure-library/lib/soy/data';"), js);
		assertFalse(js.contains("goog.require"), js);
	}

	/** A template that calls a template of another file imports that file's module by its path relative to its own. */
	@Test
	void importOfOtherTemplateBecomesRelativeImport(@TempDir Path uiRoot) throws Exception {
		assertImportsOtherTemplate(uiRoot, uiRoot.resolve("build/out").toString());
	}

	/** The import between templates is also made when the output directory is given relative to the working directory. */
	@Test
	void importOfOtherTemplateIntoRelativeOutputDirectory(@TempDir Path uiRoot) throws Exception {
		assertImportsOtherTemplate(uiRoot, "out");
	}

	/** Compiles a template calling one of another file into the output directory and checks the import between them. */
	private static void assertImportsOtherTemplate(Path uiRoot, String outputDirectory) throws Exception {
		Path templates = Files.createDirectories(uiRoot.resolve("src-js/com/melnevo/ui/demo"));
		Files.writeString(templates.resolve("Name.soy"), "{namespace ts.demo.Name}\n\n/** Names. */\n{template name}\n"
				+ "  {@param name: string}\n  <b>{$name}</b>\n{/template}\n");
		Files.writeString(templates.resolve("Hello.soy"), "{namespace ts.demo.Hello}\n\nimport {name} from 'Name.soy';\n\n"
				+ "/** Greets. */\n{template hello}\n  {@param name: string}\n  <p>Hello {call name}{param name: $name /}{/call}</p>\n"
				+ "{/template}\n");
		Path workingDirectory = Files.createDirectories(uiRoot.resolve("build"));

		ToolProcess run = ToolProcess.run(workingDirectory, SoyUtils.class, outputDirectory, "com/melnevo/ui/demo/Name.soy",
				"com/melnevo/ui/demo/Hello.soy");

		assertEquals(0, run.exitCode(), run.output());
		String js = Files.readString(workingDirectory.resolve("out/com/melnevo/ui/demo/Hello.soy.generated.js"));
		assertTrue(js.contains("import * as $soy$ts$demo$Name from './Name.soy.generated.js';"), js);
	}
}
