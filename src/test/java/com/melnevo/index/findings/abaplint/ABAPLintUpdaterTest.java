package com.melnevo.index.findings.abaplint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import tools.jackson.databind.JsonNode;

/**
 * Tests {@link ABAPLintUpdater}. Its main downloads the schema from the fixed {@link ABAPLintUpdater#ABAP_LINT_SCHEMA_URL}
 * and runs pnpm, so this test feeds the generation steps main calls with a small schema and default configuration,
 * and writes their results as main does. The bundled mappings and default values are test resources.
 */
class ABAPLintUpdaterTest {

	private static final String SCHEMA = """
			{"definitions": {
			  "IConfig": {"properties": {"rules": {"properties": {
			    "line_length": {"anyOf": [{"$ref": "#/definitions/LineLengthConf"}, {"type": "boolean"}],
			      "description": "Line length\\nhttps://rules.abaplint.org/line_length/"},
			    "new_rule": {"anyOf": [{"$ref": "#/definitions/NewRuleConf"}], "description": "New rule\\nFinds x"}}}}},
			  "LineLengthConf": {"properties": {"exclude": {"type": "array", "items": {"type": "string"}},
			    "severity": {"type": "string"}, "length": {"type": "number", "description": "Maximum\\nlength"}}},
			  "NewRuleConf": {"properties": {"names": {"type": "array", "items": {"type": "string"}},
			    "skip": {"type": "boolean"}}}}}
			""";

	/**
	 * Known checks keep their hand-made classification, new ones get TODOs, dropped ones go; options are typed from
	 * the schema and take their defaults from the default configuration or the bundled default values.
	 */
	@Test
	void writesMappingsAndOptionsFromSchema(@TempDir Path directory) throws Exception {
		JsonNode schema = JsonUtils.deserializeFromJson(SCHEMA);
		Path mappings = directory.resolve("check-mappings.tsv");
		Path options = directory.resolve("check-options.tsv");

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(mappings, ABAPLintUpdater.generateCheckMappings(schema));
		String defaultConfiguration = ABAPLintUpdater.extractDefaultConfigurationJson(
				"Progress: resolved 1\n{\"rules\": {\"line_length\": {\"length\": 120}}}");
		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(options,
				ABAPLintUpdater.generateCheckOptions(schema, defaultConfiguration));

		assertEquals(List.of("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL",
				"line_length\tMaximum line length\tCat\tGrp\tAUTO\tLine length\thttps://rules.abaplint.org/line_length/",
				"new_rule\tTODO\tTODO\tTODO\tIGNORED\tNew rule\tFinds x"), Files.readAllLines(mappings));
		assertEquals(List.of("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value",
				"line_length\tline_length.length\tline_length.length\tMaximum length\tINTEGER\t120",
				"new_rule\tnew_rule.names\tnew_rule.names\t\tSTRING_LIST\t",
				"new_rule\tnew_rule.skip\tnew_rule.skip\t\tBOOLEAN\ttrue"), Files.readAllLines(options));
	}
}
