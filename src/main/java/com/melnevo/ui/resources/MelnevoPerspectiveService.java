package com.melnevo.ui.resources;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.impl.factory.ServiceInfoFactory;
import com.melnevo.ui.EMelnevoPerspective;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MediaType;

import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serves the Melnevo UI for the perspective URLs, e.g. "dashboard/show/..." (see
 * {@link EMelnevoPerspective#createUri()}), and for the login page ("login"). The UI is a single page, which shows the
 * view that the URL names. The path lists the simple names of the {@link EMelnevoPerspective}s; of the API
 * documentation ("api"), only its page is served here, as all other "api/..." paths belong to the REST API.
 */
@Hidden
@Path("{perspective: start|dashboard|activity|findings|metrics|requirements-tracing|sca|testgaps|test-suggestions"
		+ "|qualitycontrol|ai|audit|compare|model-compare|architecture|delta|project|system|admin|search|user|checks"
		+ "|snippet_analysis|api/public|login}{view: (/.*)?}")
public class MelnevoPerspectiveService extends ApiBase {

	/** The page of the UI below the assets of the web UI (see {@link WebUiAssetService}). */
	private static final String INDEX_HTML = "index.html";

	/** Returns the page of the UI. */
	@GET
	@Operation(summary = "Provides the Melnevo UI for the perspective URLs")
	@RequiresNoLogin
	@Produces(MediaType.TEXT_HTML)
	public String getPerspective() {
		return getIndexHtml(serviceInfo);
	}

	/** Returns the page of the UI for the given request. */
	public static String getIndexHtml(ContainerRequestContext requestContext) {
		return getIndexHtml((IMelnevoServiceInfo) requestContext.getProperty(ServiceInfoFactory.KEY));
	}

	/**
	 * Returns the page of the UI. Its relative links are resolved against the server's URL prefix (a base element), as
	 * the page is served under paths of any depth.
	 */
	public static String getIndexHtml(IMelnevoServiceInfo serviceInfo) {
		String prefix = StringUtils.stripPrefix(
				StringUtils.ensureEndsWith(serviceInfo.getServerConfiguration().getUrlPrefix(), "/"), "/");
		String page = new String(WebUiAssetService.getResource(INDEX_HTML), StandardCharsets.UTF_8);
		return page.replace("<head>", "<head>\n<base href=\"/" + prefix + "\">");
	}
}
