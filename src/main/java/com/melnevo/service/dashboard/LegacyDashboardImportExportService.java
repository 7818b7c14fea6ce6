/*
 * Serves the older, hidden dashboard-export endpoint that moves dashboards and templates as
 * version-wrapped files. A GET chooses the template or dashboard export by the extension that ends
 * the path. A POST passes every uploaded form part to the shared import helper. It then answers a
 * browser with a redirect and any other client with plain text. Both endpoints are marked as
 * needing no permission. The dashboard export still checks view access inside the shared helper.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.commons.service.ServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

/** Legacy import/export of dashboards and templates. */
@Path("dashboard-export")
@Hidden
@LegacyApi
public class LegacyDashboardImportExportService extends ApiBase {

	/**
	 * Injected per request; only its Accept list is read, to tell browsers from other clients.
	 */
	@Context
	private HttpHeaders headers;

	/**
	 * Used to obtain a container-managed template service instead of constructing one, so its own
	 * injected request state is set.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Downloads the template or dashboard file. */
	@GET
	@RequiresNoPermission
	@Path("{dashboardOrTemplateName: .*(\\.tstemplate|\\.tsdashboard)}")
	@Operation(summary = "Get a dashboard or a dashboard template", description = "Performs an export of a dashboard or dashboard template. Returns the template as a .tstemplate file or a dashboard as a .tsdashboard file. The dashboard/template is returned within an XML Melnevo Version Container.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard template within Melnevo Version Container.", content = @Content(mediaType = MediaType.TEXT_XML, schema = @Schema(implementation = MelnevoVersionContainer.class))),
			@ApiResponse(responseCode = "400", description = "Dashboard/template name does not contain a slash (wrong format)."),
			@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
			@ApiResponse(responseCode = "404", description = "No dashboard of given name found."), })
	public Response exportDashboards(@PathParam("dashboardOrTemplateName") String dashboardOrTemplateName)
			throws SolmeRioException, IOException {
		// The template service is resolved through the resource context so that its injected request
		// state applies; the dashboard export checks the user's view permission itself.
		DashboardTemplateService templateService = resourceContext.getResource(DashboardTemplateService.class);

		// The path pattern only matches names ending in one of the two extensions, so anything not
		// ending in .tstemplate here ends in .tsdashboard; for example "weekly.tstemplate" becomes
		// the template name "weekly".
		if (dashboardOrTemplateName.endsWith(DashboardImportExportUtils.FILE_EXTENSION_TEMPLATE)) {
			return templateService.exportTemplate(
					StringUtils.stripSuffix(dashboardOrTemplateName, DashboardImportExportUtils.FILE_EXTENSION_TEMPLATE));
		}
		// After stripping, the remaining name must be a dashboard UUID string; the helper answers
		// 404 when it does not parse or names no dashboard.
		return DashboardImportExportUtils.exportDashboard(
				StringUtils.stripSuffix(dashboardOrTemplateName, DashboardImportExportUtils.FILE_EXTENSION_DASHBOARD),
				serviceInfo);
	}

	/**
	 * Uploads one or multiple {@link DashboardTemplateDescriptor}(s) or
	 * {@link DashboardDescriptor}(s). Redirects to the templates overview page or
	 * the first imported dashboard if the client is a browser, otherwise a plain
	 * text response is sent.
	 */
	@POST
	@RequiresNoPermission
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Operation(summary = "Post a dashboard or a dashboard template", description = "Performs an import of a dashboard or a dashboard template. Redirects to the templates overview page or the last edited dashboard. Adds the uploaded descriptor to the list of dashboards/templates. The descriptor must be packaged within an XML Melnevo Version Container.", tags = "Dashboards")
	public Response importDashboards(
			@Parameter(required = true) @FormDataParam("dashboardDescriptor") List<String> dashboardDescriptors)
			throws SolmeRioException, MigrationException {
		// Holds one entry per uploaded part, in upload order, each ending in its file extension;
		// dashboards appear under the fresh ID they were stored with.
		List<String> importedFiles = DashboardImportExportUtils.importFiles(dashboardDescriptors, serviceInfo);

		// Only clients listing text/html as acceptable get the redirect.
		if (headers.getAcceptableMediaTypes().contains(MediaType.TEXT_HTML_TYPE)) {
			String urlPrefix = serviceInfo.getServerConfiguration().getUrlPrefix();

			// A single template among the uploads is enough to send the browser to the templates
			// page, even when dashboards were uploaded alongside it.
			boolean redirectToTemplates = importedFiles.stream()
					.anyMatch(fileName -> fileName.endsWith(DashboardImportExportUtils.FILE_EXTENSION_TEMPLATE));
			URI redirect;
			if (redirectToTemplates) {
				redirect = createRedirectUri("/dashboard.html#templates", urlPrefix);
			} else {
				// Reached only when every upload was a dashboard, so the first entry is the new ID
				// plus extension, path-encoded for the URL fragment.
				redirect = createRedirectUri("/dashboard.html#show?id=" + ServiceUtils.encodePathSegment(importedFiles.get(0)),
						urlPrefix);
			}
			// See Other makes the browser follow the redirect with a GET, so a reload does not
			// repeat the upload.
			return Response.seeOther(redirect).build();
		}

		// Scripts and other non-browser clients get a plain-text success instead of a redirect.
		return LegacyApiUtils.plainTextSuccess();
	}

}
