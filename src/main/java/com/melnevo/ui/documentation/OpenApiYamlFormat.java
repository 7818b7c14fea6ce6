package com.melnevo.ui.documentation;

import org.snakeyaml.engine.v2.api.LoadSettings;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import tools.jackson.dataformat.yaml.YAMLFactory;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/** The YAML format of the OpenAPI descriptions of the REST API. */
public final class OpenApiYamlFormat {

	private OpenApiYamlFormat() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a factory for reading and writing OpenAPI descriptions. It reads documents of any size (the description
	 * of the whole API is larger than the parser's default limit) and writes them without document start marker and
	 * with quotes only where YAML needs them.
	 */
	public static YAMLFactory createYamlFactory() {
		return YAMLFactory.builder().loadSettings(LoadSettings.builder().setCodePointLimit(Integer.MAX_VALUE).build())
				.disable(YAMLWriteFeature.WRITE_DOC_START_MARKER).enable(YAMLWriteFeature.MINIMIZE_QUOTES).build();
	}
}
