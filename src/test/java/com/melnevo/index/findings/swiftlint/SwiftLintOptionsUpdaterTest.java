package com.melnevo.index.findings.swiftlint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.findings.UpdaterProcess;

/** Tests {@link SwiftLintOptionsUpdater}. */
class SwiftLintOptionsUpdaterTest {

	/**
	 * main turns the configuration column of {@code swiftlint rules --verbose} into check options: typed values, a
	 * list without brackets, nested options named by the parenthesised option and the word after or before it, severity
	 * keywords left out and the missing error level of a warning level added.
	 */
	@Test
	void writesCheckOptionsOfRules(@TempDir Path root, @TempDir Path resources) throws Exception {
		Path tool = UpdaterProcess.writeTool(resources.resolve("swiftlint"), """
				[ "$*" = "rules --verbose" ] || exit 1
				cat <<'END'
				+------------------+--------+---------------+
				| identifier       | opt-in | configuration |
				+------------------+--------+---------------+
				| line_length      | no     | warning: 120, error: 200, ignores_urls: false, excluded: [a, b] |
				| type_body_length | no     | severity: warning, warning: 250 |
				| nesting          | no     | (type_level) w: 1, (type_level) e: 2, !private (excluded): [] |
				+------------------+--------+---------------+
				END
				""");

		UpdaterProcess run = UpdaterProcess.run(root, resources, Map.of(SwiftLintRunner.EXECUTABLE_PROPERTY,
				tool.toString()), SwiftLintOptionsUpdater.class);

		assertEquals(0, run.exitCode(), run.output());
		assertEquals(List.of("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value",
				"line_length\twarning\tline_length.warning\t\tINTEGER\t120",
				"line_length\terror\tline_length.error\t\tINTEGER\t200",
				"line_length\tignores_urls\tline_length.ignores_urls\t\tBOOLEAN\tfalse",
				"line_length\texcluded\tline_length.excluded\t\tSTRING_LIST\ta, b",
				"type_body_length\twarning\ttype_body_length.warning\t\tINTEGER\t250",
				"swift-nesting\ttype_level.warning\tswift-nesting.type_level.warning\t\tINTEGER\t1",
				"swift-nesting\ttype_level.error\tswift-nesting.type_level.error\t\tINTEGER\t2",
				"swift-nesting\texcluded.!private\tswift-nesting.excluded.!private\t\tSTRING_LIST\t",
				"type_body_length\terror\ttype_body_length.error\t\tINTEGER\t"),
				Files.readAllLines(root.resolve("server/com.melnevo.index/src/main/resources/com/melnevo/index/"
						+ "configuration/tools/message/swiftlint/check-options.tsv")));
	}
}
