package com.melnevo.index.findings.dart_lint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.galriro.check.framework.core.registry.CheckMapping;

/**
 * Tests {@link DartLintUpdater}. Its main clones the Dart SDK from a fixed GitHub URL and runs dart, so this test feeds
 * the steps main takes on the clone with small SDK files.
 */
class DartLintUpdaterTest {

	/**
	 * Rules of lint_names.g.dart are matched to their messages.yaml entries (also through sharedName and another
	 * spelling), removed and internal ones left out; the description comes from the documentation, the readable name of
	 * a new check from the rule source.
	 */
	@Test
	void readsRulesDescriptionsAndNames(@TempDir Path directory) throws Exception {
		Map<String, DartLintUpdater.LintRule> rules = DartLintUpdater.readRules("""
				abstract final class LintNames {
				  static const String avoid_print = 'avoid_print';
				  static const String old_rule = 'old_rule';
				  static const String internal_rule = 'internal_rule';
				}
				""", """
				LinterLintCode:
				  avoid_print:
				    problemMessage: "Don't invoke 'print' in production code."
				    categories: [unintentional]
				    hasPublishedDocs: true
				    state:
				      stable: "2.0"
				    documentation: |-
				      #### Description

				      The analyzer produces this diagnostic when [!print!] is invoked.
				  old_rule:
				    state:
				      removed: "3.0"
				  internalRuleMessage:
				    sharedName: internalRule
				    state:
				      internal: "3.0"
				""");

		assertEquals(Set.of("dart.avoid_print"), DartLintUpdater.selectAvailableChecks(rules));
		assertEquals("The analyzer produces this diagnostic when print is invoked.",
				DartLintUpdater.buildCheckDescription(rules.get("avoid_print")));
		Path ruleSource = Files.writeString(directory.resolve("avoid_print.dart"), """
				const _desc = r'Avoid `print` calls in production code.';
				class AvoidPrint extends LintRule {
				  AvoidPrint() : super(name: LintNames.avoid_print, description: _desc);
				}
				""");
		assertEquals("Avoid 'print' calls in production code", DartLintUpdater.createMapping(ruleSource.toFile(),
				new CheckMapping("dart.avoid_print", "TODO", "TODO", "TODO", null)).getReadableCheckName());
	}
}
