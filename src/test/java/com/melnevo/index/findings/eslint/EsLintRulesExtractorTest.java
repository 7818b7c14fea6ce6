package com.melnevo.index.findings.eslint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.findings.UpdaterProcess;

/**
 * Tests {@link EsLintRulesExtractor}. Its main clones the rule repositories from fixed GitHub URLs, so a stand-in git
 * in front of the PATH "clones" each repository from a small directory named like it.
 */
class EsLintRulesExtractorTest {

	private static final String INDEX = "server/com.melnevo.index/";

	private static final String MAPPINGS = INDEX
			+ "src/main/resources/com/melnevo/index/configuration/tools/eslint/check-mappings.tsv";

	/**
	 * main checks out each repository at the version of package.json, writes the rule docs without their YAML header,
	 * options section (up to the next heading of its level or above) and generated-file comment, with relative links
	 * resolved and references only where the header lists some, and lists new rules as TODO mappings.
	 */
	@Test
	void writesDescriptionsAndNewMappings(@TempDir Path root, @TempDir Path repositories) throws Exception {
		UpdaterProcess.write(root.resolve(INDEX + "tools/eslint/package.json"), """
				{"dependencies": {"eslint": "^9.1.0", "@typescript-eslint/eslint-plugin": "8.0.0",
				"eslint-plugin-react": "7.0.0", "eslint-plugin-jsx-a11y": "6.0.0", "@angular-eslint/eslint-plugin": "18.0.0",
				"@angular-eslint/eslint-plugin-template": "18.0.0", "eslint-plugin-security": "3.0.0"}}
				""");
		UpdaterProcess.write(root.resolve(MAPPINGS), "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\n"
				+ "no-with\tNo with\tBad practice\tJS\tAUTO\n");
		for (String directory : List.of("typescript-eslint/packages/eslint-plugin/docs/rules",
				"eslint-plugin-react/docs/rules", "eslint-plugin-jsx-a11y/docs/rules",
				"angular-eslint/packages/eslint-plugin/docs/rules", "angular-eslint/packages/eslint-plugin-template/docs/rules",
				"eslint-plugin-security/docs/rules", "react.dev/src/content/reference/eslint-plugin-react-hooks/lints")) {
			Files.createDirectories(repositories.resolve(directory));
		}
		UpdaterProcess.write(repositories.resolve("eslint/docs/src/rules/no-eval.md"), """
				---
				title: no-eval
				description: Disallows `eval()`.
				further_reading:
				- https://example.com/eval
				---

				<!-- This file is generated. DO NOT EDIT -->

				Using `eval()` is dangerous, see [no-implied-eval](no-implied-eval.md).

				## Options

				allowIndirect

				## When Not To Use It

				Never.
				""");
		UpdaterProcess.write(repositories.resolve("eslint/docs/src/rules/no-with.md"), """
				---
				title: no-with
				---

				Disallows `with`.

				### Options

				strict

				## When Not To Use It

				Never.
				""");
		Path git = UpdaterProcess.writeTool(root.resolve("bin/git"), "echo \"$*\" >> " + root.resolve("git.log") + "\n"
				+ "[ \"$1\" = clone ] && cp -R " + repositories + "/$(basename \"$3\" .git)/. .\nexit 0\n");

		UpdaterProcess run = UpdaterProcess.run(root, root, Map.of("java.io.tmpdir",
				Files.createDirectories(root.resolve("tmp")).toString()),
				Map.of("PATH", git.getParent() + ":" + System.getenv("PATH")), EsLintRulesExtractor.class);

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(Files.readString(root.resolve("git.log")).contains("checkout --force v9.1.0\n"));
		assertEquals("""
				Disallows `eval()`.



				Using `eval()` is dangerous, see [no-implied-eval](https://eslint.org/docs/rules/no-implied-eval).

				## When Not To Use It

				Never.

				## References

				- https://example.com/eval
				""", Files.readString(root.resolve(INDEX + "check-descriptions/eslint/eslint/no-eval.md")));
		assertEquals("""
				Disallows `with`.

				## When Not To Use It

				Never.
				""", Files.readString(root.resolve(INDEX + "check-descriptions/eslint/eslint/no-with.md")));
		assertEquals(List.of("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement",
				"no-eval\t\tTODO\tTODO\tIGNORED", "no-with\tNo with\tBad practice\tJS\tAUTO"),
				Files.readAllLines(root.resolve(MAPPINGS)));
	}
}
