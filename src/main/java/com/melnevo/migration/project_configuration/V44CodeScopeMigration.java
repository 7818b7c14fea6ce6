package com.melnevo.migration.project_configuration;

import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates a project configuration without code scopes (one analysis profile, given by name in {@code profile} or
 * embedded in {@code embeddedProfile}) to a configuration with one catch-all code scope using that profile.
 */
public final class V44CodeScopeMigration {

	private static final String PROFILE_PROPERTY = "profile";

	private static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	private V44CodeScopeMigration() {
		// utility class
	}

	/** Returns the migrated JSON of the project configuration; configurations with code scopes are kept. */
	public static String migrate(String json) throws JsonSerializationException {
		ObjectNode configuration = JsonUtils.deserializeFromJson(json, ObjectNode.class);
		if (configuration.has(ProjectConfiguration.CODE_SCOPES_PROPERTY)) {
			return json;
		}
		JsonNode profile = configuration.remove(PROFILE_PROPERTY);
		JsonNode embeddedProfile = configuration.remove(EMBEDDED_PROFILE_PROPERTY);
		@Nullable
		String profileName = null;
		if (profile != null && profile.isString()) {
			profileName = profile.asString();
		}
		ObjectNode codeScope = JsonUtils.deserializeFromJson(
				JsonUtils.serializeToJSON(CodeScope.createCatchAllCodeScope(profileName)), ObjectNode.class);
		if (embeddedProfile != null) {
			codeScope.set(EMBEDDED_PROFILE_PROPERTY, embeddedProfile);
		}
		configuration.putArray(ProjectConfiguration.CODE_SCOPES_PROPERTY).add(codeScope);
		return JsonUtils.serializeToJSON(configuration);
	}
}
