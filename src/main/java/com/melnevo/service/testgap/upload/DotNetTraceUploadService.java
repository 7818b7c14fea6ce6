package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;
import com.melnevo.index.testgap.dotnet.traces.DotNetTraceUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST service for uploading .NET profiler trace data to Melnevo.
 * <p>
 * This service receives method-level coverage data from .NET profiler runs,
 * maps the profiler-specific method IDs to source code locations via the
 * {@link DotNetMethodMappingIndex}, and converts them into Melnevo's unified
 * coverage information format.
 *
 * <h2>Coverage Semantics</h2>
 *
 * <ul>
 * <li>All mapped lines are marked as <strong>partially covered</strong>.</li>
 * <li>Methods from {@code mscorlib}, {@code System}, and
 * {@code System.*} assemblies are excluded.</li>
 * </ul>
 *
 * <h2>Processing Flow</h2>
 * <ol>
 * <li>Parse the uploaded reports into {@link ProfilerIdFeature}s</li>
 * <li>Resolve method IDs to {@link SourceLocation}s using the
 * {@link DotNetMethodMappingIndex}</li>
 * <li>Group coverage by file (uniform path)</li>
 * <li>Mark all lines within a method's start-end range as partially
 * covered</li>
 * <li>Store as {@link ExternalAnalysisImportInfos} for import into Melnevo
 * </li>
 * </ol>
 *
 * @see ProfilerIdFeature
 * @see DotNetMethodMappingIndex
 */
@Path("api/projects/{project}/external-analysis/dotnet-ephemeral-trace")
public class DotNetTraceUploadService
		extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * An assembly named exactly "System" or starting with "System." is excluded, but a name such
	 * as "SystemTools" is not, because the prefix includes the dot.
	 */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";
	private static final String SYSTEM_ASSEMBLY_PREFIX = SYSTEM_ASSEMBLY_NAME + ".";
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/**
	 * Uploads .NET profiler coverage data.
	 *
	 * @param version the program version to which the uploaded coverage belongs
	 * @param partition the name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if
	 *            there are two independent builds/runs, they must use different partitions.
	 * @param message a message that describes the external analysis, similar to a commit message.
	 * @param reports the multi-part coverage report files.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload .NET profiler coverage", //
			description = "Imports coverage information from the .NET profiler (profiles only on the method level).", //
			tags = "External Analysis", //
			responses = {
					@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadDotNetTrace(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.The partition parameter is only required with an auto-create session.", required = true) @QueryParam("partition") String partition,
			@Parameter(description = "A message that describes the external analysis, similar to a commit message.") @DefaultValue("External analysis data upload") @QueryParam("message") String message,
			@Parameter(array = @ArraySchema(schema = @Schema(type = "string", format = "binary")), required = true) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws StorageException, IOException {

		// Resolves the version to a commit through the version index before any report is read, so
		// an unknown version is rejected without parsing the uploads.
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message, partition);

		// Version-based uploads always run as an auto-create session; see processVersionBased.
		processVersionBased(parameters, reports);
	}

	/**
	 * Maps the parsed features against the mapping index as of the commit chosen by the history
	 * access option, and stamps the coverage with that option's timestamp.
	 */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> features, VersionBasedExternalUploadServiceQueryOptions parameters) throws StorageException {

		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// A list is built from the set so features and their looked-up locations can be paired by
		// index.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	/**
	 * Maps profiler method IDs to source locations, groups by file, and creates
	 * import infos.
	 */
	private static ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features, DotNetMethodMappingIndex mappingIndex, long timestamp)
			throws StorageException {
		// 1. Map IDs to Locations
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

		// 2. Count Misses (for logging)
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		// Relies on getSourceLocations returning one entry per feature in the same order, with
		// null for a feature it cannot map; a miss is counted under the feature's assembly name.
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// 3. Log Misses
		if (!unmappedFeatures.getKeys().isEmpty()) {
			// The miss distribution is rendered into a string so it can go into one warning;
			// nothing is logged when every feature was mapped.
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			// Misses are only logged, and the upload still stores the coverage of the features
			// that were mapped.
			LOGGER.warn("Could not find methods in the following assemblies (ordered by number of misses):\n{}", writer);
		}

		// 4. Group by File Path
		// Group all valid SourceLocations by their Uniform Path
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// 5. Create Import Infos
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				entry -> (ExternalAnalysisImportInfo) createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

	/**
	 * Applied while parsing, so excluded assemblies never reach the mapping index or the miss
	 * statistics.
	 */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) &&
				!assemblyName.equals(SYSTEM_ASSEMBLY_NAME) && !assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	/**
	 * Each body part is parsed independently; the base class unions the results, so a method
	 * reported in several files counts once.
	 */
	@Override
	protected java.util.Set<ProfilerIdFeature> parseReport(BodyPartWrapper bodyPartWrapper) {
		return DotNetTraceUtils.readExecutedMethods(bodyPartWrapper.getBodyPart(), bodyPartWrapper.getFileName(),
				DotNetTraceUploadService::shouldAnalyzeAssembly);
	}

	/**
	 * Raw uploads are kept in the store named "dot-net-method-mappings" within the project.
	 */
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

}
