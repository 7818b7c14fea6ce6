package com.melnevo.service.findings;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

/** JAX-RS contract of the findings summary endpoint. */
public interface IFindingsSummaryServiceApi {

	/** Returns the summary (counts by category, group and rule) of the filtered findings at and below the path. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get findings summary", description = "Returns the numbers of the filtered findings at and below the given path per category, group and rule.", tags = "Findings")
	FindingsSummaryInfo getFindingsSummary(
			@Parameter(description = "The uniform path to summarize the findings of.") @QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@BeanParam FindingsFilterSettings filterSettings,
			@Parameter(description = "Whether to report categories without findings.") @QueryParam("report-categories-without-findings") boolean reportCategoriesWithoutFindings,
			@Parameter(description = "Whether to report rules without findings.") @QueryParam("report-rules-without-findings") boolean reportRulesWithoutFindings)
			throws StorageException;
}
