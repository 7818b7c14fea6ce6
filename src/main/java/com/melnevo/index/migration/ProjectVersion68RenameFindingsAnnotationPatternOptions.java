/*
 * Rewrites a project configuration JSON so that every connector's old findings-annotation pattern
 * options appear under their new names. migrate deserializes the JSON into a holder, applies each
 * old-to-new pair from the rename map to each connector through renameOption, and serializes the
 * changed holder back to JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

public class ProjectVersion68RenameFindingsAnnotationPatternOptions {

	// Old option name -> new option name
	private static final Map<String, String> OPTION_NAME_RENAMES = Map.ofEntries(
			Map.entry("Vote Include Patterns", "Include Patterns for Findings Annotation"),
			Map.entry("Vote Exclude Patterns", "Exclude Patterns for Findings Annotation"));

	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.connectors) {
			for (Map.Entry<String, String> rename : OPTION_NAME_RENAMES.entrySet()) {
				renameOption(connector, rename.getKey(), rename.getValue());
			}
		}
		return JsonUtils.serializeToJSON(holder);
	}

	private static void renameOption(ConnectorConfiguration connector, String oldKey, String newKey) {
		String stored = connector.getOptionValue(oldKey);
		// A connector without the old option is left untouched.
		if (stored == null) {
			return;
		}
		// If the new name already holds a value, that value wins and the old value is discarded.
		if (connector.getOptionValue(newKey) == null) {
			connector.setOptionValue(newKey, stored);
		}
		// The old option is removed whether or not its value was copied, so the old name never
		// remains afterwards.
		connector.removeOption(oldKey);
	}
}
