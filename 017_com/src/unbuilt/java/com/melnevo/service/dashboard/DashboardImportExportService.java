/*
 * Exposes REST endpoints under api/dashboards that export a dashboard or a dashboard template as
 * an XML version container sent as a file download, and that import such files from a multipart
 * upload. Both export paths follow the same steps: reject names without a slash, look the
 * descriptor up in a global index, answer 404 if it is absent, and serialize it with the current
 * descriptor version. On import, each part named dashboardDescriptor is classified as a template
 * or a dashboard by its raw text. Templates are saved through DashboardUtils. Dashboards are
 * parsed, get their author and owner rewritten, and are stored in the dashboard and
 * project-mapping indexes. The import returns one file name per part.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.migration.version.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/** Service for exporting/importing of dashboards and dashboard templates. */
@Path("api/dashboards")
public class DashboardImportExportService extends ApiBase {

	/**
	 * File extensions that are used for exporting dashboards and dashboard
	 * templates
	 */
	public static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";
	/**
	 * Both extensions are appended to qualified names, both for download file names and for the
	 * entries that importFile returns.
	 */
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/**
	 * This is the form-field name that importFile selects parts by; the OpenAPI parameter
	 * annotation uses the same name.
	 */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	@GET
	@Path("templates/{templateName}")
	@RequiresNoPermission
	@Operation(
			summary = "Get a dashboard template",
			description = "Performs an export of a dashboard template. Returns the template as a .tstemplate file.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "No dashboard template of given name found."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Template name does not contain a slash (wrong format)."
					),
					@ApiResponse(
							responseCode = "200",
							description = "Returns a file containing the dashboard template within Melnevo Version Container.",
							content = @Content(
									mediaType = MediaType.TEXT_XML,
									schema = @Schema(implementation = MelnevoVersionContainer.class)
							)
					)
			}
	)
	@Produces(MediaType.TEXT_XML)
	public Response exportTemplate(
			@Parameter(description = "Contains the name of the dashboard template")
			@PathParam("templateName") String templateName) throws StorageException, NotFoundException {
		// Only qualified names pass: a name such as a/b is accepted, while a name with no slash is
		// answered with 400 before any index is opened.
		if (!templateName.contains("/")) {
			throw new BadRequestException("Expected qualified template name");
		}
		// The download name is the template name plus the extension, so a/b becomes
		// a/b.tstemplate; a missing template has already raised 404 inside
		// exportDashboardTemplate.
		return ResponseUtils
				.getFileDownloadResponse(exportDashboardTemplate(templateName), MediaType.TEXT_XML_TYPE,
						templateName + FILE_EXTENSION_TEMPLATE);
	}

	@GET
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted access to the dashboard, "
			+ "or is member of the group that has been granted access, or may view any of the projects this dashboard refers to. "
			+ "Additionally, a global permission to see all dashboards (incl. admin) is checked.")
	@Operation(
			summary = "Get a dashboard file",
			description = "Performs an export of a dashboard. Returns the descriptor of the dashboard as a .tsdashboard file. "
					+ "The dashboard must be submitted within an XML Melnevo Version Container.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "No dashboard template of given name found."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Dashboard name does not contain a slash (wrong format)."
					),
					@ApiResponse(
							responseCode = "200",
							description = "Returns a file containing the dashboard within Melnevo Version Container.",
							content = @Content(
									mediaType = MediaType.TEXT_XML,
									schema = @Schema(implementation = MelnevoVersionContainer.class)
							)
					)
			}
	)
	@Produces(MediaType.TEXT_XML)
	public Response exportDashboardFile(
			@Parameter(description = "Contains the name of the dashboard")
			@PathParam("dashboardName") String dashboardName) throws SolmeRioException {
		// This runs the same slash check as for templates, before the lookup or the access check.
		if (!dashboardName.contains("/")) {
			throw new BadRequestException("Expected qualified dashboard name");
		}
		// exportDashboard throws for a missing dashboard or for failed read access, so a response
		// is built only for a readable dashboard.
		return ResponseUtils
				.getFileDownloadResponse(exportDashboard(dashboardName), MediaType.TEXT_XML_TYPE,
						dashboardName + FILE_EXTENSION_DASHBOARD);
	}

	@POST
	@RequiresNoPermission
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(
			summary = "Post a dashboard or a dashboard template",
			description = "Performs an import of a dashboard or a dashboard template. Redirects to the templates overview page or the last edited dashboard. "
					+ "Adds the uploaded descriptor to the list of dashboards/templates. The descriptor must be packaged within an XML Melnevo Version Container.",
			parameters = @Parameter(
					name = PARAM_DASHBOARD_DESCRIPTOR,
					description = "Dashboard/template description",
					content = @Content(
							mediaType = MediaType.TEXT_XML,
							schema = @Schema(implementation = MelnevoVersionContainer.class)
					)
			),
			tags = "Dashboards",
			responses = { @ApiResponse(responseCode = "404", description = "No descriptor data given.") }
	)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<String> importFile(@RequestBody(
			content = @Content(
					mediaType = MediaType.TEXT_XML,
					schema = @Schema(implementation = MelnevoVersionContainer.class)
			),
			required = true)
			MultiPart multiPart) throws StorageException {
		// Each part's content disposition is read as form-data and compared by name, so parts sent
		// under any other field name are ignored.
		List<BodyPart> dashboardDescriptors = CollectionUtils.filter(multiPart.getBodyParts(),
				part -> ((FormDataContentDisposition) part.getContentDisposition()).getName()
						.equals(PARAM_DASHBOARD_DESCRIPTOR));

		// An upload without a matching part is answered with 404, as documented, rather than with
		// an empty list.
		if (dashboardDescriptors.isEmpty()) {
			throw new NotFoundException("No descriptor data given");
		}
		return importFiles(dashboardDescriptors);
	}

	/**
	 * Parts are handled in upload order, with one result entry per part; an IOException on any
	 * part turns into a 500, while the parts stored before it remain stored.
	 */
	private List<String> importFiles(List<BodyPart> descriptorData) throws StorageException {
		List<String> importedFiles = new ArrayList<>();
		for (BodyPart content : descriptorData) {
			try {
				String bodyPartContent = readBodyPart(content);
				// The kind is chosen by a plain substring test: if the text contains the fully
				// qualified template descriptor class name anywhere, it takes the template path;
				// every other part is parsed as a dashboard.
				if (bodyPartContent.contains(DashboardTemplateDescriptor.class.getName())) {
					// The name that saveDashboardTemplate returns gets the template extension, for
					// example a/b becomes a/b.tstemplate.
					importedFiles.add(DashboardUtils
							.saveDashboardTemplate(bodyPartContent, getGlobalStorageSystem()) + FILE_EXTENSION_TEMPLATE);
				} else {
					// The container is read as a DashboardDescriptor against the current dashboard
					// descriptor version.
					DashboardDescriptor descriptor = MelnevoVersionContainer.fromXml(bodyPartContent,
							DashboardDescriptor.class, EDashboardDescriptorVersion.CURRENT_VERSION,
							"dashboard descriptor");
					importDashboard(descriptor);
					// The name is read after importDashboard has run, so it is the same qualified
					// name the descriptor was stored under.
					importedFiles.add(descriptor.getQualifiedName() + FILE_EXTENSION_DASHBOARD);
				}
			} catch (IOException e) {
				throw new InternalServerErrorException("Could not read dashboard/template data", e);
			}
		}
		return importedFiles;
	}

	/** Exports the {@link DashboardTemplateDescriptor} with the given name. */
	private byte[] exportDashboardTemplate(String templateName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);

		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(templateName);
		// A missing template becomes a 404, which exportTemplate passes through to the client.
		if (descriptor == null) {
			throw new NotFoundException("Dashboard template " + templateName + " does not exist!");
		}

		// The container XML is converted to bytes that form the body of the download.
		return StringUtils.stringToBytes(MelnevoVersionContainer
				.toXml(descriptor, EDashboardTemplateDescriptorVersion.CURRENT_VERSION, "descriptorJSON"));
	}

	/** Imports Dashboard Descriptor and registers it in the global indexes. */
	private void importDashboard(DashboardDescriptor descriptor) throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		// The user index is needed only to check whether the owner named in the file exists.
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);

		// The author is always replaced with the importing user, whatever the file says.
		descriptor.author = getUser().getUsername();
		// The owner from the file is kept only if the caller has admin dashboard access and that
		// user exists; otherwise the importer becomes the owner. For example, a non-admin
		// importing a file owned by another user ends up as the owner.
		if (!getPermissions().hasAdminDashboardAccess() || userIndex.getValue(descriptor.owner) == null) {
			descriptor.owner = getUser().getUsername();
		}

		// The qualified name is computed after the author and owner updates and serves as the key
		// in both indexes.
		String qualifiedName = descriptor.getQualifiedName();

		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);

		// The descriptor is written into both the dashboard index and the project-to-dashboards
		// mapping index under that name.
		DashboardUtils
				.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex, projectDashboardsMappingIndex,
						Optional.<String>empty());
	}

	/** Exports the {@link DashboardDescriptor} with the given name. */
	private byte[] exportDashboard(String dashboardName) throws SolmeRioException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);

		DashboardDescriptor descriptor = dashboardIndex.getDashboard(dashboardName);

		if (descriptor == null) {
			throw new NotFoundException("No dashboard of name " + dashboardName + " found!");
		}

		// Access is checked only after the lookup, so an unknown name gives 404 while an existing
		// dashboard can still fail the READ check.
		DashboardServiceUtils.checkDashboardAccess(descriptor, getPermissions(), getUser(), EDashboardAccessRight.READ);

		// The JSON is pretty-printed on the fetched descriptor just before serialization, so the
		// exported file contains indented JSON.
		descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);
		return StringUtils.stringToBytes(MelnevoVersionContainer
				.toXml(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION, "descriptorJSON"));
	}

}
