/*
 * Accepts multipart report uploads for an external-analysis session, checks them and stores them
 * as import info for that session. uploadReport rejects an empty revision, logs the query
 * parameters, reads the multipart parts, and passes them with the session id to the inherited
 * process method. The processRequest override first checks that the format may be uploaded. It
 * then builds a report parser over the project indexes of the default branch at the session's
 * commit, only to confirm that the analysis profiles enable the analyses and tools the format
 * needs. Only if both checks pass does it store one info report that holds every part's file name
 * and body and the repository id.
 */
package com.melnevo.service.upload;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.CoreConfiguration;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.service.base.ExecutableFileException;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/** Service for uploading external analysis reports. */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/report")
public class ExternalReportUploadService
		extends SessionBasedExternalAnalysisServiceBase<ExternalReportUploadServiceQueryOptions> {

	/** Parameter description for the API documentation. */
	private static final String REPORT_PARAMETER_DESCRIPTION = "The external analysis report(s) to upload to Melnevo. The reports are expected to be UTF-8 encoded, other encodings need to be specified.\n\nNote: Files that are *not* encoded in UTF-8, or without a BOM, and are not specified as such, cannot be read reliably, which might lead to parsing errors. For more information on uploading external analysis reports, see https://docs.melnevo.com/howto/uploading-external-data.";

	/** Error message when git-tag could not be resolved. */
	private static final String GIT_TAG_NOT_RESOLVABLE_ERROR = "Git tag could not be resolved to a commit in any configured Git repository connector";

	/** Error message when git-tag is combined with revision or timestamp. */
	private static final String GIT_TAG_CONFLICTS_WITH_REVISION_ERROR = "The 'git-tag' parameter cannot be combined with 'revision' or 'timestamp'. Provide exactly one way to identify the commit";

	/**
	 * The session id may name an existing session or be "auto-create", which creates, fills and
	 * commits a session in one call. Most of the error responses listed here come from the base
	 * class's process method and processRequest, not from this method's own body.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external report(s)", description = "Adds external reports to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = "400", description = "The required analyses or tools for the external upload of the report are not enabled."),
					@ApiResponse(responseCode = "400", description = "Empty revision provided. Please specify a valid revision."),
					@ApiResponse(responseCode = "400", description = "An executable file was provided in the multi-part form data parameter"),
					@ApiResponse(responseCode = "400", description = "Empty revision provided. Please specify a valid revision."),
					@ApiResponse(responseCode = "400", description = GIT_TAG_NOT_RESOLVABLE_ERROR),
					@ApiResponse(responseCode = "400", description = GIT_TAG_CONFLICTS_WITH_REVISION_ERROR) })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public void uploadReport(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam ExternalReportUploadServiceQueryOptions parameters,
			@FormDataParam("report") @Parameter(required = true, description = REPORT_PARAMETER_DESCRIPTION, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) List<FormDataBodyPart> reports)
			throws StorageException, IOException {
		// A missing revision is null and passes. Only an explicitly empty one, such as
		// "?revision=", is rejected with a 400 before anything is read or logged.
		String revision = parameters.getRevision();
		if (revision != null && revision.isEmpty()) {
			throw new BadRequestException("Empty revision provided. Please specify a valid revision.");
		}
		// The parameters are logged under their query names, so the request log shows the prefix,
		// tag and format even if a later check rejects the upload.
		logManager.logParameter(ExternalReportUploadServiceQueryOptions.PATH_PREFIX_PARAMETER_NAME,
				parameters.getPathPrefix());
		logManager.logParameter("git-tag", parameters.getGitTag());
		logManager.logParameter(ExternalReportUploadServiceQueryOptions.FORMAT_PARAMETER_NAME,
				parameters.getFormat().getReadableName());
		List<BodyPartWrapper> bodyParts;
		try {
			// Reading the body parts can reject an executable file. That rejection is turned into
			// a 400 so that the client sees a request error.
			bodyParts = readFormDataBodyParts(reports);
		} catch (ExecutableFileException e) {
			throw new BadRequestException("An executable file was provided in the multi-part form data parameter", e);
		}
		logManager.logReports(bodyParts);
		// The copy is needed because a List<BodyPartWrapper> is not itself a list of the wider
		// part type, even though each wrapper is such a part. A new ArrayList lets the element
		// type be inferred from what process expects.
		process(EHttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	/**
	 * The steps run in a fixed order: format check, parser preconditions, then storage. If either
	 * check throws, nothing is stored and the session keeps its previous import infos.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionManager sessionManager, List<IExternalUploadRequestPart> bodyParts,
			ExternalReportUploadServiceQueryOptions parameters)
			throws BadRequestException, StorageException {
		// Index reads for the precondition check see the default branch as of the session's
		// commit, not the latest state of the branch.
		HistoryAccessOption defaultBranchAccessOption = ExternalUploadServiceUtils
				.getAccessOptionForDefaultBranch(session.getCommit());
		// Returns the same format it was given, so the check and the assignment happen in one
		// step.
		EReportFormat uploadFormat = checkUploadFormat(parameters.getFormat());

		checkParserPreconditions(parameters, defaultBranchAccessOption);

		// One builder collects the whole batch. However many parts the request carries, a single
		// info report is stored for this call.
		ExternalAnalysisImportInfoReport.Builder infoBuilder = new ExternalAnalysisImportInfoReport.Builder(
				parameters.getPathPrefix(), uploadFormat);
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast relies on each part being a BodyPartWrapper, as uploadReport supplies them.
			// A part of any other type would raise a ClassCastException here.
			BodyPartWrapper bodyPartWrapper = (BodyPartWrapper) part;
			infoBuilder.addReport(bodyPartWrapper.getFileName(), bodyPartWrapper.getBodyPart());
		}
		// The repository id is recorded once for the whole info report, not once per report part.
		infoBuilder.addRepositoryId(parameters.getRepository());

		sessionManager.storeNewImportInfosForSession(session, infoBuilder.build());
	}

	/**
	 * Some formats exist for parsing but are flagged as not allowed for upload. Those formats end
	 * here with a 400 that names the format's readable name.
	 */
	private static EReportFormat checkUploadFormat(EReportFormat uploadFormat) throws BadRequestException {
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported for upload: " + uploadFormat.getReadableName());
		}
		return uploadFormat;
	}

	private void checkParserPreconditions(ExternalReportUploadServiceQueryOptions parameters,
			HistoryAccessOption defaultBranchAccessOption) throws StorageException {
		// The parser is built only to run the check below. It is discarded afterwards, and no
		// report content is parsed by this service.
		IReportParser reportParser = getReportParser(parameters, defaultBranchAccessOption);
		// The embedded analysis profiles are read from the project's storage system and are what
		// the parser checks against.
		List<AnalysisProfile> analysisProfiles = AnalysisProfileUtils.getEmbeddedAnalysisProfiles(
				getProjectStorageSystem());
		// A SolmeRioException from the check means the analysis profiles lack analyses or tools the
		// format needs; it becomes a 400 so the client sees a request error rather than a server
		// error.
		try {
			reportParser.checkEnabledAnalysesAndTools(analysisProfiles, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			throw new BadRequestException(
					"The required analyses or tools for the external upload of the report are not enabled.", e);
		}
	}

	/**
	 * Creates the parser for the requested format and initialises it with the project's token,
	 * line-info, binary, path-lookup and type indexes, all opened with the given history access
	 * option. It also receives the global external-findings group description index.
	 */
	private IReportParser getReportParser(ExternalReportUploadServiceQueryOptions parameters,
			HistoryAccessOption historyAccessOption)
			throws BadRequestException, StorageException {
		IReportParser reportParser = ReportParserFactory.createParser(parameters.getFormat());
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class,
				historyAccessOption);
		// Unlike the other project indexes, this one is opened under the explicit name "content".
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);
		TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
				historyAccessOption);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem()
				.openGlobalIndex(
						ExternalFindingsGroupDescriptionIndex.class);
		// The token index is wrapped in a cache with no preloaded entries. The MetaIndex is opened
		// with a null access option rather than the default-branch one, and the parser gets a
		// single-threaded executor along with the project's setting for the implausible-lines
		// check.
		reportParser.init(basicTokenElementIndex, new TokenElementIndexCache(tokenElementIndex, Collections.emptyList()),
				tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex, null, openProjectIndex(MetaIndex.class, null),
				CoreConfiguration.hasDisabledImplausibleLinesCheck(serviceInfo.getProjectStorageSystem()),
				ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), parameters.getRepository());
		// The path prefix reaches only parsers that accept one, and only when the client sent it.
		// For any other format, or when the prefix is null, it has no effect on the parser.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = parameters.getPathPrefix();
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}
}
