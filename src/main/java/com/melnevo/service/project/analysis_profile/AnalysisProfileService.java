/*
 * Serves the REST endpoints under api/analysis-profiles that list, read, export, create, import,
 * update, validate and delete analysis profiles. Each profile lives in two global indexes: its
 * version history in AnalysisProfileVersionedIndex, which is the element type the base class
 * manages, and its current state in AnalysisProfileIndex. Writes go through
 * AnalysisProfileUtils.addNewAnalysisProfileVersion, which is handed both indexes and a user name
 * and message for the history entry. After a new profile's history exists, the current user is
 * made its owner, and deletion removes the history, the role assignments and then the current
 * entry. Usage info from AnalysisProfileInfoService decides whether a profile may be deleted and
 * which other profiles are validated with it.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroupDifference;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileHistoryVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicatorDifference;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import org.solmerio.engine.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The Web API for configuring analysis profiles
 */
@Path("api/analysis-profiles")
public class AnalysisProfileService
		extends ElementListServiceBase<AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory> {

	/**
	 * Returns names of all analysis profiles.
	 *
	 * @param languages if any languages are specified, the delivered analysis profiles support at least one of these
	 *                  languages.
	 */

	@GET
	@Operation(summary = "Get all analysis profile names", description = "Retrieves the names of all analysis profiles visible to the current user.", tags = {
			"Analysis profiles" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis profiles visible to current user.")
	public List<String> getAnalysisProfileNames(

			@Parameter(description = "If specified, only profiles that support at least one of the given languages are returned.") @QueryParam("language") Set<ELanguage> languages)
			throws StorageException {

		// An empty language set turns off the language filter; listElementNames also drops every
		// name the caller may not view.
		return listElementNames(languages);
	}

	/** Returns the analysis profile with the given name. */
	@GET
	@Path("{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile", description = "Retrieves the analysis profile identified by given name.", tags = {
			"Analysis profiles" }, responses = @ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist."))
	public AnalysisProfile getAnalysisProfile(@PathParam("analysisProfileName") String analysisProfile)
			throws StorageException {
		// The base class resolves the name to a version history (404 if absent); the history then
		// yields its current profile from the global storage system.
		return getElementWithExistsCheck(analysisProfile).getProfile(getGlobalStorageSystem());
	}

	/**
	 * Returns the metadata of the analysis profile with the given name.
	 */
	@GET
	@Path("{analysisProfileName}/metadata")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile metadata", description = "Retrieves the analysis profile identified by given name and returns its description, languages and tools.", tags = {
			"Analysis profiles" }, responses = @ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist."))
	public AnalysisProfileMetadata getAnalysisProfileMetadata(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		// Only four fields are copied into the metadata, so the profile's configuration stays out
		// of this response.
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName)
				.getProfile(getGlobalStorageSystem());
		return new AnalysisProfileMetadata(analysisProfile.getName(), analysisProfile.getDescription(),
				analysisProfile.getLanguages(), analysisProfile.getTools());
	}

	/** Returns the analysis profile with the given name. */
	@GET
	@Path("{analysisProfileName}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Exports the analysis profile", description = "Retrieves the analysis profile identified by given name.", tags = {
			"Analysis profiles" })
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The analysis profile as a JSON file download.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(type = "string", format = "binary"))),
			@ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist.") })
	public Response exportAnalysisProfile(@PathParam("analysisProfileName") String analysisProfileName)
			throws StorageException {
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName)
				.getProfile(getGlobalStorageSystem());
		// The profile name is made filesystem-safe before the fixed extension is appended, so
		// characters in the name cannot reach the Content-Disposition filename unchanged.
		String sanitizedFilename = FileSystemUtils.toSafeFilename(analysisProfileName) + ".tsanalysisprofile";
		// The profile is serialized together with EAnalysisProfileVersion.CURRENT_VERSION as the
		// format version of the downloaded file.
		return ResponseUtils.toFileDownload(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION, sanitizedFilename);
	}

	/** Deletes the analysis profile with the given name. */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.DELETE, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Delete analysis profile", description = "Deletes the analysis profile identified by the given name from the system.", tags = {
			"Analysis profiles" }, responses = {
			@ApiResponse(responseCode = "404", description = "Analysis profile identified by the given name does not exist."),
			@ApiResponse(responseCode = "400", description = "Can not delete analysis profile because existing project(s) still reference the profile (you might not be be able to see the project(s) due to lacking permissions).") })
	@Path("{analysisProfileName}")
	public void deleteAnalysisProfile(
			@Parameter(description = "Name of the analysis profile to delete") @PathParam("analysisProfileName") String analysisProfileName)
			throws StorageException {

		// Fails with 404 before anything is touched if no history exists under this name.
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory profileVersionHistory = getElementWithExistsCheck(
				analysisProfileName);

		AnalysisProfile analysisProfile = profileVersionHistory.getProfile(getGlobalStorageSystem());

		// The usage check runs before any removal, so a profile that is still referenced stays
		// fully intact and the caller gets a 400 explaining why.
		checkAnalysisProfileUnused(analysisProfile.getName());

		// Removes the version history and the role assignments through the deleteElement and
		// deletePermissions overrides further down.
		deleteElementAndPermissions(profileVersionHistory);

		// The current-profile entry is removed last, after the history is already gone as the
		// called method's name expects; the null check skips names with no current entry.
		AnalysisProfileIndex analysisProfileVersionIndex = openGlobalIndex(AnalysisProfileIndex.class);
		if (analysisProfileVersionIndex.getProfile(analysisProfileName) != null) {
			analysisProfileVersionIndex.deleteAfterHistoryHasBeenDeleted(analysisProfileName);
		}
	}

	/** Creates the given analysis profile. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Create analysis profile", description = "Creates a new analysis profile.", tags = {
			"Analysis profiles" }, responses = @ApiResponse(responseCode = "400", description = "Provided analysis profile could not be validated, or an analysis profile with the given name already exists."))
	public void createAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile newProfile)
			throws StorageException, InvalidAnalysisProfileException {
		// Validation comes first, so an invalid body never reaches the name check or the indexes.
		ProjectValidationUtils.validateAnalysisProfile(newProfile, getGlobalStorageSystem(), true);

		// Rejects a name that is already taken, which gives the documented 400 for duplicates
		// instead of silently adding a version to an existing profile.
		AnalysisProfileImportServiceUtils.checkProfileNameAvailable(newProfile.getName(), getGlobalStorageSystem());

		AnalysisProfileVersionedIndex analysisProfileVersionIndex = openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		// Writes the first version into the history and the current-profile index, attributed to
		// the calling user.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionIndex, analysisProfileIndex, newProfile,
				getUser().toString(), "Analysis Profile created", getGlobalStorageSystem());

		// The history is read back after the write because ownership is assigned to the stored
		// history; requireNonNull fails loudly if the write produced none.
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory analysisProfileVersionHistory = analysisProfileVersionIndex
				.getAnalysisProfileVersionHistory(newProfile.getName());

		createPermissions(Objects.requireNonNull(analysisProfileVersionHistory));
	}

	/**
	 * Returns null when the checked profiles have no findings; callers pass that null through so
	 * the endpoint answers 204.
	 */
	@Nullable
	private AnalysisProfileValidationResult validateAnalysisProfiles(List<AnalysisProfile> analysisProfiles,
			boolean validateTools) throws StorageException, InvalidAnalysisProfileException {
		return ProjectValidationUtils.validateAnalysisProfiles(analysisProfiles, serviceInfo.getGlobalStorageSystem(),
				validateTools);
	}

	/** Imports the given analysis profile. */
	@POST
	@Path("import")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresNoPermission(description = "Requires Create Analysis Profiles or the permission to edit analysis profiles when a profile with the same name already exists.")
	@Operation(summary = "Import analysis profile", description = "Imports an analysis profile.", tags = {
			"Analysis profiles" })
	@ApiResponse(responseCode = "400", description = "Provided analysis profile could not be validated or migrated.")
	public void importAnalysisProfile(
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary")))
			@FormDataParam("analysis-profile")  List<FormDataBodyPart> profiles)
			throws StorageException, MigrationException {
		// Each uploaded part is handled on its own with no rollback, so if a later part fails,
		// profiles written for earlier parts remain stored.
		for (FormDataBodyPart data : profiles) {
			AnalysisProfile analysisProfile = AnalysisProfileUtils
					.deserializeAnalysisProfile(data.getEntityAs(byte[].class), getGlobalStorageSystem());
			String analysisProfileName = analysisProfile.getName();

			// Whether the name already exists decides the permission: a new name needs the global
			// create permission, an existing one needs edit on that profile, and its import then
			// adds a version instead of failing.
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory existingAnalysisProfile = getElement(
					analysisProfileName);
			if (existingAnalysisProfile == null) {
				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
			} else {
				checkEditPermission(analysisProfileName);
			}
			// A Cppcheck variant configuration error becomes a 400 carrying the original message,
			// before anything is written.
			try {
				ProjectValidationUtils.validateCppcheckVariantConfiguration(analysisProfile);
			} catch (ProjectConfigurationException e) {
				throw new BadRequestException(e.getMessage(), e);
			}

			AnalysisProfileVersionedIndex analysisProfileVersionedIndex = openGlobalIndex(
					AnalysisProfileVersionedIndex.class);
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile, getUser().toString(), "Analysis Profile imported", getGlobalStorageSystem());

			// Only a newly created profile gets an owner; an existing profile keeps its current
			// role assignments.
			if (existingAnalysisProfile == null) {
				AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory analysisProfileVersionHistory = analysisProfileVersionedIndex
						.getAnalysisProfileVersionHistory(analysisProfileName);
				createPermissions(Objects.requireNonNull(analysisProfileVersionHistory));
			}
		}
	}

	/**
	 * Boolean form of the view check, used as a stream filter when listing names.
	 */
	private boolean hasViewPermission(String analysisProfileName) {
		return getPermissions().hasBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
	}

	/**
	 * Guard used by the endpoints whose annotation leaves the edit check to the method body.
	 */
	private void checkEditPermission(String analysisProfileName) {
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.EDIT);
	}

	/** Updates the given analysis profile. */
	@PUT
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@Operation(summary = "Update analysis profile", description = "Updates the analysis profile identified by the given name with the value in the request body.", tags = {
			"Analysis profiles" })
	@ApiResponse(responseCode = "400", description = "Provided analysis profile could not be validated.")
	public void updateAnalysisProfile(
			@Parameter(description = "A comment similar to git commit messages associated with the changes made in the analysis profile") @QueryParam("analysisProfileEditComment") String analysisProfileEditComment,
			@RequestBody(required = true) AnalysisProfile newProfile)
			throws StorageException, InvalidAnalysisProfileException {
		// The body is validated before the edit check, and the name taken from the body selects
		// which profile the caller must be allowed to edit.
		ProjectValidationUtils.validateAnalysisProfile(newProfile, getGlobalStorageSystem(), true);
		String analysisProfileName = newProfile.getName();
		checkEditPermission(analysisProfileName);

		// Opens the global storage system directly and reuses it for both indexes and the final
		// write, instead of calling getGlobalStorageSystem again.
		GlobalStorageSystem globalStorageSystem = serviceInfo.getIndexLayer().openGlobalStorageSystem();
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileIndex.class);

		// Runs before the user's version is stored, so whenever the profile already exists, the
		// history gets a system entry with newly added checks just before the user's entry.
		createNewCheckUpdateLogEntry(newProfile, analysisProfileName, analysisProfileVersionedIndex,
				analysisProfileIndex);

		// A null edit comment is passed through unchanged as the history message.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
				newProfile, getUser().toString(), analysisProfileEditComment, globalStorageSystem);
	}

	/**
	 * Validates the analysis profile provided with the request.
	 */
	@POST
	@Path("validate")
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@ApiResponse(responseCode = "204", description = "Analysis profile successfully validated without errors or warnings.")
	@Operation(summary = "Validate analysis profile", description = "Validates the analysis profile provided in the request body.", tags = {
			"Analysis profiles" })
	public @Nullable AnalysisProfileValidationResult validateAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile analysisProfile) throws StorageException {
		// The edit permission is required even though validation writes nothing.
		checkEditPermission(analysisProfile.getName());
		try {
			// This step catches if an analysis profile has tools that are not present
			validateAnalysisProfiles(List.of(analysisProfile), true);
			// The request's profile comes first, followed by stored profiles that share a project
			// with it. For example, if project P uses A and B and A is validated, the list is [A
			// from the request, B from the index].
			List<AnalysisProfile> profilesToValidate = Stream
					.concat(Stream.of(analysisProfile), getProfilesFromCommonCodeScopes(analysisProfile).stream())
					.toList();
			// A size of one means no other profile shares a code scope with this one, so there is
			// nothing to cross-check and the endpoint answers 204.
			if (profilesToValidate.size() <= 1) {
				return null;
			}
			// We have found several related analysis profiles that we should validate because they are related by a
			// common code scope.
			// This step catches if the metrics configuration between the analysis profiles are incompatible with
			// each other
			AnalysisProfileValidationResult analysisProfileValidationResult = validateAnalysisProfiles(
					profilesToValidate, false);
			// No findings across the related profiles also yields 204.
			if (analysisProfileValidationResult == null) {
				return null;
			}
			return analysisProfileValidationResult;
		} catch (StorageException | InvalidAnalysisProfileException e) {
			// Storage and validation exceptions are turned into a validation result, so the client
			// gets the problem in the response body rather than as an error status.
			return AnalysisProfileValidationResult.from(e);
		}
	}

	/**
	 * Get a list of analysis profiles that are referenced from a common code scope. These profiles should be validated
	 * to ensure that their metric settings don't have unsolvable conflicts with each other.
	 */
	@NonNull
	private Collection<AnalysisProfile> getProfilesFromCommonCodeScopes(AnalysisProfile newProfile)
			throws StorageException {
		// Returns an empty list when no project references the profile.
		AnalysisProfileUsageInfoWithProjects usageInfoForProfile = getUsageInfoForProfile(newProfile.getName());
		if (usageInfoForProfile == null) {
			return new ArrayList<>();
		}
		// The keys of the code-scope map are the ids of the projects that reference the profile;
		// their configurations name every profile each project uses.
		List<PublicProjectId> referencedProjects = new ArrayList<>(usageInfoForProfile
				.getCodeScopesByReferencedProjectIds().getKeys());
		List<ProjectConfiguration> projectConfigurations = ProjectConfigurationUtils
				.getProjectConfigurations(referencedProjects, getIndexLayer());
		// Keyed by name, so a profile used by several projects appears once. For example, P1 using
		// A and B and P2 using A, B and C give {B, C} when A is checked.
		Map<String, AnalysisProfile> relatedProfilesFromCodeScopes = new HashMap<>();
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			// The profile being checked is excluded by name, because the caller adds the request's
			// version of it rather than the stored one.
			List<String> relatedAnalysisProfileNames = projectConfiguration.getAnalysisProfileNames().stream()
					.filter(name -> !name.equals(newProfile.getName()))
					.toList();
			// Looks up the other profiles by name in the current-profile index, once per project
			// configuration.
			List<AnalysisProfile> relatedAnalysisProfiles = getIndexLayer()
					.openGlobalIndex(AnalysisProfileIndex.class)
					.getProfiles(relatedAnalysisProfileNames, true);
			relatedAnalysisProfiles.forEach(profile -> relatedProfilesFromCodeScopes.put(profile.getName(),profile));
		}
		return relatedProfilesFromCodeScopes.values();
	}

	/**
	 * Adds to the stored profile the checks that the incoming profile adds, and saves that as a
	 * separate version attributed to "[System]". It does nothing when no profile is stored under
	 * the name.
	 */
	private void createNewCheckUpdateLogEntry(AnalysisProfile newProfile, String analysisProfileName,
			AnalysisProfileVersionedIndex analysisProfileVersionedIndex, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		AnalysisProfile currentProfile = analysisProfileIndex.getProfile(analysisProfileName);
		if (currentProfile == null) {
			return;
		}

		// The difference is computed from the stored profile to the new one, so addedChecks lists
		// checks present only in the new profile.
		AnalysisProfileHistoryVersionComparison difference = AnalysisProfileEditVersionComparison
				.getAnalysisProfileComparison(currentProfile, newProfile);

		for (QualityIndicatorDifference indicatorDifference : difference.profileDifference()
				.qualityIndicatorDifference()) {
			for (AnalysisGroupDifference analysisGroupDifference : indicatorDifference.analysisGroupDifferences()) {
				// If the quality indicator was renamed we need to use the oldName to identify the old indicator
				String qualityIndicatorName = indicatorDifference.name();
				// After a rename, the stored profile still holds the indicator under its old name,
				// so the lookup needs that name.
				if (indicatorDifference.oldName() != null) {
					qualityIndicatorName = indicatorDifference.oldName();
				}

				// The group is taken from the stored profile, not the new one, so the system
				// version keeps every other stored setting unchanged.
				AnalysisGroup currentGroup = AnalysisProfileUtils.getAnalysisGroupByName(currentProfile,
						qualityIndicatorName, analysisGroupDifference.name());
				// Each entry is a pair: element 0 is the option key and element 1 is its value.
				for (String[] addedCheck : analysisGroupDifference.addedChecks()) {
					// Add every new check that is found
					currentGroup.setOptionValue(addedCheck[0], addedCheck[1]);
				}
			}
		}

		// This version is written whenever a stored profile exists, even if the loops above
		// changed nothing.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
				currentProfile, "[System]", "Profile updated by System (Newly available checks added)",
				getGlobalStorageSystem());
	}

	/** List names of all analysis profiles. */
	private List<String> listElementNames(Set<ELanguage> languages) throws StorageException {
		// Filters by language before the permission check. For example, with two languages
		// requested, a profile supporting one of them plus a third is kept, and a profile
		// supporting only the third is dropped.
		return openGlobalIndex(AnalysisProfileIndex.class).getAllProfiles().stream()
				.filter(profile -> languages.isEmpty()
						|| profile.getLanguages().stream().anyMatch(languages::contains))
				.map(NamedConfigurableObjectBase::getName)
				.filter(this::hasViewPermission)
				.toList();
	}

	/**
	 * The profile name is the storage key, so stored histories and permission entries are keyed by
	 * the same string.
	 */
	private static String getElementKey(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory element) {
		return element.analysisProfileName();
	}

	private void checkAnalysisProfileUnused(String analysisProfileName) throws StorageException {
		// A null result means no project references the profile, so deletion may go ahead.
		AnalysisProfileUsageInfoWithProjects usageInfo = getUsageInfoForProfile(analysisProfileName);
		if (usageInfo == null) {
			return;
		}
		// Visible referencing projects are named in the message, as comma-joined ids.
		if (!usageInfo.getCodeScopesByReferencedProjectIds().isEmpty()) {
			throw new BadRequestException(
					"Can not delete profile because the following projects still reference the profile: "
							+ StringUtils
							.concat(usageInfo.getCodeScopesByReferencedProjectIds().getKeys(), ","));
		}
		// If the caller cannot see every referencing project, deletion is still refused, with a
		// message that leaves out the hidden projects.
		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException(
					"Can not delete profile because there are projects referencing the profile, which "
							+ "you are not able to see because of your permissions. Please contact your administrator "
							+ "to resolve this situation.");
		}
	}

	/**
	 * Makes the current user owner under the analysis-profile scope, keyed by the profile name.
	 */
	@Override
	protected void createPermissions(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement)
			throws StorageException {
		this.getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES, newElement.analysisProfileName());
	}

	/**
	 * Removes only the version history; the current-profile entry is removed separately in
	 * deleteAnalysisProfile.
	 */
	@Override
	protected void deleteElement(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory elementToDelete)
			throws StorageException {
		getIndex().removeAnalysisProfileVersionHistory(getElementKey(elementToDelete));
	}

	/**
	 * Drops all role assignments for the profile's name under the analysis-profile scope.
	 */
	@Override
	protected void deletePermissions(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory deletedElement)
			throws StorageException {
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.ANALYSIS_PROFILES,
						deletedElement.analysisProfileName());
	}

	/**
	 * Returns null for an unknown name, which importAnalysisProfile uses to tell a new profile
	 * from an existing one.
	 */
	@Override
	protected AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory getElement(String elementName)
			throws StorageException {
		return getIndex().getAnalysisProfileVersionHistory(elementName);
	}

	/**
	 * The entry is written under the new element's name; oldElement is not consulted.
	 */
	@Override
	protected void updateElement(
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory oldElement,
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement)
			throws StorageException {
		getIndex().setAnalysisProfileVersionHistory(getElementKey(newElement), newElement);
	}

	/**
	 * Same write as the update, under the history's profile name.
	 */
	@Override
	protected void createElement(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement)
			throws StorageException {
		getIndex().setAnalysisProfileVersionHistory(getElementKey(newElement), newElement);
	}

	/**
	 * The index is opened again on every call rather than kept in a field.
	 */
	private AnalysisProfileVersionedIndex getIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileVersionedIndex.class);
	}

	@Nullable
	private AnalysisProfileUsageInfoWithProjects getUsageInfoForProfile(
			String analysisProfileName) throws StorageException {
		// Builds usage info for all profiles, using the caller's permissions, and then picks out
		// one; a profile no project references has no map entry, so null is returned.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService.getProjectsByProfile(
				openGlobalIndex(ProjectIndex.class), this.getPermissions(),
				true, serviceInfo.getIndexLayer());
		return projectsByProfile.get(analysisProfileName);
	}
}
