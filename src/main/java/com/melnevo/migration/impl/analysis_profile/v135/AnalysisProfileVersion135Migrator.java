/*
 * Makes every analysis profile that lists CPP among its languages also list C. The JSON is parsed
 * into an object node, and the values of the languages property are read as a set. Only when that
 * set contains CPP is the property replaced by an array built from the set plus C, and the node,
 * changed or not, is wrapped as a known result.
 */
package com.melnevo.migration.impl.analysis_profile.v135;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.Set;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

public class AnalysisProfileVersion135Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_135;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
		String languageProperty = "languages";

		// Load JSON
		ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

		// Modify JSON

		Set<String> properties = AnalysisProfileMigrationUtils.getPropertiesFromProfile(analysisProfile, languageProperty);

		// A profile without CPP passes through as parsed; if C is already listed, adding it to the
		// set changes nothing, so [CPP, C] stays two entries.
		if (properties.contains("CPP")) {
			addELanguageC(analysisProfile, properties, languageProperty);
		}

		// Return result including the (maybe) modified JSON content
		return new JsonMigratorWithKnownResult(analysisProfile);
	}

	/**
	 * Mutates both the given set and the profile; the whole property is replaced by a fresh array,
	 * so element order follows the set's iteration order.
	 */
	private static void addELanguageC(ObjectNode analysisProfile, Set<String> properties, String analysisProfileProperty) {
		properties.add("C");
		JsonNodeFactory factory = JsonNodeFactory.instance;
		ArrayNode arrayNode = factory.arrayNode();
		for (String value : properties) {
			arrayNode.add(value);
		}
		analysisProfile.set(analysisProfileProperty, arrayNode);
	}
}
