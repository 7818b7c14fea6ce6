/*
 * Narrows ApiReader to public operations and rewrites the resulting paths to carry the current
 * version. isOperationHidden filters per method while reading. postProcessOpenApi then rebuilds
 * the path map once the model is complete.
 */
package org.solmerio.engine.service.api.doc;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.jaxrs2.ext.OpenAPIExtensions;
import io.swagger.v3.jaxrs2.util.ReaderUtils;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;

import java.lang.reflect.Method;

import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;

/**
 * {@link ApiReader} that only includes public API services and prefixes their paths with the current version.
 */
public class PublicApiReader extends ApiReader {

	@Override
	protected boolean isOperationHidden(Method method) {
		if (super.isOperationHidden(method)) {
			return true;
		}

		PublicApi publicApiAnnotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method);
		if (publicApiAnnotation != null) {
			return false;
		}

		return !isSubResourceLocator(method);
	}

	private boolean isSubResourceLocator(Method method) {
		// A null result means the method carries no HTTP method annotation, which is how a locator
		// is recognized.
		return ReaderUtils.extractOperationMethod(method, OpenAPIExtensions.chain()) == null;
	}

	@Override
	protected void postProcessOpenApi(OpenAPI openAPI) {
		super.postProcessOpenApi(openAPI);

		Paths paths = openAPI.getPaths();
		Paths pathsWithVersionPrefix = new Paths();
		paths.forEach((path, pathItem) -> {
			String pathWithVersion = path;
			// With current version X, "/api/projects" becomes "/api/vX/projects". "/api/version"
			// and paths outside "/api/" keep their form. String.replace changes every "/api/"
			// occurrence in the path, not only the first.
			if (!path.equals("/api/version") && path.startsWith("/api/")) {
				pathWithVersion = path.replace("/api/", "/api/v" + EMelnevoVersion.CURRENT_VERSION.toString() + "/");
			}
			pathsWithVersionPrefix.addPathItem(pathWithVersion, pathItem);
		});
		openAPI.setPaths(pathsWithVersionPrefix);
	}
}
