package com.melnevo.ui.documentation.schema;

import com.melnevo.core.spi.IMelnevoService;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * SPI for implementations defining their own OpenAPI schemas for certain types.
 */
public interface ICustomSchemaProvider extends IMelnevoService {

	/**
	 * Indicates whether this provider supports the given type.
	 */
	boolean supports(AnnotatedType type);

	/**
	 * Produces the schema for the given type. Will not be called with types that are not {@linkplain #supports(
	 * io.swagger.v3.core.converter.AnnotatedType) supported}.
	 *
	 * @return the schema or {@code null} if {@link #supports(io.swagger.v3.core.converter.AnnotatedType)} would return
	 * {@code true} for the passed {@code type} but the schema is either too complicated to express with OpenAPI
	 * or there just isn't any reasonable way to document the type.
	 */
	@Nullable Schema<?> schemaFor(AnnotatedType type, Context context);

	/**
	 * Context used when producing Swagger schemas.
	 */
	interface Context {

		/**
		 * Resolves the schema for the given type.
		 */
		Schema<?> resolve(AnnotatedType type);
	}
}
