package com.melnevo.service.findings;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.abap.EAbapObjectType;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/** JAX-RS contract of the endpoints for findings of ABAP source objects. */
public interface IAbapElementFindingsServiceApi {

	/** Returns the filtered findings of all ABAP objects of the project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get ABAP findings", description = "Returns the filtered findings of all ABAP objects.", tags = "Findings")
	ExtendedFindingsWithCount getAbapFindings(@BeanParam FindingsFilterSettings findingsFilterSettings,
			@BeanParam FindingSortOptions sortOptions, @BeanParam FindingsPaginationOptions paginationOptions)
			throws StorageException;

	/**
	 * Returns the filtered findings of the given ABAP object, including those of the includes it uses (and, for
	 * classes, of their parts). For function groups, a function module name restricts the result to its include.
	 */
	@GET
	@Path("{objectType}/{sourceObject : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get findings of ABAP object", description = "Returns the filtered findings of the given ABAP source object and its includes.", tags = "Findings")
	ExtendedFindingsWithCount getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
			@PathParam("sourceObject") String objectName, @BeanParam FindingsFilterSettings findingsFilterSettings,
			@Parameter(description = "Whether a missing source object is reported as not found.") @QueryParam("report-missing-objects") @DefaultValue("true") boolean reportMissingObjects,
			@Parameter(description = "For function groups, the function module whose findings are returned.") @QueryParam("function-module") @Nullable String functionModuleName)
			throws StorageException;
}
