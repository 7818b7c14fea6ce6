/*
 * Serves a REST resource that lists, creates, updates and deletes external storage backends, which
 * are kept in a global ExternalStorageBackendIndex. The public endpoints check the feature toggle
 * and then call helpers inherited from ElementListServiceBase. The overridden methods supply those
 * helpers with lookup, storage and permission handling. ExternalStorageBackendData converts
 * between the JSON form and the internal S3 or file system configuration, in both directions.
 * Every instance shares the static shouldCheckConnection flag, which decides whether saving a
 * backend also tests a live connection. A normal deletion refuses backends still in use, while a
 * forced deletion first clears every reference to the backend.
 */
package com.melnevo.service.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import org.solmerio.engine.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** REST API endpoints to modify external storage backends. */
@Path("api/external-storage-backends")
public class ExternalStorageService
		extends ElementListServiceBase<ExternalStorageService.ExternalStorageBackendData> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Query parameter that binds to the skipValidation argument of the DELETE endpoint; when the
	 * parameter is absent, JAX-RS passes false.
	 */
	private static final String FORCE_DELETION_PARAMETER_NAME = "force-deletion";

	/**
	 * Static, so disabling it affects every instance of the service until the resource returned by
	 * disableConnectionCheck is closed.
	 */
	private static boolean shouldCheckConnection = true;

	/** Disable checking connections for the lifetime of the returned resource */
	@VisibleForTesting
	public static AutoCloseable disableConnectionCheck() {
		shouldCheckConnection = false;
		// Closing the resource always sets the flag back to true, whatever it was before the call.
		return () -> shouldCheckConnection = true;
	}

	@GET
	@Operation(summary = "Get all external storages", description = "Retrieves all available external storages.", tags = "External Storage Backends")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return backends visible to current user.")
	public List<ExternalStorageBackendData> getAllExternalStorageBackends() throws StorageException {
		// With the toggle on, listing returns an empty list, while the mutating endpoints throw
		// NotAllowedException through checkOverwriteFeatureToggle.
		if (isOverwriteFeatureToggleEnabled()) {
			return CollectionUtils.emptyList();
		}
		// The backends are first filtered by the caller's permissions and then converted one by
		// one into the data model, so hidden backends never reach the response.
		return CollectionUtils.map(PermissionFilterUtils.getVisibleExternalStorageBackends(getPermissions(),
				openGlobalIndex(ExternalStorageBackendIndex.class)), ExternalStorageBackendData::fromInternalObject);
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, permissions = EBasicPermission.DELETE, entityPathParameter = "externalStorageBackendName")
	@Operation(summary = "Delete external storages", description = "Deletes the external storages identified by the given name from the system", tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "404", description = "External storages identified by the given name do not exist in the system."),
			@ApiResponse(responseCode = "400", description = "External storages identified by the given name are used by at least one existing project."),
			@ApiResponse(responseCode = "400", description = "External storages identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Update of external storages rejected due to project validation error."), })
	@Path("{externalStorageBackendName}")
	public void deleteExternalStorageBackend(
			@Parameter(description = "Name of the external storage to delete") @PathParam("externalStorageBackendName") String externalStorageBackendName,
			@Parameter(description = "Force deletion of the external storage.") @QueryParam(FORCE_DELETION_PARAMETER_NAME) boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The toggle is checked before any index lookup, so a server where storage is not
		// configurable never reads or changes the backend index.
		checkOverwriteFeatureToggle();
		ExternalStorageBackendData externalStorageBackend = getElementWithExistsCheck(externalStorageBackendName);
		// When force-deletion is set, the usage checks are replaced by clearing the global default
		// and the project references before the backend is removed.
		deleteExternalStorageBackendWithValidation(externalStorageBackend, skipValidation);

	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS)
	@Operation(summary = "Create external storage", description = "Creates new external storage.", tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "400", description = "Storage name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not reference existing credentials."),
			@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided storage is null or empty.")
	})
	public void createExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue) throws StorageException {
		checkOverwriteFeatureToggle();
		createElementAndPermissions(newValue);
	}

	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, permissions = EBasicPermission.EDIT, entityPathParameter = "externalStorageBackendName")
	@Operation(summary = "Update external storages", description = "Updates the external storage identified by the given name with the value in the request body.", tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "400", description = "No storage with the given name exists."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not reference existing credentials."),
			@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Storage name in the provided external storage is different from the name in the existing backend.")
	})
	@Path("{externalStorageBackendName}")
	public void updateExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue,
			@Parameter(description = "Name of the external storage which should be updated.") @PathParam("externalStorageBackendName") String externalStorageBackendName)
			throws StorageException {
		checkOverwriteFeatureToggle();
		// The name comes from the path. The body's own name is compared with it only later, inside
		// updateElement.
		ExternalStorageBackendData externalStorageBackendData = getElement(externalStorageBackendName);

		// A missing backend is answered with 400 rather than 404, as the endpoint's declared
		// responses state.
		if (externalStorageBackendData == null) {
			throw new BadRequestException("No storage with the name '" + externalStorageBackendName + "' exists.");
		}
		updateElement(externalStorageBackendData, newValue);
	}

	@Override
	protected void createPermissions(ExternalStorageBackendData newElement) throws StorageException {
		// The creating user becomes owner in the external storage scope, keyed by the backend
		// name; deletePermissions removes assignments under the same key.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(
				EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, newElement.externalStorageBackendName);
	}

	@Override
	protected @Nullable ExternalStorageBackendData getElement(String elementName) throws StorageException {
		// Scans every stored backend and matches id() against the requested name. It returns null
		// when nothing matches, which the PUT endpoint turns into a 400.
		return openGlobalIndex(ExternalStorageBackendIndex.class).getAllExternalStorageBackends().stream()
				.filter(externalStorage -> externalStorage.id().equals(elementName))
				.findFirst().map(ExternalStorageBackendData::fromInternalObject).orElse(null);
	}

	@Override
	protected void deleteElement(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		// The index receives a configuration rebuilt from the data model, not the object it stored
		// originally.
		openGlobalIndex(ExternalStorageBackendIndex.class)
				.deleteExternalStorageBackend(externalStorageBackend.toInternalObject());
	}

	@Override
	protected void deletePermissions(ExternalStorageBackendData externalStorageBackendData) throws StorageException {
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, externalStorageBackendData.externalStorageBackendName);
	}

	@Override
	protected void updateElement(ExternalStorageBackendData oldExternalStorageBackend,
								 ExternalStorageBackendData newExternalStorageBackend)
			throws StorageException, BadRequestException {
		// Renaming is rejected. For example, PUT on "a" with a body named "b" fails with 400 even
		// though backend "a" exists.
		if (!oldExternalStorageBackend.externalStorageBackendName
				.equals(newExternalStorageBackend.externalStorageBackendName)) {
			throw new BadRequestException(
					"External storages can't be renamed. Delete old external storage and create a new one instead.");
		}
		// An update goes through the same path as creation, so the new configuration is validated
		// and connection-tested again before setExternalStorageBackend stores it.
		createElement(newExternalStorageBackend);
	}

	@Override
	protected void createElement(ExternalStorageBackendData newExternalStorageBackend)
			throws StorageException, BadRequestException {
		// The conversion turns null strings into empty ones, so validation always sees "" instead
		// of null for missing credentials, bucket, prefix or path.
		IExternalStorageConfiguration actualExternalStorageBackend = newExternalStorageBackend.toInternalObject();
		validateExternalStorageBackend(actualExternalStorageBackend);
		openGlobalIndex(ExternalStorageBackendIndex.class).setExternalStorageBackend(actualExternalStorageBackend);

		LOGGER.info("Successfully created or updated: {}.", actualExternalStorageBackend);
	}

	/**
	 * Validates the storage configuration and, unless disabled, tests the connection to the storage.
	 *
	 * @throws BadRequestException if the configuration is invalid or the storage cannot be reached
	 */
	private void validateExternalStorageBackend(IExternalStorageConfiguration newExternalStorageBackend)
			throws BadRequestException, StorageException {
		// Only a leading "/" is rejected. "/uploads" fails, while "uploads/x" and an empty prefix
		// pass this check.
		if (StringUtils.startsWithOneOf(newExternalStorageBackend.uploadPathPrefix(), "/")) {
			throw new BadRequestException("The upload path prefix can't have a leading slash (\"/\").");
		}
		// The same account index is passed to validate and to createClient, so both read the same
		// account data.
		ExternalAccountIndex externalAccountIndex = openGlobalIndex(ExternalAccountIndex.class);
		try {
			newExternalStorageBackend.validate(externalAccountIndex);
			// When the flag is cleared by disableConnectionCheck, the configuration is still
			// validated, but no client is built and nothing is contacted.
			if (shouldCheckConnection) {
				// The server option index is opened only when a connection test will actually run.
				ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
				newExternalStorageBackend.testConnection(
						storage -> storage.createClient(externalAccountIndex, serverOptionIndex));
			}
		} catch (ConnectorValidationException e) {
			// Invalid configurations and failed connection tests are turned into a 400, so an
			// unreachable or misconfigured storage is never saved.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private void deleteExternalStorageBackendWithValidation(ExternalStorageBackendData externalStorageBackend, boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		if (!skipValidation) {
			// Errors are collected from both checks before anything is thrown, so one response
			// reports every reason the deletion is blocked.
			ListMap<String, String> errorsByProject = new ListMap<>();
			validateNotGlobalDefaultStorageBackend(externalStorageBackend, errorsByProject);
			validateNotUsedByAnyProjects(externalStorageBackend, errorsByProject);
			if (!errorsByProject.isEmpty()) {
				// The 400 body maps each key to an array of messages. For a backend that is the
				// global default and is used by project P, it holds the global default key and the
				// key "P", each with one message.
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		} else {
			// In the forced branch, the global default is reset before the projects are refreshed,
			// and both happen before the backend is removed.
			resetGlobalDefault(externalStorageBackend);
			resetAffectedProjects(externalStorageBackend);
		}
		// Reached either after validation found no errors or after the forced reset; a non-empty
		// error map throws before this line.
		deleteElementAndPermissions(externalStorageBackend);
	}

	private void validateNotUsedByAnyProjects(ExternalStorageBackendData externalStorageBackend, ListMap<String, String> errorsByProject)
			throws StorageException {
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		for (PublicProjectId project : affectedProjects.getKeys()) {
			// One entry per affected project, keyed by the project's primary public id rendered as
			// a string.
			errorsByProject.add(project.toString(), "External storage is used by this project.");
		}
	}

	private void validateNotGlobalDefaultStorageBackend(ExternalStorageBackendData externalStorageBackend, ListMap<String, String> errorsByProject)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);
		// The comparison is by backend name. An unset option gives an empty Optional, which never
		// matches.
		if (globalDefaultStorageBackend.isPresent() && Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			errorsByProject.add("All Projects (Global Default)", "External storage is used as global default.");
		}
	}

	private static Optional<String> getGlobalDefaultStorageBackend(ServerOptionIndex optionIndex) throws StorageException {
		// The option is read under the scope "server" and the name
		// "default-external-storage-backend". If the option is missing or its field is null, the
		// result is an empty Optional.
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption("server",
				"default-external-storage-backend", null, ExternalStorageBackendOption.class,
				optionIndex)).map(option -> option.defaultExternalStorageBackend);
	}

	private void resetAffectedProjects(ExternalStorageBackendData externalStorageBackend)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// One ProjectCreator, bound to the current user's name and the PROJECT_CREATION reason, is
		// reused to refresh every affected project.
		ProjectCreator projectCreator = new ProjectCreator(this.getIndexLayer(), getUser().getUsername(), ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		for (ProjectConfiguration projectConfiguration : affectedProjects.getValues()) {
			// Clearing the backend on the configuration object alone changes nothing stored; the
			// refresh on the next line applies the change to the project.
			projectConfiguration.setExternalStorageBackend(null);
			projectCreator.refreshProject(projectConfiguration, false, false, true, false);
		}
	}

	private void resetGlobalDefault(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);
		if (globalDefaultStorageBackend.isPresent() && Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// Overwrites the option with a newly constructed ExternalStorageBackendOption under
			// the combined key "server:default-external-storage-backend", which is the same scope
			// and name that getGlobalDefaultStorageBackend reads.
			serverOptionIndex.setOption("server:default-external-storage-backend", new ExternalStorageBackendOption());
		}
	}

	private ListMap<PublicProjectId, ProjectConfiguration> getAffectedProjects(ExternalStorageBackendData externalStorage) throws StorageException {
		// Loads the configuration of every project to find users of the backend, so the cost grows
		// with the number of projects on the server.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = new ListMap<>();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects that are being deleted are skipped, so they neither block a deletion nor
			// get refreshed by a forced one.
			if (projectInfo.isDeleting()) {
				continue;
			}
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectInfo, getIndexLayer());
			// Matches by backend name with Objects.equals, so projects whose configured backend is
			// null never match.
			if (Objects.equals(configuration.getExternalStorageBackend(), externalStorage.externalStorageBackendName)) {
				affectedProjects.add(projectInfo.getPrimaryPublicId(), configuration);
			}
		}

		return affectedProjects;
	}

	private static void checkOverwriteFeatureToggle() throws NotAllowedException {
		if (isOverwriteFeatureToggleEnabled()) {
			// NotAllowedException answers with HTTP 405, which marks the whole resource as
			// unavailable while the toggle is on.
			throw new NotAllowedException("External storage is not configurable on this server.");
		}
	}

	private static boolean isOverwriteFeatureToggleEnabled() {
		return EFeatureToggle.OVERWRITE_EXTERNAL_STORAGE.isEnabled();
	}

	/** Model of one external storage backend: an S3 bucket or a directory of the server's file system. */
	public static final class ExternalStorageBackendData {

		/**
		 * These constants are shared by the field annotations and the creator parameters, so the
		 * JSON names used for reading and writing stay identical.
		 */
		private static final String EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY = "externalStorageBackendName";
		private static final String TYPE_PROPERTY = "type";
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String REPOSITORY_OR_BUCKET_NAME_PROPERTY = "repositoryOrBucketName";
		private static final String PATH_PROPERTY = "path";
		private static final String USE_S3_CREDENTIALS_PROCESS_PROPERTY = "useS3CredentialsProcess";
		private static final String UPLOAD_PATH_PREFIX_PROPERTY = "uploadPathPrefix";

		/** The kinds of external storages. */
		public enum EStorageType {

			/** A bucket of an S3 compatible object storage. */
			S3,

			/** A directory of the server's file system. */
			FILE_SYSTEM
		}

		@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY)
		public final String externalStorageBackendName;

		@JsonProperty(TYPE_PROPERTY)
		public final EStorageType type;

		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final @Nullable String credentialsName;

		@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY)
		public final @Nullable String repositoryOrBucketName;

		@JsonProperty(PATH_PROPERTY)
		public final @Nullable String path;

		@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY)
		public final @Nullable String uploadPathPrefix;

		@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY)
		public final boolean useS3CredentialsProcess;

		/**
		 * A missing type means S3, the only kind of storage older clients know. Properties that do not apply to the
		 * type are ignored.
		 */
		@JsonCreator
		public ExternalStorageBackendData(
				@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY) String externalStorageBackendName,
				@JsonProperty(TYPE_PROPERTY) @Nullable EStorageType type,
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) @Nullable String credentialsName,
				@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY) @Nullable String repositoryOrBucketName,
				@JsonProperty(PATH_PROPERTY) @Nullable String path,
				@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY) @Nullable String uploadPathPrefix,
				@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY) boolean useS3CredentialsProcess) {
			this.externalStorageBackendName = externalStorageBackendName;
			// For example, a request body without "type" but with a bucket and credentials is
			// treated as an S3 backend.
			this.type = Objects.requireNonNullElse(type, EStorageType.S3);
			this.credentialsName = credentialsName;
			this.repositoryOrBucketName = repositoryOrBucketName;
			this.path = path;
			this.uploadPathPrefix = uploadPathPrefix;
			this.useS3CredentialsProcess = useS3CredentialsProcess;
		}

		/** Creates the model of the given storage configuration. */
		public static ExternalStorageBackendData fromInternalObject(IExternalStorageConfiguration configuration) {
			// The switch names no default branch, so these two cases must cover every
			// implementation that IExternalStorageConfiguration permits.
			return switch (configuration) {
			// S3 backends leave path null in the model.
			case S3ExternalStorageConfiguration s3 -> new ExternalStorageBackendData(s3.name(), EStorageType.S3,
					s3.credentialsName(), s3.bucketName(), null, s3.uploadPathPrefix(), s3.useS3CredentialsProcess());
			// File system backends leave credentials, bucket and upload prefix null and report
			// useS3CredentialsProcess as false.
			case FileSystemExternalStorageConfiguration fileSystem -> new ExternalStorageBackendData(
					fileSystem.name(), EStorageType.FILE_SYSTEM, null, null, fileSystem.path(), null, false);
			};
		}

		/** Builds the storage configuration, which is used both for validation and for storage. */
		public IExternalStorageConfiguration toInternalObject() {
			// Only the properties of the chosen type are used. A path sent with an S3 backend, or
			// credentials sent with a file system backend, is dropped here.
			return switch (type) {
			case S3 -> new S3ExternalStorageConfiguration(externalStorageBackendName,
					StringUtils.emptyIfNull(credentialsName), StringUtils.emptyIfNull(repositoryOrBucketName),
					StringUtils.emptyIfNull(uploadPathPrefix), useS3CredentialsProcess);
			// A file system backend sent without a path is built with an empty path, which
			// validation then sees.
			case FILE_SYSTEM -> new FileSystemExternalStorageConfiguration(externalStorageBackendName,
					StringUtils.emptyIfNull(path));
			};
		}
	}
}
