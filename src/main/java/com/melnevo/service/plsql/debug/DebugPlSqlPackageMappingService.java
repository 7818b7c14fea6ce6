/*
 * Serves a CSV of PL/SQL packages and the uniform paths of their files, as recorded by the
 * hierarchical profiler analysis for one commit. Each request first checks that the project's
 * analysis profile configures the PLSQL_HPROF tool, failing with HTTP 400 otherwise. It then opens
 * HProfMethodMappingIndex at the history option for the commit in parameter t. Finally it reduces
 * each method entry to its package and joins the sorted, unique lines under a header.
 */
package com.melnevo.service.plsql.debug;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/projects/{project}/plsql/debug/mappings")
public class DebugPlSqlPackageMappingService extends ApiBase {

	/**
	 * Gives access to the PL/SQL package mappings, i.e. the mappings from PL/SQL package methods to files. The shown
	 * mappings are directly the ones which are created by the dynamic analysis for PL/SQL (PL/SQL Hierarchical
	 * Profiler).
	 */
	@GET
	@Operation(summary = "Download PL/SQL package mappings", description = """
			Downloads mappings mappings from PL/SQL packages to files. In order for the data to be available, the PL/SQL Hierarchical Profiler must be enabled in the analysis profile.""", tags = "Debugging", responses = @ApiResponse(responseCode = "400", description = "Download failed. PL/SQL Hierarchical Profiler analysis is not enabled."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public String downloadPlSqlPackageMappings(
			@QueryParam("t")
			@Parameter(description = "Commit for which the data should be provided.")
			UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {

		// The check runs before any index is opened, so a project without the profiler gets a
		// clear 400 instead of an empty CSV.
		checkIfHProfIsEnabled();

		// The commit from query parameter t is resolved with the exact variant of the
		// history-option lookup.
		HProfMethodMappingIndex mappingIndex =
				openProjectIndex(HProfMethodMappingIndex.class, determineHistoryOptionExact(unresolvedCommitDescriptor));

		// Each pair holds a method name and the source location recorded for it.
		PairList<String, SourceLocation> mappings = mappingIndex.getAllSourceLocations();

		// Calling removeLastPart with '.' cuts each method name down to its package part. Several
		// methods of one package in the same file then produce identical lines, which distinct
		// collapses, and sorting fixes the output order. With no mappings, the result is just the
		// header followed by a line separator.
		return "Package;Uniform Path" + StringUtils.LINE_SEPARATOR + mappings.stream()
				.map(pair -> StringUtils.removeLastPart(pair.getFirst(), '.')
						+ ";" + pair.getSecond().getUniformPath())
				.sorted().distinct().collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
	}

	private void checkIfHProfIsEnabled() throws StorageException {
		// The project's MetaIndex is opened with a null second argument, independent of the commit
		// the request asked for.
		MetaIndex projectMetaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		if (!AnalysisProfileUtils.getConfiguredTools(projectMetaIndex)
				.contains(EAnalysisTool.PLSQL_HPROF)) {
			// In JAX-RS, BadRequestException becomes an HTTP 400 response; the message names the
			// tool and the project's primary public id.
			throw new BadRequestException(
					"Download failed. " + EAnalysisTool.PLSQL_HPROF.getReadableName() +
							" analysis is not enabled in the analysis configuration for project: " +
							serviceInfo.getPrimaryPublicId() + "."
			);
		}
	}
}
