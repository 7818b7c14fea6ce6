package com.melnevo.migration.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** The shared rules of the analysis profile migrators. */
class AnalysisProfileMigrationRulesTest {

	/** Version 172 merges duplicate "code_clones_groups" arrays and keeps the plain values around them. */
	@Test
	void duplicateCodeClonesGroupsAreMerged() throws Exception {
		JsonNode merged = JsonUtils.getJsonMapper().readTree(AnalysisProfileMigrationUtils.mergeDuplicateCodeClonesGroups(
				"{\"name\":\"P\",\"code_clones_groups\":[\"a\"],\"size\":3,\"code_clones_groups\":[\"b\"]}"));
		assertEquals("{\"name\":\"P\",\"code_clones_groups\":[\"a\",\"b\"],\"size\":3}", merged.toString());
	}

	/** An option moved into a group the profile does not have yet lands in the newly created group. */
	@Test
	void optionIsMovedIntoNewGroup() throws Exception {
		ObjectNode profile = (ObjectNode) JsonUtils.getJsonMapper().readTree("{\"qualityIndicators\":[{\"name\":\"Q\","
				+ "\"groups\":[{\"name\":\"Old\",\"options\":{\"Check\":\"ON\"}}]}]}");
		new ConfigurationOptionReplacement("Check", "Old", "Check", "New").migrateJson(profile);
		assertEquals("[{\"name\":\"Old\",\"options\":{}},{\"name\":\"New\",\"options\":{\"Check\":\"ON\"}}]",
				profile.get("qualityIndicators").get(0).get("groups").toString());
	}

	/** The option of each quality indicator moves into the new group of that indicator, also where values differ. */
	@Test
	void optionIsMovedWithinEachQualityIndicator() throws Exception {
		ObjectNode profile = (ObjectNode) JsonUtils.getJsonMapper().readTree("{\"qualityIndicators\":[{\"name\":\"Q\","
				+ "\"groups\":[{\"name\":\"Old\",\"options\":{\"Check\":\"ON\"}}]},{\"name\":\"R\",\"groups\":[{"
				+ "\"name\":\"Old\",\"options\":{\"Check\":\"OFF\"}}]}]}");
		new ConfigurationOptionReplacement("Check", "Old", "Check", "New").migrateJson(profile);
		assertEquals("[{\"name\":\"Old\",\"options\":{}},{\"name\":\"New\",\"options\":{\"Check\":\"ON\"}}]",
				profile.get("qualityIndicators").get(0).get("groups").toString());
		assertEquals("[{\"name\":\"Old\",\"options\":{}},{\"name\":\"New\",\"options\":{\"Check\":\"OFF\"}}]",
				profile.get("qualityIndicators").get(1).get("groups").toString());
	}
}
