/*
 * Accepts Istanbul JSON coverage reports as multipart uploads and stores them as line coverage of
 * the original sources for a given program version. Each report part is deserialized into a
 * one-element set, and mapping goes through IstanbulSourceMappedCoverageParser over the
 * source-mapping, path-lookup and token-element indexes. The upload commit comes from the
 * source-map version index, looked up by the version query parameter. Indexes that exist only when
 * the JavaScript profiler is configured are opened through a helper that turns their absence into
 * HTTP 400.
 */
package com.melnevo.service.testgap.upload;

import com.google.common.collect.Sets;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Receives coverage reports from Istanbul-based coverage tools. The uploaded coverage data is mapped to the original
 * sources using previously uploaded source maps.
 */
@Path("api/projects/{project}/external-analysis/istanbul-test-coverage")
public class IstanbulSourceMappedCoverageUploadService
		extends SourceLocationBasedUploadServiceBase<IstanbulJson, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * Endpoint for Istanbul-based uploads.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload Istanbul-based coverage", description =
			"Uploads coverage information from the Istanbul-based TGA profiler. Performs resolution of line numbers" +
					" based on uploaded source maps.", responses = {
					@ApiResponse(responseCode = "400", description = "Unable to parse the uploaded report"),
					@ApiResponse(responseCode = "400", description =
							"No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = "400", description =
							"The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = "400", description = "Uploaded coverage file has no meta data."),
					@ApiResponse(responseCode = "400", description =
							"Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool.")
			}, tags = {"External Analysis"})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadIstanbulSourceMappedCoverage(
			@Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
							+ "for which the data should be provided. This can optionally be prefixed by the name "
							+ "of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,

			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage "
					+ "belongs.", required = true)
			@QueryParam("version") String version,

			@Parameter(description = "A message that describes the external analysis, similar to a commit message.")
			@DefaultValue("External analysis data upload") @QueryParam("message") String message,

			@Parameter(description = "The name of the logical partition to store the results into. All existing data "
					+ "in this partition will be invalidated. A partition typically corresponds to one analysis run, "
					+ "i.e. if there are two independent builds/runs, they must use different partitions."
					+ "The partition parameter is only required with an auto-create session.", required = true)
			@QueryParam("partition") String partition,

			@Parameter(content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = IstanbulJson.class)), required = true)
			@FormDataParam("report") List<FormDataBodyPart> reports
	) throws StorageException, IOException {
		// The options bundle the version, message, partition and commit, so the overrides below
		// can read the version through parameters.getVersion().
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message, partition,
				commit);
		// The base class drives the upload from here, calling the parseReport, getUploadCommit and
		// doMappingAndCreateImportInfos overrides.
		processVersionBased(parameters, reports);
	}

	/**
	 * Each body part holds exactly one Istanbul JSON document, so the returned set always has a
	 * single element.
	 */
	@Override
	protected Set<IstanbulJson> parseReport(BodyPartWrapper bodyPartWrapper) {
		try {
			// Deserialization only builds the JSON model; source maps are not consulted until the
			// mapping step.
			IstanbulJson jsonData = IstanbulJsonReportParser.deserializeReportJson(bodyPartWrapper.getBodyPart());
			return Sets.newHashSet(jsonData);
		} catch (ReportParserException e) {
			// Malformed JSON is a client error, so it surfaces as HTTP 400 rather than as a server
			// failure.
			throw new BadRequestException("Unable to parse the uploaded report", e);
		}
	}

	/**
	 * Opens an index that is only available if the project is configured appropriately for Istanbul profiler uploads.
	 * If it is not, then the index does not exist and a {@link StorageException} is thrown. In a service context, this
	 * shall lead to an HTTP 400 response.
	 *
	 * @param klass
	 *            index
	 * @param <T>
	 *            index class
	 * @return project index instance
	 * @throws BadRequestException
	 *             if the index does not exist.
	 */
	private <T extends IProjectIndex> T openJsProfilerSpecificIndex(Class<T> klass, HistoryAccessOption accessOption)
			throws BadRequestException {
		// Only a StorageException is translated here; any other failure from opening the index
		// propagates unchanged.
		try {
			return openProjectIndex(klass, accessOption);
		} catch (StorageException e) {
			// The message names the project's public id so the uploader can tell which analysis
			// configuration lacks the profiler tool.
			throw new BadRequestException("Upload failed. Probably the CQSE JavaScript Profiler is "
					+ "not enabled as a Test Coverage tool in the analysis configuration for project "
					+ serviceInfo.getPrimaryPublicId() + ".", e);
		}
	}

	/**
	 * Creates one parser for all reports, so its path lookup cache is shared: a source path
	 * resolved for one report is reused for the next.
	 */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<IstanbulJson> ids,
			VersionBasedExternalUploadServiceQueryOptions parameters)
			throws StorageException {
		// accessing the index for source mappings of generated code:
		JavaScriptSourceMappingIndex mappingIndex = openJsProfilerSpecificIndex(JavaScriptSourceMappingIndex.class,
				historyAccessOption);

		// This and the token element index are opened directly, so a StorageException from them
		// propagates instead of becoming HTTP 400.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// The history access timestamp becomes the timestamp on every LineCoverageInfo the parser
		// creates, tying the coverage to the commit being written.
		IstanbulSourceMappedCoverageParser parser = new IstanbulSourceMappedCoverageParser(mappingIndex,
				tokenElementIndex,
				pathLookupIndex.createLoggingPreloadedLookup(), historyAccessOption.getTimestamp());

		// The parser merges coverage per uniform path only within one call, so entries from
		// different reports for the same path are appended here side by side.
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (IstanbulJson id : ids) {
			try {
				// A non-null version overrides the report's meta data; only when it is null does
				// the parser need metaData.programVersion. A missing source map, or a uniform path
				// absent from the token index, raises StorageException, which is not caught here.
				infos.addAll(parser.parseReportAndMapToOriginalSourceLines(id, parameters.getVersion()));
			} catch (ReportParserException e) {
				// The parser throws ReportParserException only when both the version and the meta
				// data are missing, which is why this message names the meta data.
				throw new BadRequestException("Uploaded coverage file has no meta data. Cannot determine from which " +
						"program version to use the source maps", e);
			}
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/**
	 * The commit is derived from the program version, not from the t parameter, so the coverage
	 * lands on the commit recorded for that version.
	 */
	@Override
	protected CommitDescriptor getUploadCommit(VersionBasedExternalUploadServiceQueryOptions parameters)
			throws BadRequestException, StorageException {
		// Going through the profiler-specific helper means a project without the profiler
		// configured gets HTTP 400 here already, before any report is mapped.
		JavaScriptSourceMapVersionIndex versionIndex = openJsProfilerSpecificIndex(
				JavaScriptSourceMapVersionIndex.class,
				null);
		// The version index is cast because the utility reads it as a generic serialization-based
		// value index keyed by program version.
		return ExternalUploadServiceUtils
				.getCommitDescriptorFromVersionIndex((SerializationBasedValueIndex) versionIndex, parameters.getVersion());
	}
}
