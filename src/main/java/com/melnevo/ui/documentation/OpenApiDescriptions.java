package com.melnevo.ui.documentation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Suppliers;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.impl.ApiApplication;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.jaxrs2.ext.OpenAPIExtensions;
import io.swagger.v3.jaxrs2.util.ReaderUtils;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;

import jakarta.ws.rs.Path;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The OpenAPI descriptions (YAML) of the REST API that the server serves: Swagger's JAX-RS {@link Reader} reads the
 * resource classes that {@link ApiApplication} registers (with the API's title, contact and security scheme from
 * {@link ApiApplication}), and the {@link CustomModelResolver} describes their types. The public description holds
 * the operations marked as {@link PublicApi}, the internal one all operations. Web UI services and hidden operations
 * are in neither. Each description is built when it is first asked for.
 */
public final class OpenApiDescriptions {

	static {
		ModelConverters.getInstance().addConverter(new CustomModelResolver());
	}

	/** The public description. */
	private static final Supplier<byte[]> PUBLIC_DESCRIPTION = Suppliers.memoize(() -> generate(false));

	/** The description with the internal operations. */
	private static final Supplier<byte[]> INTERNAL_DESCRIPTION = Suppliers.memoize(() -> generate(true));

	private OpenApiDescriptions() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the description as YAML, with the non-public operations if so requested. */
	public static InputStream read(boolean includeInternal) {
		if (includeInternal) {
			return new ByteArrayInputStream(INTERNAL_DESCRIPTION.get());
		}
		return new ByteArrayInputStream(PUBLIC_DESCRIPTION.get());
	}

	private static byte[] generate(boolean includeInternal) {
		Set<Class<?>> classes = new HashSet<>();
		ClassIndexReader.getAnnotated(Path.class).forEach(classes::add);
		classes.add(ApiApplication.class);
		OpenAPI openApi = new DescriptionReader(includeInternal).read(classes);
		if (openApi.getInfo() != null) {
			openApi.getInfo().setVersion(EMelnevoVersion.CURRENT_VERSION.toString());
		}
		try {
			return Yaml.mapper().writeValueAsBytes(openApi);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not write the OpenAPI description", e);
		}
	}

	/** Reads the operations of one description. */
	private static class DescriptionReader extends Reader {

		/** Whether operations that are not public API are read. */
		private final boolean includeInternal;

		private DescriptionReader(boolean includeInternal) {
			super(new SwaggerConfiguration());
			this.includeInternal = includeInternal;
		}

		/**
		 * Hides web UI services and, in the public description, operations that are not public API. Sub-resource
		 * locators (methods without HTTP method) stay, so that the public operations of their sub-resources are read.
		 */
		@Override
		protected boolean isOperationHidden(Method method) {
			if (super.isOperationHidden(method) || ServiceAnnotationUtils.getServiceType(method) == EServiceType.WEB_UI) {
				return true;
			}
			return !includeInternal && ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method) == null
					&& ReaderUtils.extractOperationMethod(method, OpenAPIExtensions.chain()) != null;
		}
	}
}
