/*
 * Creates a dashboard from a stored template in response to a POST request, and returns the UUID
 * of the new dashboard. The template is looked up by ID in the global template index. A new
 * descriptor gets the requested name and a comment naming the template. The template JSON's
 * placeholders are then filled with the project ID, the resolved project name and the optional
 * path, each escaped for a JSON string, and the result is parsed into the descriptor. The
 * descriptor and the sharing flag are passed to DashboardService, which is obtained through the
 * injected resource context.
 */
package com.melnevo.service.dashboard;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

@Path("api/dashboards/from-template")
public class DashboardFromTemplateCreateService extends ApiBase {

	/**
	 * Injected by JAX-RS and used to obtain DashboardService as a managed resource, so that
	 * service receives its own injections instead of being constructed with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Create a dashboard from a template.
	 *
	 * @return The UUID of the dashboard created from the template.
	 */
	@POST
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards.")
	@Operation(summary = "Create dashboard from template", description = "Creates a dashboard from a template. Returns the ID of the created dashboard.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "The dashboard already exists and the overwrite parameter is false."),
			@ApiResponse(responseCode = "404", description = "Dashboard template with provided ID not found") })
	@Produces(MediaType.APPLICATION_JSON)
	public UUID createDashboardFromTemplate(@BeanParam DashboardFromTemplateCreateServiceQueryOptions parameters)
			throws StorageException {
		DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		return importTemplate(parameters, templateIndex);
	}

	private UUID importTemplate(DashboardFromTemplateCreateServiceQueryOptions parameters,
			DashboardTemplateIndex templateIndex) throws StorageException {
		UUID templateId = parameters.getTemplateId();
		DashboardTemplateDescriptor templateDescriptor = templateIndex.getDashboardTemplate(templateId);
		if (templateDescriptor == null) {
			// JAX-RS turns NotFoundException into a 404 response, which matches the documented
			// response.
			throw new NotFoundException("No such dashboard template: " + templateId);
		}

		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = parameters.getDashboardName();
		descriptor.comment = "Created from template '" + templateDescriptor.name + "'";

		// Fills descriptor in place, so it must run before the descriptor is handed to
		// createDashboard.
		setJsonString(parameters, templateDescriptor, descriptor);

		return resourceContext.getResource(DashboardService.class)
				.createDashboard(descriptor, parameters.isShareWithProjectMembers());
	}

	private void setJsonString(DashboardFromTemplateCreateServiceQueryOptions parameters,
			DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor) throws StorageException {
		PublicProjectId projectId = parameters.getProjectId();
		String path = parameters.getPath();

		String projectName = openGlobalIndex(ProjectIndex.class).resolveProject(projectId).getName();

		// Each value is escaped before substitution because the placeholders sit inside JSON
		// string literals in the template text.
		String newDescriptor = templateDescriptor.getDescriptorAsJson()
				.replace("<PROJECT>", escapeJsonStringContent(projectId.toString()))
				.replace("<PROJECT_NAME>", escapeJsonStringContent(projectName));

		// A missing path becomes an empty string, so the placeholder disappears instead of turning
		// into the text "null".
		newDescriptor = newDescriptor.replace("<PATH>",
				escapeJsonStringContent(Objects.requireNonNullElse(path, "")));

		try {
			descriptor.setDescriptor(JsonUtils.deserializeFromJson(newDescriptor));
		} catch (JsonSerializationException e) {
			// Escaped values are expected to keep the JSON parseable, so a parse failure is
			// reported as an assertion failure rather than a client error.
			CCSMAssert.fail("Template replacements should preserve validity of JSON: " + e.getMessage());
		}
	}

	/** Escapes the given value so that it can be placed inside a JSON string literal. */
	private static String escapeJsonStringContent(String value) {
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// A quote or backslash is prefixed with a backslash, so a"b becomes a\"b.
			if (c == '"' || c == '\\') {
				builder.append('\\').append(c);
			} else if (c < 0x20) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
