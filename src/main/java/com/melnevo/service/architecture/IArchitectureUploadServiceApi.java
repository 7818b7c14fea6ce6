/*
 * Declares the JAX-RS contract for changing a project's architectures. It covers uploading one as
 * a JSON body or as multipart form data, deleting it either at a selected commit or across all of
 * its commits, and partially updating its components from an XML body. Every operation requires
 * EDIT_ARCHITECTURES permission on the project. Each one takes a commit message that defaults to
 * "Imported new architecture". All of them except deleteAllArchitectureCommits also take the
 * shared ExternalUploadServiceQueryOptions bean parameters, to which the documented 400 and 404
 * responses for too-old timestamps and unknown revisions belong.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public interface IArchitectureUploadServiceApi {

	/**
	 * Takes the architecture as a JSON request body that bundles the uniform path with the
	 * definition, so no path parameter is needed. When save-to-all-important-branches is true, the
	 * same architecture is also written to every important branch and to the default branch, not
	 * only the current one. A component holding an invalid regular expression pattern is answered
	 * with 400.
	 */
	@POST
	@Path("as-json")
	@Operation(
			summary = "Upload architecture",
			description = "Saves an architecture definition.",
			tags = "Architecture",
			responses = {
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a" +
							" timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "One of the components contains an invalid regular" +
							" expression pattern"),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	void uploadArchitectureAsJson(
			@BeanParam ExternalUploadServiceQueryOptions queryOptions,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue(
					"Imported new architecture") String message,
			@RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath architectureInfo,
			@Parameter(
					description = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch")
			@QueryParam("save-to-all-important-branches") @DefaultValue(
					"false") boolean saveToAllImportantBranches)
			throws SolmeRioException;


	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload architecture",
			description = "Imports an architecture file.",
			tags = "Architecture",
			responses = {
					@ApiResponse(responseCode = "400", description = "No path for architecture given. \t\nArchitecture" +
							" path must have extension.architecture. \t\nUpload was rejected, because it refers to a" +
							" timestamp too far back in time."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	void uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions queryOptions,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue(
					"Imported new architecture") String message,
			@RequestBody(content = @Content(
					mediaType = MediaType.MULTIPART_FORM_DATA,
					schema = @Schema(type = "object"),
					additionalPropertiesSchema = @Schema(
							type = "string", format = "binary"
					)
			)) FormDataMultiPart formData,
			@Parameter(
					description = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch")
			@QueryParam("save-to-all-important-branches") @DefaultValue(
					"false") boolean saveToAllImportantBranches
	)
			throws StorageException, BadRequestException;

	/**
	 * Removes every commit of the architecture at the uniform path. For that reason it takes no
	 * query options to pick a revision or timestamp, but it still takes a commit message with the
	 * upload default.
	 */
	@DELETE
	@Path("{uniformPath}/all-commits")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(
			summary = "Delete all architecture commits",
			description = "Deletes all commits of the architecture identified by the provided architecture path.",
			tags = "Architecture"
	)
	void deleteAllArchitectureCommits(
			@Parameter(description = "The uniform path of the architecture to be deleted") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue(
					"Imported new architecture") String message)
			throws StorageException;

	/**
	 * Deletes only at the commit chosen by the query options. The documented 400 covers both a
	 * timestamp that lies too far back and a project that has no architecture commit yet.
	 */
	@DELETE
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(
			summary = "Delete architecture",
			description = "Deletes the architecture identified by the provided architecture path.",
			tags = "Architecture",
			responses = {
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time. \t\n" +
							"Can't perform architecture delete for project with no architecture commit."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
			}
	)
	void deleteArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions queryOptions,
			@Parameter(description = "The uniform path of the deleted architecture") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue(
					"Imported new architecture") String message)
			throws StorageException;

	/**
	 * Treats the XML body as a patch. Each component in it replaces the whole sub-tree of the
	 * component with the same name, and any missing parent components are created. With
	 * skip-commit-if-unchanged left at its default of true, no commit is made when applying the
	 * patches leaves the architecture unchanged. The git-tag option cannot be combined with
	 * revision or timestamp, and an unknown architecture path is answered with 404.
	 */
	@POST
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.APPLICATION_XML)
	@Operation(
			summary = "Partially update the architecture components",
			description = "Updates or creates individual components in an existing architecture. Each " +
					"component in the request body replaces the complete sub-tree of the component " +
					"identified by its name. Missing parent components are created automatically.",
			tags = "Architecture",
			responses = {
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "The 'git-tag' parameter cannot be combined with 'revision' or 'timestamp'."),
					@ApiResponse(responseCode = "400", description = "The request body is not valid architecture XML, or a component in the patch cannot be merged into the existing architecture."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "Architecture at the given uniform path does not exist.")
			}
	)
	void updateArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions queryOptions,
			@Parameter(description = "The uniform path of the architecture to update") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue(
					"Imported new architecture") String message,
			@Parameter(description = "When true (default), no commit is created if the architecture is unchanged after applying the patches.")
			@QueryParam("skip-commit-if-unchanged") @DefaultValue("true") boolean skipCommitIfUnchanged,
			@RequestBody(required = true) String architectureXml
	)
			throws SolmeRioException;
}
