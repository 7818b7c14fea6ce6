/*
 * Copies an existing quality report into a new one, or over itself, through a POST endpoint keyed
 * by the report id in the path. copyReport checks that the path id matches the request's source id
 * and that the user may view the new default project. It then loads the source report and picks
 * the target id. createQualityReportCopy builds the copy from the request's meta info and profile
 * plus the source slides. The copy is validated, stored, and only a freshly created report gets
 * the current user as owner.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Objects;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;

/**
 * Create a new report based on an existing template.
 */
@Path("quality-report-save-as")
public class ReportSaveAsService extends ApiBase {

	private static final String METHOD_DESCRIPTION = "Create a new report from the given existing report and a report " +
			"profile. Returns the id of the newly created report if successful. The user performing the request needs " +
			"the permission to access the old report and the new default project to be set.";

	/** Information about the request URI, used to access the path parameters. */
	@Context
	private UriInfo uriInfo;

	@POST
	@Path("{reportId}")
	@RequiresBasicPermission(
			scope = EBasicPermissionScope.REPORTS,
			entityPathParameter = "reportId",
			permissions = EBasicPermission.EDIT)
	@Operation(summary = "Creates a new report based on a existing report.", description = METHOD_DESCRIPTION,
			tags = "Reporting")
	public String copyReport(ReportAsTemplateRequest templateRequest)
			throws StorageException, UnauthorizedException {
		String reportId = uriInfo.getPathParameters().getFirst("reportId");
		// The permission annotation checks EDIT on the path id, so a body naming a different
		// report is rejected; Objects.equals also turns a null source id into a mismatch rather
		// than an exception.
		if (!Objects.equals(reportId, templateRequest.sourceReportId)) {
			throw new BadRequestException(
					"Source report id " + templateRequest.sourceReportId + " does not match report id " + reportId);
		}

		String defaultProjectOrAliasOfNewReport =
				templateRequest.reportProfile.getDefaultProjectSetting().getProjectOrAlias();

		// Lacking VIEW on the new default project is reported as a bad request, not as an
		// authorization error.
		if (!getPermissions().userHasProjectPermission(defaultProjectOrAliasOfNewReport, EProjectPermission.VIEW)) {
			throw new BadRequestException(
					"User may not view default project of new report: " + defaultProjectOrAliasOfNewReport);
		}

		QualityReportsIndex reportsIndex = openGlobalIndex(QualityReportsIndex.class, null);

		QualityReport existingReport = reportsIndex.getQualityReport(templateRequest.sourceReportId);
		ensureReportExistsAndIsAccessible(templateRequest, existingReport);

		String idForNewReport = templateRequest.sourceReportId;

		// When overwriting, the copy keeps the source id; otherwise the index supplies a fresh
		// one.
		if (!templateRequest.overwriteExistingReport) {
			idForNewReport = reportsIndex.generateIdForNewReport();
		}
		// The id must be set on the meta info before the copy is built, because the new report
		// takes that meta info object directly.
		templateRequest.metaInfo.setId(idForNewReport);

		QualityReport newReport = createQualityReportCopy(templateRequest, existingReport);

		// Validation runs before storing, so a report that fails it is never written to the index.
		new ReportValidator(newReport).validateReportOrThrow(getServiceInfo().getIndexLayer());

		reportsIndex.storeReport(newReport);

		String newId = newReport.getMetaInfo().getId();

		// Ownership is granted only for a newly created report, after a successful store, to the
		// id the report actually carries.
		if (!templateRequest.overwriteExistingReport) {
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.REPORTS, newId);
		}

		return newId;
	}

	private static QualityReport createQualityReportCopy(ReportAsTemplateRequest templateRequest,
														 QualityReport rawNewReport) {
		QualityReport newReport = new QualityReport(templateRequest.metaInfo, templateRequest.reportProfile);

		// The loaded report's own slide objects are changed and handed to the new report, not
		// duplicated.
		rawNewReport.getSlides().forEach(slide -> {
			// Copied slides become drafts, so they must be reviewed again for the new report.
			slide.setIsDraft(true);

			// Branch paths are rewritten only when the default project setting differs between
			// source and request, so the same project leaves slides untouched apart from the draft
			// flag.
			if (!rawNewReport.getQualityArtifactProfile().getDefaultProjectSetting()
					.equals(templateRequest.reportProfile.getDefaultProjectSetting())) {
				slide.updateDefaultProjectBranchPath(
						rawNewReport.getQualityArtifactProfile().getDefaultProjectSetting(),
						templateRequest.reportProfile.getDefaultProjectSetting()
				);
			}

			newReport.addSlide(slide);
		});
		return newReport;
	}

	private static void ensureReportExistsAndIsAccessible(ReportAsTemplateRequest copyRequest,
														  QualityReport existingReport) {
		if (existingReport == null) {
			throw new BadRequestException(
					"Existing report with id " + copyRequest.sourceReportId + " was not found");
		}
	}

}
