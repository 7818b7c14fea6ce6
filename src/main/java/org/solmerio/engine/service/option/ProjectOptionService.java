/*
 * Serves the REST endpoints under a project's options path: reading the option schema, listing all
 * options, and reading, editing or deleting one option. Each endpoint opens the project's option
 * index and hands it, with the project option registry and one category constant, to base-class
 * helpers. Edit and delete then call rateReviewsAnewIfBaseline. That method does nothing unless
 * the option is the code review baseline and the project has an element review upload index. When
 * both hold, it stores one review upload per branch and then schedules the element review change
 * synchronizer for the project.
 */
package org.solmerio.engine.service.option;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Project configuration services. */
@Path("api/projects/{project}/options")
public class ProjectOptionService extends OptionServiceBase {

	/** The category under which the readers of the project options look them up. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	/**
	 * Retrieves the project option schema.
	 */
	@GET
	@Path("schema")
	@Operation(summary = "Get schema", description = "Retrieves project option schema.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<OptionDescriptor> getOptionSchema() {
		// The schema comes from the registry singleton alone, so no project index is opened.
		return ProjectOptionRegistry.getInstance().getOptionDescriptors();
	}

	/**
	 * Retrieves all the project options.
	 */
	@GET
	@Operation(summary = "Get options", description = "Retrieves all available project options.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, IOption> getProjectOptions() throws StorageException {
		// Every endpoint here passes the same category constant, so options written by edit are
		// read back under the same category by this listing.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		return ProjectOptionRegistry.getInstance().getOptions(PROJECT_OPTION_CATEGORY, projectOptionIndex);
	}

	/**
	 * Retrieves a single project option.
	 * 
	 * @param optionId
	 *            the option id to retrieve
	 */
	@GET
	@Operation(
			summary = "Get option",
			description = "Retrieves the project option identified by the given name.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Unknown option name provided")
			},
			tags = "Project"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{optionId}")
	public IOption getSingleProjectOption(
			@Parameter(description = "Name of the option to retrieve.") @PathParam("optionId") String optionId)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The registry lets the helper resolve the option by name; the operation documents a 404
		// for an unknown name.
		return getSingleOption(PROJECT_OPTION_CATEGORY, optionId, projectOptionIndex,
				ProjectOptionRegistry.getInstance());
	}

	/**
	 * Edits the given project option.
	 */
	@PUT
	@Operation(
			summary = "Edit option",
			description = "Edits the specified project option",
			responses = {
					@ApiResponse(responseCode = "404", description = "No descriptor for option found."),
					@ApiResponse(responseCode = "400", description = "Could not parse the given option.")
			},
			tags = "Project"
	)
	@Path("{optionId}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void editProjectOption(
			@Parameter(description = "Name of the option to edit") @PathParam("optionId") String optionId,
			@Parameter(description = "If the option should be saved despite failing validation") @QueryParam("save-if-validation-fails") boolean saveIfValidationFails,
			@RequestBody(required = true) byte[] optionJson) throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// An absent save-if-validation-fails query parameter binds to false.
		editOption(ProjectOptionRegistry.getInstance(), optionJson, PROJECT_OPTION_CATEGORY, optionId,
				saveIfValidationFails, projectOptionIndex);
		// Runs only after editOption returns normally; if it throws, no re-rating is staged.
		rateReviewsAnewIfBaseline(optionId);
	}

	/**
	 * Deletes the given project option.
	 * 
	 * @param optionId
	 *            The name of the option to delete.
	 */
	@DELETE
	@Operation(
			summary = "Delete option",
			description = "Deletes the specified project option",
			tags = "Project"
	)
	@Path("{optionId}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void deleteProjectOption(
			@Parameter(description = "Name of the option to delete") @PathParam("optionId") String optionId)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		deleteOption(PROJECT_OPTION_CATEGORY, optionId, projectOptionIndex);
		// Deleting the baseline option also triggers re-rating, just like editing it.
		rateReviewsAnewIfBaseline(optionId);
	}

	/**
	 * If the option is the code review baseline of a project with review rating, stages the baseline change as review
	 * of {@link CodeReviewBaselineOption#CHANGE_ELEMENT} on each live branch and schedules the integration of the
	 * reviews, which rates all files anew.
	 */
	private void rateReviewsAnewIfBaseline(String optionId) throws StorageException {
		// The option id is checked first, so edits to any other option never query the project's
		// indexes.
		if (!CodeReviewBaselineOption.OPTION_ID.equals(optionId)
				|| !projectIndexExists(ElementReviewUploadIndex.INDEX_NAME)) {
			return;
		}
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class, null);
		// One timestamp is taken for all branches, so every staged commit descriptor carries the
		// same time.
		long now = DateTimeUtils.millisNow();
		// every analysed branch rates its files anew; the branches of requirements connectors hold no files
		Set<String> branches = CollectionUtils.filterToSet(openProjectIndex(ProjectRepositoryChangeIndex.class, null)
				.getRepositoryStatus().getLiveBranchNames(),
				branch -> !SpecItemIndex.isRequirementsManagementConnectorBranch(branch));
		// The default branch is always included, even if the connector filter would have removed
		// it; because the result is a set, a default branch that is already live appears only
		// once.
		branches.add(getDefaultBranchName());
		for (String branch : branches) {
			// Each upload records the acting user against the baseline change element with status
			// NONE.
			uploadIndex.setExternalUpload(new ElementReviewCommit(new CommitDescriptor(branch, now),
					getUser().getUsername(), CodeReviewBaselineOption.CHANGE_ELEMENT,
					ElementReviewCommit.EReviewStatus.NONE));
		}
		// A single synchronizer run is scheduled for the whole project after every branch has been
		// staged, not one run per branch.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(getIndexLayer(), getInternalProjectId(),
				TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
						EExternalUploadType.ELEMENT_REVIEW.getConnectorId()),
				SchedulingReason.of("Code review baseline changed"));
	}
}
