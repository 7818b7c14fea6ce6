/*
 * Describes EMelnevoVersion values as strings with a fixed description and a pattern, instead of
 * listing the enum constants.
 */
package com.melnevo.ui.documentation.schema;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

/**
 * Supports {@link EMelnevoVersion}
 */
/* package */ class MelnevoVersionSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		return Utils.getRawType(type).equals(EMelnevoVersion.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		// The pattern requires the literal prefix VERSION_ followed by three underscore-separated
		// digit runs, e.g. VERSION_8_4_1 fits it.
		return new StringSchema()
				.description("The melnevo version")
				.pattern("VERSION_\\d+_\\d+_\\d+");
	}
}
