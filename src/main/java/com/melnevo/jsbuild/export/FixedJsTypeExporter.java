package com.melnevo.jsbuild.export;

import com.melnevo.core.migration.EMelnevoVersion;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Handles a number of JavaScript types where the java type should be automatically mapped to the
 * named type. These are fixed mappings that do not depend on the context in which they are used.
 *
 */
public class FixedJsTypeExporter extends TypescriptTypeExporterBase {

	/**
	 * Contains the mapping of java classes to JavaScript types.
	 */
	private static final Map<Class<?>, String> MATCHED_JS_TYPES = new HashMap<>();

	static {

		// Fixed table: exact class lookup only, so subclasses of these types are not matched here.
		MATCHED_JS_TYPES.put(Color.class, ETypescriptType.STRING.getTypeName());

		// Describes the JSON shape of a serialized Pattern, with flags and pattern text.
		MATCHED_JS_TYPES.put(Pattern.class, "{regex : {flags: number, pattern: string}}");

		MATCHED_JS_TYPES.put(Point.class, "{x: number, y: number}");

		MATCHED_JS_TYPES.put(Rectangle.class, "{x: number, y: number, width: number, height: number}");

		MATCHED_JS_TYPES.put(IProjectId.class, ETypescriptType.STRING.getTypeName());

		MATCHED_JS_TYPES.put(InternalProjectId.class, ETypescriptType.STRING.getTypeName());

		MATCHED_JS_TYPES.put(PublicProjectId.class, ETypescriptType.STRING.getTypeName());

		MATCHED_JS_TYPES.put(EMelnevoVersion.class, ETypescriptType.STRING.getTypeName());

		// The key is Enum.class itself, which matches only raw Enum-typed fields; concrete enums
		// are not instances of this key.
		MATCHED_JS_TYPES.put(Enum.class, ETypescriptType.STRING.getTypeName());

		// Only primitive char; boxed Character is not in the table.
		MATCHED_JS_TYPES.put(char.class, ETypescriptType.STRING.getTypeName());

		// Dates are mapped to numbers.
		MATCHED_JS_TYPES.put(Date.class, ETypescriptType.NUMBER.getTypeName());

		MATCHED_JS_TYPES.put(UniformPath.class, ETypescriptType.STRING.getTypeName());

		MATCHED_JS_TYPES.put(UUID.class, ETypescriptType.STRING.getTypeName());

		// Arbitrary JSON and plain Object have no fixed shape, so they become "unknown" and force
		// callers to narrow.
		MATCHED_JS_TYPES.put(JsonNode.class, ETypescriptType.UNKOWN.getTypeName());

		MATCHED_JS_TYPES.put(UnresolvedCommitDescriptor.class, ETypescriptType.UNKOWN.getTypeName());

		MATCHED_JS_TYPES.put(Object.class, ETypescriptType.UNKOWN.getTypeName());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) {
		String knownExportType = getFixedTypeForField(type);
		if (knownExportType != null) {
			return Optional.of(new TypescriptType(knownExportType, isNullable(annotatedType)));
		}

		return Optional.empty();
	}

	/**
	 * Gets a fixed type mapping for a field of the given class.
	 */
	public static @Nullable String getFixedTypeForField(Class<?> type) {
		// Returns null when the class is not a key, which makes the exporter fall through.
		return MATCHED_JS_TYPES.get(type);
	}
}
