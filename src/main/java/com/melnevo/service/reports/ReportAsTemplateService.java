/*
 * Creates a new quality report from an existing one by taking over its slides under a new profile
 * and meta info. A request first needs view permission on the new report's default project. The
 * source report is then loaded from the global reports index and checked, and a fresh id is
 * generated. Each slide is marked as draft and, when the default project setting differs, has its
 * branch paths moved from the old setting to the new one before being added. The new report is
 * stored once all slides are added, and its id is returned.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;

@Path("quality-report-as-template")
public class ReportAsTemplateService extends ApiBase {

	private static final String METHOD_DESCRIPTION = "Create a new report from the given existing report and a report profile. "
			+ "Returns the id of the newly created report if successful. The user "
			+ "performing the request needs the permission to access the old report "
			+ "and the new default project to be set.";

	@Context
	private UriInfo uriInfo;

	@POST
	@Path("{reportId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Creates a new report based on a existing report.", description = METHOD_DESCRIPTION, tags = "Reporting")
	public String copyReport(ReportAsTemplateRequest templateRequest) throws StorageException {

		String defaultProjectOrAliasOfNewReport = templateRequest.reportProfile.getDefaultProjectSetting()
				.getProjectOrAlias();
		// Checked before the index is opened, so a refused request stores nothing.
		if (!getPermissions().userHasProjectPermission(defaultProjectOrAliasOfNewReport, EProjectPermission.VIEW)) {
			throw new BadRequestException(
					"User may not view default project of new report: " + defaultProjectOrAliasOfNewReport);
		}

		QualityReportsIndex reportsIndex = openGlobalIndex(QualityReportsIndex.class, null);
		QualityReport existingReport = reportsIndex.getQualityReport(templateRequest.sourceReportId);
		ensureReportExistsAndIsAccessible(templateRequest, existingReport);

		String idForNewReport = reportsIndex.generateIdForNewReport();
		// The generated id replaces whatever id the request's meta info carried.
		templateRequest.metaInfo.setId(idForNewReport);
		QualityReport newReport = new QualityReport(templateRequest.metaInfo, templateRequest.reportProfile);

		existingReport.getSlides().forEach(slide -> {
			slide.setIsDraft(true);
			// Compared with equals on the two default project settings; when they are equal the
			// slide paths are kept as they are.
			if (!existingReport.getQualityArtifactProfile().getDefaultProjectSetting()
					.equals(templateRequest.reportProfile.getDefaultProjectSetting())) {
				slide.updateDefaultProjectBranchPath(
						existingReport.getQualityArtifactProfile().getDefaultProjectSetting(),
						templateRequest.reportProfile.getDefaultProjectSetting());
			}
			newReport.addSlide(slide);
		});
		reportsIndex.storeReport(newReport);

		return idForNewReport;
	}

	private void ensureReportExistsAndIsAccessible(ReportAsTemplateRequest copyRequest,
			QualityReport existingReport) {
		String reportIdFromPath = uriInfo.getPathParameters().getFirst("reportId");
		// The permission annotation checks the path's reportId, so the body's sourceReportId must
		// equal it; otherwise a report other than the checked one would be copied.
		if (reportIdFromPath == null || !reportIdFromPath.equals(copyRequest.sourceReportId)) {
			throw new BadRequestException("Source report id in the request body must match the report id in the path");
		}
		// Checked after the id match, so a mismatch is reported even when the report does not
		// exist.
		if (existingReport == null) {
			throw new BadRequestException("Existing report with id " + copyRequest.sourceReportId + " was not found");
		}
	}

}
