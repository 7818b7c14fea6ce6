/*
 * Documents java.awt.Color values as strings that must match the HTML color pattern taken from
 * ColorUtils, wherever the type appears.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.awt.Color;

import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Supports {@link Color}
 */
/* package */ class ColorSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Exact class equality: a subclass of Color is not claimed and falls through to the next
		// provider or Swagger's default resolution.
		return Utils.getRawType(type).equals(Color.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		return new StringSchema()
				.pattern(ColorUtils.HTML_COLOR_PATTERN.pattern());
	}
}
