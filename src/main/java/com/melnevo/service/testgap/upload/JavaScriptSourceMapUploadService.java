/*
 * Stores and serves JavaScript source maps per project, keyed by application version and generated
 * file name, through a GET endpoint and a multipart POST endpoint. Both endpoints resolve the
 * commit descriptor and open the source-mapping index through openSourceMapIndex, which rejects
 * the request with a 400 when the project has no such index. On upload, the version is first
 * recorded against the commit. Then each body part is parsed, its mappings are decoded and checked
 * against stored file contents, and the map is written to the index. The line check and the
 * overwrite check only log and never reject a map.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/** The service uploading a JavaScript source map to Melnevo. */
@Path("api/projects/{project}/javascript-source-maps")
public class JavaScriptSourceMapUploadService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The parameter for the application version to which the source maps belong. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** The parameter for uploading the source map to store. */
	public static final String UPLOADED_SOURCE_MAP_PARAMETER = "file";

	/** The parameter for querying the generated file whose source map should be returned. */
	public static final String GENERATED_FILE_PARAMETER = "generatedFile";

	/** Retrieves the javascript source map stored for an application version and generated file. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Get source map",
			description = "Retrieves the javascript source map stored for an application version and generated file." ,
			tags = "External Analysis",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "No upload for given commit, the CQSE JavaScript Profiler is probably not enabled as a Test Coverage tool."
					)
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public JavaScriptSourceMap getSourceMap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(VERSION_PARAMETER_NAME) String version,
			@Parameter(description = "The name of the generated source file whose mappings should be returned", required = true)
			@QueryParam(GENERATED_FILE_PARAMETER) String generatedFileName) throws StorageException {
		// The resolved commit's branch and timestamp build the access option used to open the
		// source-mapping index.
		CommitDescriptor branchCommit = resolve(commit);
		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);
		return sourceMapIndex.getSourceMap(version, generatedFileName);
	}

	/** Uploads javascript source maps for an application version. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload source map",
			description = "Uploads javascript source maps for an application version.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "No upload for given commit, the CQSE JavaScript Profiler is probably not enabled as a Test Coverage tool."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Deserialization of the uploaded source map(s) failed."
					)
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadSourceMaps(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(VERSION_PARAMETER_NAME) String appVersion,
			@Parameter(
					description = "Source mapping files to be stored",
					content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = JavaScriptSourceMap.class)
					),
					required = true)
			@FormDataParam(UPLOADED_SOURCE_MAP_PARAMETER) List<FormDataBodyPart> reports)
			throws BadRequestException, StorageException {
		// The index is opened before the body is read, so a project without the source-mapping
		// index gets its 400 before any body part is parsed.
		CommitDescriptor branchCommit = resolve(commit);
		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);
		List<BodyPartWrapper> sourceMaps;
		try {
			// An IOException here is a failure to read the request and becomes a 500, unlike a
			// parse failure of a single map, which becomes a 400 later.
			sourceMaps = readFormDataBodyParts(reports);
		} catch (IOException e) {
			throw new InternalServerErrorException("Error reading request body.", e);
		}

		// The version timestamp is saved before any map is parsed, so it stays recorded even if a
		// later map fails to deserialize.
		saveApplicationVersionTimestamp(appVersion, branchCommit);

		// Maps are handled one at a time in list order, and each is written before the next is
		// parsed, so a failure partway leaves the earlier maps stored.
		for (BodyPartWrapper sourceMapWrapper : sourceMaps) {
			JavaScriptSourceMap map = deserializeSourceMap(sourceMapWrapper.getBodyPart());
			// Overwriting is only logged; a map for the same version and generated file name is
			// still passed to putMapping below.
			checkSourceMapOverwriting(sourceMapIndex, appVersion, map.getFile());

			// Relies on the decoded mapping that deserializeSourceMap set; it reads stored file
			// contents only to log warnings and never rejects the map.
			checkForInvalidLines(map, branchCommit);
			// The key is the version plus the map's own file field, the same pair the GET endpoint
			// passes to getSourceMap.
			sourceMapIndex.putMapping(appVersion, map.getFile(), map);
		}
	}

	private JavaScriptSourceMappingIndex openSourceMapIndex(CommitDescriptor branchCommit) throws StorageException {
		PublicProjectId projectId = serviceInfo.getPrimaryPublicId();
		// Checking for the index first yields a 400 naming the project instead of opening an index
		// the project does not have.
		if (!getProjectStorageSystem().hasIndex(JavaScriptSourceMappingIndex.class)) {
			throw new BadRequestException(
					"Error processing JavaScript source maps. CQSE JavaScript Profiler not enabled as tool in analysis profile for project "
							+ projectId);
		}
		// Built from the resolved commit's branch and timestamp; checkForInvalidLines builds the
		// same option for the indexes it reads.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp());
		return openProjectIndex(JavaScriptSourceMappingIndex.class, historyAccessOption);
	}

	/**
	 * Decodes the mappings right after parsing, so every map handed back carries its decoded
	 * segments. Only a SolmeRioException becomes a 400; other failures propagate unchanged.
	 */
	private static JavaScriptSourceMap deserializeSourceMap(String sourceMap)
			throws BadRequestException {
		try {
			JavaScriptSourceMap map = JsonUtils.deserializeFromJsonWithNullCheck(sourceMap, JavaScriptSourceMap.class);
			// decodeSourceMap turns the encoded mappings string into the list of segment lists
			// that checkForInvalidLines walks.
			map.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(map.getMappings()));
			return map;
		} catch (SolmeRioException e) {
			throw new BadRequestException(
					"JSON deserialization of the uploaded source map(s) failed. Please check that they are in the correct JSON format",
					e);
		}
	}

	private void checkForInvalidLines(JavaScriptSourceMap sourceMap, CommitDescriptor branchCommit)
			throws StorageException {
		// Holds, for each original source name, the largest original line any segment maps to, so
		// each file needs only one check; with sources [a.js, b.js] and segments (0, 10), (0, 42),
		// (1, 5), it ends as {a.js=42, b.js=5}.
		Map<String, Integer> maxLineByFile = new HashMap<>();
		for (List<Base64DecodedSegment> segmentList : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : segmentList) {
				// Null entries inside a segment list are skipped and count toward no file.
				if (segment == null) {
					continue;
				}
				// The segment holds an index into the map's sources list, and that entry is the
				// original file name used as the key.
				String originalSourceFile = sourceMap.getSources().get(segment.getOriginalFileIndex());
				int originalLineNumber = segment.getOriginalLineNumber();

				// merge inserts the first line seen for a file and afterwards keeps the larger of
				// the stored and the new line.
				maxLineByFile.merge(originalSourceFile, originalLineNumber, Math::max);
			}
		}

		HistoryAccessOption accessOption = HistoryAccessOption
				.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp());
		// Both indexes are read at the upload commit, so the line count is that of the file as
		// stored for that branch and time.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);

		// Each original file is checked once, with its maximum mapped line.
		for (String originalSourceFile : maxLineByFile.keySet()) {
			int maxLineInSourceMap = maxLineByFile.get(originalSourceFile);
			ensureLineExists(originalSourceFile, maxLineInSourceMap, pathLookupIndex, tokenElementIndex);
		}
	}

	private static void ensureLineExists(
			String originalSourceFile, int line, PathLookupIndex pathLookupIndex, TokenElementIndex tokenElementIndex)
			throws StorageException {
		// Files without exactly one matching uniform path are skipped; lookupUniformPath has
		// already logged the ambiguous case.
		String uniformPath = lookupUniformPath(originalSourceFile, pathLookupIndex);
		if (uniformPath == null) {
			return;
		}

		TokenElementInfo info = tokenElementIndex.getTokenElement(uniformPath);
		// A path known to the lookup index but lacking content is logged as an error, and the line
		// check for that file ends there.
		if (info == null) {
			LOGGER.error("Found uniform path " + uniformPath
					+ " in PathLookupIndex but didn't find any content in the TokenElementIndex. This is a bug");
			return;
		}
		int lastLine = info.calculateNumberOfLines();

		// Only a line past the file's end is flagged, and only by a warning; a maximum mapped line
		// of 120 against a 100-line file logs, while 100 does not.
		if (line > lastLine) {
			LOGGER.warn("The source map refers to line " + line + " in file " + originalSourceFile
					+ ". This file is mapped to the Melnevo uniform path " + uniformPath
					+ " which ends with line " + lastLine
					+ ". This likely means that your source map is erroneous and may happen if you only configured source maps for parts of your build pipeline. Using erroneous source maps may lead to incorrect or discarded test coverage.");
		}
	}

	private static String lookupUniformPath(String originalSourceFile, PathLookupIndex pathLookupIndex)
			throws StorageException {
		// The second element of the pair holds the candidate uniform paths for the given original
		// name.
		Optional<Pair<String, List<String>>> pathLookupResult = pathLookupIndex.lookupPath(originalSourceFile);
		if (pathLookupResult.isEmpty()) {
			return null;
		}

		List<String> matches = pathLookupResult.get().getSecond();
		// Any count other than one, including an empty list, takes this branch and returns null.
		if (matches.size() != 1) {
			LOGGER.warn("Multiple matching uniform paths found for original source file "
					+ originalSourceFile + " mentioned in source map. Matching Melnevo uniform paths: "
					+ matches
					+ ". Coverage uploaded for this file will be ignored since it can't be mapped to a unique source file");
			return null;
		}
		// With exactly one element in the list, getAny returns that element.
		return CollectionUtils.getAny(matches);
	}

	private void saveApplicationVersionTimestamp(String appVersion, CommitDescriptor versionCommitDescriptor)
			throws StorageException {
		// Opened with a null access option, unlike the source-mapping index, which is tied to the
		// upload commit.
		JavaScriptSourceMapVersionIndex versionIndex =
				openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		versionIndex.insertVersionTimestamp(appVersion, versionCommitDescriptor);
	}

	private static void checkSourceMapOverwriting(
			JavaScriptSourceMappingIndex sourceMapIndex, String appVersion, String fileName)
			throws StorageException {
		// Existence is decided by a non-null result from the same lookup the GET endpoint uses.
		boolean sourceMapAlreadyExists = sourceMapIndex.getSourceMap(appVersion, fileName) != null;
		if (sourceMapAlreadyExists) {
			// The check only logs; the caller goes on to store the new map.
			LOGGER.warn("An existing source map for version: " + appVersion + " and generated file: "
					+ fileName + " is being overwritten by a new upload.");
		}
	}

}
