/*
 * Documents Pattern path or query parameters as strings whose description mentions
 * case-insensitivity when a RegExFlags annotation on the parameter asks for it.
 */
package com.melnevo.ui.documentation.schema;

import com.melnevo.service.framework.parameter.RegExFlags;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.annotation.Annotation;
import java.util.regex.Pattern;

/**
 * Supports {@link Pattern}.
 */
/* package */ class PatternSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		return Utils.isPathOrQueryParameter(type) && Utils.getRawType(type).equals(Pattern.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		return new StringSchema()
				.description(getPatternDescription(type));
	}

	private static String getPatternDescription(AnnotatedType type) {
		// The flags come only from the parameter's context annotations, not from the Pattern type
		// itself.
		int flags = getRegExFlags(type.getCtxAnnotations());
		String flagsString = "";
		// Flag values as used by Pattern#compile(String, int)
		if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
			flagsString = " case-insensitive";
		}
		// Example: flags containing Pattern.CASE_INSENSITIVE give "A case-insensitive Java regex
		// pattern"; flags of 0, or only other bits such as MULTILINE, give "A Java regex pattern".
		return "A" + flagsString + " Java regex pattern";

	}

	private static int getRegExFlags(Annotation[] annotations) {
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				// The first RegExFlags annotation found supplies the value; annotation types are
				// compared exactly.
				if (annotation.annotationType() == RegExFlags.class) {
					return ((RegExFlags) annotation).value();
				}
			}
		}
		// Null context annotations or no RegExFlags annotation count as no flags.
		return 0;
	}
}
