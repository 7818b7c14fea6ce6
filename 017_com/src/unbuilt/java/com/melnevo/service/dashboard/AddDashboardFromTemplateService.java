/*
 * Creates a dashboard from a stored template for a GET request. process opens the dashboard and
 * template indices and passes them to importTemplate. That method requires the template, project
 * and dashboard-name parameters and looks up the template. It builds a descriptor owned by the
 * current user and lets setJsonString fill the template's <PROJECT> and <PATH> markers with
 * escaped query values. The result is stored unless a dashboard with the same qualified name
 * exists and overwrite was not requested.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

/**
 * Add a dashboard based on a template, given a project name and a path.
 */
@ASolmeRioService(id = "dashboard-template-import", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for the creation of a dashboard from a template..")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Qualified name of dashboard. When the dashboard already exists and the overwrite parameter is false, the string 'failure' is returned.", description = "Uses the given form data to create a new dashboard based on a template.")
@ASolmeRioServiceParameterDocs({
		// These docs refer to the parameter constants declared below, so renaming one of those
		// strings changes both the documentation and what the query reads.
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.TEMPLATE_PARAMETER, description = "Name of the template to use as base for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.PROJECT_PARAMETER, description = "Name of the project to use as datasource for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.DASHBOARDNAME_PARAMETER, description = "The new dashboard's name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.PATH_PARAMETER, description = "Path within the project to use as datasource for the new dashboard.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.OVERWRITE_PARAMETER, description = "Overwrite dashboard if it already exists.", required = false) })
public class AddDashboardFromTemplateService extends DashboardServiceBase {

	/** Parameter for the dashboard name. */
	public static final String DASHBOARDNAME_PARAMETER = "dashboardname";

	/** Parameter for the project name. */
	public static final String PROJECT_PARAMETER = "project";

	/** Parameter for the template name. */
	public static final String TEMPLATE_PARAMETER = "template";

	/** Parameter for the path. */
	public static final String PATH_PARAMETER = "path";

	/** Parameter indicating whether to overwrite existing dashboards */
	public static final String OVERWRITE_PARAMETER = "overwrite";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
	StorageException {
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardTemplateIndex templateIndex = openGlobalIndex(
				DashboardTemplateIndex.class, null);

		return importTemplate(query, dashboardIndex, templateIndex);
	}

	/** Import template from dashboard template gallery */
	private HttpResult importTemplate(HttpQuery query,
			DashboardIndex dashboardIndex,
			DashboardTemplateIndex templateIndex) throws StorageException, ServiceException {
		// Only these three parameters are required; path and overwrite may be absent and are
		// handled further down.
		query.requireParameter(TEMPLATE_PARAMETER);
		query.requireParameter(PROJECT_PARAMETER);
		query.requireParameter(DASHBOARDNAME_PARAMETER);
		String templateName = query.getStringParameter(TEMPLATE_PARAMETER);
		String dashboardName = query.getStringParameter(DASHBOARDNAME_PARAMETER);
		DashboardTemplateDescriptor templateDescriptor = templateIndex
				.getValue(templateName);
		// An unknown template name ends the request with a not-found error before any descriptor
		// is built.
		if (templateDescriptor == null) {
			throw new ServiceNotFoundException("No such dashboard template: "
					+ templateName);
		}

		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = dashboardName;
		// Author and owner are both set to the requesting user, and the comment records which
		// template was used.
		descriptor.author = getUser().getUsername();
		descriptor.owner = getUser().getUsername();
		descriptor.comment = "Created from template '" + templateName + "'";

		// Project and path are inserted into the copied JSON before the qualified name is taken,
		// so the stored descriptor already carries the concrete values.
		setJsonString(templateDescriptor, descriptor, query);

		String qualifiedName = descriptor.getQualifiedName();
		// When overwrite is requested the existing-dashboard lookup is skipped entirely and
		// storing goes ahead whatever is already there.
		if (!query.getBooleanParameter(OVERWRITE_PARAMETER)
				&& dashboardIndex.getDashboard(qualifiedName) != null) {
			// Per the service documentation, this is where the caller receives the string
			// 'failure' instead of a qualified name.
			return createFailureResult();
		}

		// The mapping index is opened only on the storing path, so a rejected import never touches
		// it.
		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);
		DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor,
				dashboardIndex, projectDashboardsMappingIndex,
				Optional.empty(), getLogger());

		// A successful import answers with the new dashboard's qualified name as plain text.
		return new HttpResult(EMimeType.PLAIN, qualifiedName);
	}

	/** Set the json string for the dashboard with custom project and path from query. */
	private static void setJsonString(
			DashboardTemplateDescriptor templateDescriptor,
			DashboardDescriptor descriptor, HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		// String.replace substitutes every occurrence of the marker, and project passed
		// requireParameter earlier, so it is present here; for example, the value a"b is inserted
		// as a\"b.
		descriptor.descriptorJSON = templateDescriptor.descriptorJSON.replace("<PROJECT>", escapeJsonString(project));
		// With no path parameter the <PATH> markers are removed by replacing them with an empty
		// string rather than left in the JSON.
		if (path != null) {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replace("<PATH>", escapeJsonString(path));
		} else {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replace("<PATH>", "");
		}
	}

	/** Escapes the given value for use inside a JSON string literal. */
	private static String escapeJsonString(String value) {
		StringBuilder builder = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"') {
				builder.append("\\\"");
			} else if (c == '\\') {
				builder.append("\\\\");
			} else if (c < 0x20) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

}
