package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testgap.upload.PortablePdbReader.MethodSourceLines;
import com.melnevo.service.testgap.upload.PortablePdbReader.PdbFormatException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processes uploads of .NET debug information (portable PDB files) for a program version. The source lines of the
 * methods are stored in the {@link DotNetMethodMappingIndex} (at the commit the version belongs to), so that
 * method-level coverage of the .NET profiler (see {@link DotNetTraceUploadService}) can be mapped to the code. The
 * commit of the version is recorded in the {@link DotNetVersionIndex}.
 * <p>
 * The assembly of a PDB file is derived from its file name (e.g. {@code MyApp.Core.pdb} belongs to the assembly
 * {@code MyApp.Core}), as the profiler identifies methods by assembly name and metadata token.
 */
@Path("api/projects/{project}/external-analysis/dotnet-debug-info")
public class DotNetDebugInfoUploadService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** File extension of PDB files. */
	private static final String PDB_EXTENSION = ".pdb";

	/**
	 * Uploads the debug information of the given program version. The version is associated with the given commit (or
	 * the head of the default branch).
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload .NET debug info", description = "Uploads portable PDB files of a program version, which "
			+ "are used to map coverage of the .NET profiler to the source code.", tags = {
					"External Analysis" }, responses = {
							@ApiResponse(responseCode = "400", description = "No or unsupported debug information files were uploaded.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadDebugInfo(
			@Parameter(description = "The program version to which the uploaded debug information belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "The commit the program version was built from. This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon.") @QueryParam("t") @Nullable UnresolvedCommitDescriptor commit,
			@RequestBody(description = "The portable PDB files.", required = true) FormDataMultiPart multiPart)
			throws StorageException {
		if (StringUtils.isEmpty(version)) {
			throw new BadRequestException("The program version must be given.");
		}
		List<FormDataBodyPart> files = collectFiles(multiPart);
		if (files.isEmpty()) {
			throw new BadRequestException("No debug information files were uploaded.");
		}

		CommitDescriptor versionCommit = resolve(commit);
		HistoryAccessOption accessOption = HistoryAccessOption.readHeadWriteTimestamp(versionCommit.getBranchName(),
				versionCommit.getTimestamp());
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);

		PairList<ProfilerIdFeature, SourceLocation> mappings = new PairList<>();
		for (FormDataBodyPart file : files) {
			String fileName = file.getContentDisposition().getFileName();
			String assemblyName = determineAssemblyName(fileName);
			List<MethodSourceLines> methods;
			try (InputStream stream = file.getValueAs(InputStream.class)) {
				methods = PortablePdbReader.readMethodSourceLines(stream.readAllBytes());
			} catch (PdbFormatException e) {
				throw new BadRequestException("Could not read the debug information file " + fileName + ": "
						+ e.getMessage(), e);
			} catch (IOException e) {
				throw new InternalServerErrorException("Could not read the uploaded file " + fileName, e);
			}
			addMappings(assemblyName, methods, pathLookupIndex, mappings);
		}

		openProjectIndex(DotNetMethodMappingIndex.class, accessOption).setMappings(mappings);
		openProjectIndex(DotNetVersionIndex.class, null).setVersionCommit(version, versionCommit);
		LOGGER.info("Stored {} .NET method mappings for version {} at {}", mappings.size(), version, versionCommit);
	}

	/**
	 * Removes the given program version, so that no further coverage can be uploaded for it. The method mappings stay
	 * in the history of the commit they were uploaded for.
	 */
	@DELETE
	@Operation(summary = "Delete .NET debug info", description = "Deletes a program version.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "404", description = "The program version is not known.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void removeUploadedDebugInfo(
			@Parameter(description = "The program version to delete.", required = true) @QueryParam("version") String version)
			throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		if (versionIndex.getVersionCommit(version) == null) {
			throw new NotFoundException("The program version " + version + " is not known.");
		}
		versionIndex.removeVersion(version);
	}

	/** Returns all uploaded files of the multi-part request (independent of their field name). */
	private static List<FormDataBodyPart> collectFiles(FormDataMultiPart multiPart) {
		List<FormDataBodyPart> files = new ArrayList<>();
		if (multiPart == null) {
			return files;
		}
		for (List<FormDataBodyPart> parts : multiPart.getFields().values()) {
			for (FormDataBodyPart part : parts) {
				if (part.getContentDisposition() != null && part.getContentDisposition().getFileName() != null) {
					files.add(part);
				}
			}
		}
		return files;
	}

	/** Returns the name of the assembly the PDB file with the given name belongs to. */
	private static String determineAssemblyName(String fileName) {
		String name = fileName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.toLowerCase().endsWith(PDB_EXTENSION)) {
			name = name.substring(0, name.length() - PDB_EXTENSION.length());
		}
		if (name.isEmpty()) {
			throw new BadRequestException("Cannot determine the assembly of the debug information file " + fileName);
		}
		return name;
	}

	/**
	 * Maps the source documents of the methods to uniform paths and adds the mappings. Methods in documents that
	 * cannot be mapped uniquely are skipped.
	 */
	private static void addMappings(String assemblyName, List<MethodSourceLines> methods,
			PathLookupIndex pathLookupIndex, PairList<ProfilerIdFeature, SourceLocation> mappings)
			throws StorageException {
		Map<String, Optional<String>> uniformPathsByDocument = new HashMap<>();
		int unmapped = 0;
		for (MethodSourceLines method : methods) {
			Optional<String> uniformPath = uniformPathsByDocument.get(method.documentPath());
			if (uniformPath == null) {
				uniformPath = lookupUniformPath(method.documentPath(), pathLookupIndex);
				uniformPathsByDocument.put(method.documentPath(), uniformPath);
			}
			if (uniformPath.isEmpty()) {
				unmapped++;
				continue;
			}
			mappings.add(new ProfilerIdFeature(assemblyName, method.methodToken()), new SourceLocation(
					uniformPath.get(), new LineBasedRegion(method.startLine(), method.endLine())));
		}
		if (unmapped > 0) {
			LOGGER.warn("Could not map {} of {} methods of assembly {} to a unique source file.", unmapped,
					methods.size(), assemblyName);
		}
	}

	/** Returns the unique uniform path matching the given source document path, if any. */
	private static Optional<String> lookupUniformPath(String documentPath, PathLookupIndex pathLookupIndex)
			throws StorageException {
		Optional<Pair<String, List<String>>> result = pathLookupIndex.lookupPath(documentPath.replace('\\', '/'));
		if (result.isEmpty() || result.get().getSecond().size() != 1) {
			return Optional.empty();
		}
		return Optional.of(result.get().getSecond().get(0));
	}
}
