package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API definition of the treemap service technologies.
 */
public interface IFindingsTreeMapServiceApi {

	/**
	 * Gets the treemap for findings for the supported technologies.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get findings treemap",
			description = "Produces a treemap of finding frequencies. The intensity of the rectangle colors determine "
					+ "the finding frequency in the corresponding file.",
			tags = {
					"Findings"
			},
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "One of the filter options is invalid." )
			}
	)
	FindingsTreemapWrapper getFindingsTreemap(
			@QueryParam("uniform-path") @DefaultValue("")
			UniformPath uniformPath,
			@QueryParam("color") @DefaultValue("blue")
			@Parameter(description = "Optional: The main color for the treemap.")
			Color color,
			@BeanParam FindingsFilterSettings filterSettings) throws StorageException, TreeMapBuilderException;

	/** Wrapper object for providing additional metadata for treemaps. */
	class FindingsTreemapWrapper {

		/** List of affected uniform paths. */
		@JsonProperty
		protected final Set<String> affectedUniformPaths = new TreeSet<>();

		/** The treemap given as a treemap node. */
		@JsonProperty
		protected TreeMapNode treemap;

		/** The number of lines of code that have findings. Areas that are above a certain threshold are colored */
		@JsonProperty
		protected double coloredAreaSize;

		/** The overall number of findings displayed in the treemap. */
		@JsonProperty
		protected int overallFindings;

		/** The overall number of files. */
		@JsonProperty
		protected int overallFiles;

		/** Returns all uniform paths that are affected by these findings. */
		public UnmodifiableSet<String> getAffectedUniformPaths() {
			// Gives read-only access to the path set, so callers cannot add or remove paths.
			return UnmodifiableSet.of(affectedUniformPaths);
		}

		/** The total findings number aggregated over all files in the app logic. */
		public int getOverallFindings() {
			// Findings counted across all files shown in the treemap.
			return overallFindings;
		}
	}
}
