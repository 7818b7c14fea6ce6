/*
 * Parses an analysis profile JSON string, finds its "Code Clones" group and, if any of three
 * cross-component clone options in that group is switched on, sets the group's "Clones" option to
 * "off" and serializes the whole profile again. When the group is absent or none of the three
 * options is on, the input string is returned as is, so the version 174 migrator can spot a no-op
 * by string equality.
 */
package com.melnevo.migration.impl.analysis_profile.v174;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * @see AnalysisProfileMigrationUtils#getAnalysisGroup
 */
public class V174CrossComponentClone {

	public static String migrate(String analysisProfileJson) throws MigrationException {
		try {
			// The deserialized root goes through a checked cast to ObjectNode, so an object-rooted
			// profile is expected.
			ObjectNode analysisProfile = CCSMAssert
					.checkedCast(JsonUtils.deserializeFromJson(analysisProfileJson), ObjectNode.class);

			ObjectNode codeClonesGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, "Code Clones");

			// Returning the input string itself, not a re-serialized copy, keeps the result equal
			// to the input.
			if (codeClonesGroup == null) {
				return analysisProfileJson;
			}

			ObjectNode codeClonesGroupOptions = (ObjectNode) codeClonesGroup.get("options");

			if (!isCrossComponentCloningEnabled(codeClonesGroupOptions)) {
				return analysisProfileJson;
			}

			// Mutates the options node in place; it belongs to analysisProfile, so serializing the
			// root carries the change.
			codeClonesGroupOptions.set("Clones", JsonNodeFactory.instance.textNode("off"));

			return JsonUtils.serializeToJSON(analysisProfile);
		} catch (JsonSerializationException exception) {
			throw new MigrationException(exception);
		}
	}

	/**
	 * Determines whether cross-component cloning is turned on in the provided
	 * `codeClonesGroupOptions`.
	 *
	 * @return <code>true</code> if at least one of the following settings is turned
	 * on: `Cross Component Clones`, `Cross Component Clone Coverage` or `Intra
	 * Component Clone Coverage`.
	 */
	private static boolean isCrossComponentCloningEnabled(ObjectNode codeClonesGroupOptions) {
		String crossComponentClones = getOptionValue(codeClonesGroupOptions, "Cross Component Clones");
		String crossComponentCloneCoverage = getOptionValue(codeClonesGroupOptions,
				"Cross Component Clone Coverage");
		String intraComponentCloneCoverage = getOptionValue(codeClonesGroupOptions,
				"Intra Component Clone Coverage");

		// Clones counts as on for any value except "off", the two coverage options for any value
		// except "false", case ignored; an absent option counts as off. E.g. "OFF", absent, "true"
		// gives true.
		return (crossComponentClones != null && !"off".equalsIgnoreCase(crossComponentClones))
				|| (crossComponentCloneCoverage != null && !"false".equalsIgnoreCase(crossComponentCloneCoverage))
				|| (intraComponentCloneCoverage != null && !"false".equalsIgnoreCase(intraComponentCloneCoverage));
	}

	private static @Nullable String getOptionValue(ObjectNode optionsNode, String optionName) {
		JsonNode optionValueNode = optionsNode.get(optionName);
		if (optionValueNode == null) {
			return null;
		}
		return optionValueNode.stringValue();
	}
}
