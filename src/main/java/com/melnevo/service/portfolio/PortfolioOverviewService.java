/*
 * Serves the REST endpoints that create, read, update and delete portfolio overview descriptors,
 * compute their data, and answer query autocompletion requests. Each request opens the global
 * indexes it needs through the base class. Descriptor changes are checked (entry query syntax,
 * unique visual and cell ids) before they are stored. Permission role assignments and
 * pre-computation jobs are then kept in step with the stored descriptors. Data requests resolve
 * entries only from the projects visible to the caller and hand them to a freshly built
 * orchestrator. Pre-computation is scheduled as an external maintenance job, and its status record
 * is marked as scheduled before the job is queued.
 */
package com.melnevo.service.portfolio;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.portfolio.PortfolioOverviewConfig;
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.PortfolioOverviewEntry;
import com.melnevo.index.portfolio.PortfolioOverviewIndex;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewCalculationStatus;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.index.portfolio.visuals.IPortfolioOverviewVisual;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.portfolio.calc.PortfolioEntryResolver;
import com.melnevo.service.portfolio.calc.PortfolioOverviewOrchestrator;
import com.melnevo.service.portfolio.calc.PortfolioOverviewOrchestratorFactory;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;
import com.melnevo.service.portfolio.calc.precompute.PortfolioPrecomputeTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * REST service managing {@link PortfolioOverviewDescriptor}s and computing their
 * {@link PortfolioOverviewDataResponse}.
 */
@Path("api/portfolio-overviews")
public class PortfolioOverviewService extends PortfolioServiceBase {

  /** Max entries included in a preview's pre-computation tier. */
  private static final int PREVIEW_PRECOMPUTE_ENTRY_LIMIT = 10;

  /** Maximum autocompletion suggestions returned per query. */
  private static final int MAX_AUTOCOMPLETE_SUGGESTIONS = 10;

  /** Get all portfolio overviews. */
  @GET
  @Operation(summary = "Get all portfolio overviews",
      description = "Retrieves all portfolio overviews the current user has access to.",
      tags = "Portfolio Overviews")
  @RequiresNoPermission(
      description = "No permissions needed, as the service will only return the portfolio overviews visible to the " +
          "current user.")
  public List<PortfolioOverviewEntry> getAllPortfolioOverviews() throws StorageException {
    PortfolioOverviewIndex index = openGlobalIndex(PortfolioOverviewIndex.class);
    // Only overviews the caller may VIEW are kept, and they are sorted by name. A stored
    // descriptor without an id makes requireNonNull throw rather than being skipped.
    List<PortfolioOverviewDescriptor> overviews = index.getAllPortfolioOverviews().stream()
        .filter(overview -> getPermissions().hasBasicPermission(EBasicPermissionScope.PORTFOLIO_OVERVIEWS,
            Objects.requireNonNull(overview.getId()).toString(), EBasicPermission.VIEW))
        .sorted(Comparator.comparing(PortfolioOverviewDescriptor::getName))
        .toList();
    return PortfolioOverviewEntry.fromDescriptors(overviews);
  }

  /** Get the portfolio overview with the given ID. */
  @GET
  @Path("{overviewId}")
  @Operation(summary = "Get portfolio overview", description = "Retrieves the portfolio overview identified by the " +
      "given ID.", tags = "Portfolio Overviews",
      responses = @ApiResponse(responseCode = "404", description = "No portfolio overview with given ID found."))
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.VIEW)
  public PortfolioOverviewDescriptor getPortfolioOverview(
      @Parameter(description = "ID of the portfolio overview.") @PathParam("overviewId") UUID overviewId)
      throws StorageException {
    // The edit, delete, trigger and status endpoints reuse this method as their existence check,
    // so an unknown id becomes a 404 there too.
    Optional<PortfolioOverviewDescriptor> overview =
        openGlobalIndex(PortfolioOverviewIndex.class).getPortfolioOverview(overviewId);
    if (overview.isEmpty()) {
      throw new NotFoundException("No portfolio overview with ID " + overviewId + " found.");
    }
    return overview.get();
  }

  /** Create a new portfolio overview. */
  @POST
  @Operation(summary = "Create portfolio overview", description = "Creates a new portfolio overview.",
      tags = "Portfolio Overviews")
  @RequiresGlobalPermission(EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS)
  public UUID createPortfolioOverview(PortfolioOverviewDescriptor overview) throws StorageException {
    // A client-supplied id is rejected, so callers can't pick or overwrite ids through POST.
    if (overview.getId() != null) {
      throw new BadRequestException(
          "The portfolio overview already has an ID. To update an existing overview use the PUT method.");
    }
    // Both checks run before generateId and storePortfolioOverview, so a rejected request leaves
    // nothing stored and no id assigned.
    validateQuery(overview.getConfig());
    validateVisualAndCellIds(overview.getConfig());
    overview.generateId();
    openGlobalIndex(PortfolioOverviewIndex.class).storePortfolioOverview(overview);
    // The id only exists after generateId, so the owner assignment and the job parameter must come
    // after storing.
    UUID id = Objects.requireNonNull(overview.getId());
    // The creator becomes owner, which grants them the VIEW, EDIT and DELETE checks used by the
    // other endpoints.
    getPermissions().createPermissionModifier()
        .makeCurrentUserOwner(EBasicPermissionScope.PORTFOLIO_OVERVIEWS, id.toString());
    // A new overview has no pre-computed cells yet, so a job is always scheduled on creation.
    schedulePrecompute(id, "Portfolio overview '" + overview.getName() + "' created");
    return id;
  }

  /** Update the portfolio overview with the given ID. */
  @PUT
  @Path("{overviewId}")
  @Operation(summary = "Update portfolio overview", description = "Updates an existing portfolio overview.",
      tags = "Portfolio Overviews",
      responses = @ApiResponse(responseCode = "404", description = "No portfolio overview with given ID found."))
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.EDIT)
  public void editPortfolioOverview(
      @Parameter(description = "ID of the portfolio overview.") @PathParam("overviewId") UUID overviewId,
      PortfolioOverviewDescriptor newValue) throws StorageException {
    // The existing descriptor is loaded before the store below, so its config still holds the
    // previous values needed for the validity comparison.
    PortfolioOverviewDescriptor existing = getPortfolioOverview(overviewId);
    // The body's id must equal the stored id under the path id. A body without an id fails this
    // check because it differs from the loaded id.
    if (!Objects.equals(existing.getId(), newValue.getId())) {
      throw new BadRequestException("The ID must not be changed for a portfolio overview.");
    }
    validateQuery(newValue.getConfig());
    validateVisualAndCellIds(newValue.getConfig());
    // The new descriptor is already persisted before the validity switch, so a later failure in
    // the switch does not undo the store.
    openGlobalIndex(PortfolioOverviewIndex.class).storePortfolioOverview(newValue);
    PortfolioOverviewConfig previousConfig = existing.getConfig();
    String schedulingReason = "Portfolio overview '" + newValue.getName() + "' edited";
    // Compares the new config with the previous one to decide whether the pre-computed cells can
    // be kept, must be replaced, or only need completing.
    PortfolioOverviewConfig.EPrecalculationValidity validity =
        newValue.getConfig().precalculationValidityAfter(previousConfig);
    switch (validity) {
      case QUERY_CHANGED -> {
        // The resolved entries changed: outdated pre-computed cells are dropped and recomputed.
        openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class).removeCells(overviewId);
        schedulePrecompute(overviewId, schedulingReason);
      }
      // Existing cells stay and a job is scheduled to fill in what the new config lacks.
      case DATA_INCOMPLETE -> schedulePrecompute(overviewId, schedulingReason);
      case DATA_STILL_VALID -> {
        // Existing pre-computed cells are still valid for the new config.
      }
      // Guards against enum values added later that this switch does not handle yet.
      default -> throw new AssertionError("Unhandled pre-calculation validity: " + validity);
    }
  }

  /** Delete the portfolio overview with the given ID. */
  @DELETE
  @Path("{overviewId}")
  @Operation(summary = "Delete portfolio overview", description = "Deletes the portfolio overview identified by the " +
      "given ID.", tags = "Portfolio Overviews",
      responses = @ApiResponse(responseCode = "404", description = "No portfolio overview with given ID found."))
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.DELETE)
  public void deletePortfolioOverview(
      @Parameter(description = "ID of the portfolio overview.") @PathParam("overviewId") UUID overviewId)
      throws StorageException {
    // The descriptor's own id is used from here on, and getPortfolioOverview also yields the 404
    // for unknown ids.
    PortfolioOverviewDescriptor overview = getPortfolioOverview(overviewId);
    UUID id = Objects.requireNonNull(overview.getId());
    // The descriptor, its pre-computed data and its role assignments are removed in that order.
    // Nothing here rolls back the earlier removals if a later step throws.
    openGlobalIndex(PortfolioOverviewIndex.class).removePortfolioOverview(id);
    openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class).remove(id);
    getPermissions().createPermissionModifier()
        .removeBasicRoleInstanceAssignments(EBasicPermissionScope.PORTFOLIO_OVERVIEWS, id.toString());
  }

  /** Computes the data of the saved portfolio overview with the given ID. */
  @GET
  @Path("{overviewId}/data")
  @Operation(summary = "Get portfolio overview data by ID",
      description = "Loads the saved portfolio overview descriptor and computes the overview data",
      tags = "Reporting")
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.VIEW)
  public PortfolioOverviewDataResponse getPortfolioOverviewData(
      @Parameter(description = "The portfolio overview ID.") @PathParam("overviewId") UUID overviewId)
      throws StorageException {
    // Looks the descriptor up directly rather than through getPortfolioOverview, so the 404
    // message here differs from the other endpoints.
    PortfolioOverviewIndex overviewIndex =
        getIndexLayer().openGlobalIndex(PortfolioOverviewIndex.class);
    Optional<PortfolioOverviewDescriptor> descriptor = overviewIndex.getPortfolioOverview(overviewId);
    if (descriptor.isEmpty()) {
      throw new NotFoundException("Portfolio overview not found: " + overviewId);
    }
    PortfolioOverviewDescriptor overview = descriptor.get();
    // Entries are resolved from the caller's visible projects only. Two users with different
    // project access can therefore see different data for the same overview.
    return buildOrchestrator().assemble(overview, resolveEntries(overview.getConfig()));
  }

  /**
   * Preview data for an unsaved configuration.
   */
  @POST
  @Path("preview")
  @Operation(summary = "Preview portfolio overview data",
      description = "Computes the portfolio overview data from an unsaved overview config",
      tags = "Reporting")
  @RequiresNoPermission(description = "Only projects visible to the user are shown in the overview")
  public PortfolioOverviewDataResponse getPortfolioOverviewPreview(
      @Parameter(description = "The portfolio overview config.") PortfolioOverviewConfig config) throws StorageException {
    // The config is not run through validateQuery or the id checks. A malformed query still
    // becomes a 400 through resolveEntries. The limit caps the preview's pre-computation tier at
    // 10 entries.
    return buildOrchestrator().assemblePreview(config, resolveEntries(config), PREVIEW_PRECOMPUTE_ENTRY_LIMIT);
  }

  /** Autocompletion for portfolio query fields (column names and "projectProperty" entries). */
  @GET
  @Path("entry-query/autocomplete")
  @Operation(
      summary = "Autocomplete portfolio entry query",
      description = "Returns autocompletion suggestions for the given query token, covering the available field names, "
          + "the projectProperty() function, and value suggestions for the projectId, projectName, entryName, "
          + "organizationPath, thresholdProfile, qualityGoal, and projectProperty fields.",
      tags = "Portfolio Overviews")
  @RequiresNoPermission(
      description = "Value suggestions (project ids/names, entry names, organization paths, project properties, "
          + "and threshold profiles) are derived only from the projects and configurations visible to the current "
          + "user; field names and quality-goal values are static.")
  public AutocompletionResult autocompletePortfolioEntryQuery(
      @Parameter(description = "Query token to generate suggestions for")
      @QueryParam("token") @DefaultValue("") String token) throws StorageException {
    // A new autocompleter is built for each request, and its suggestion suppliers read the current
    // user's visibility. With the default empty token, the base class decides what to suggest.
    PortfolioQueryAutocompleter autocompleter = new PortfolioQueryAutocompleter(
        loadVisibleSuggestions(), MAX_AUTOCOMPLETE_SUGGESTIONS);
    return autocompleter.getSuggestions(token);
  }

  /**
   * Triggers a one-off pre-computation for the portfolio overview with the given {@code overviewId}. The job
   * overwrites any previously stored pre-computed data.
   */
  @POST
  @Path("{overviewId}/precompute")
  @Operation(summary = "Trigger portfolio overview pre-computation",
      description =
          "Schedules a one-off pre-computation job for the given portfolio overview. The job overwrites any " +
              "previously stored pre-computed data.",
      tags = "Portfolio Overviews",
      responses = @ApiResponse(responseCode = "404", description = "No portfolio overview with given ID found."))
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.EDIT)
  public void triggerPortfolioOverviewPrecompute(
      @Parameter(description = "ID of the portfolio overview.") @PathParam("overviewId") UUID overviewId)
      throws StorageException {
    // Called only for its 404 on unknown ids; the result is discarded.
    getPortfolioOverview(overviewId);
    // The username goes into the scheduling reason so that manually triggered jobs can be told
    // apart from ones caused by create or edit.
    schedulePrecompute(overviewId,
        "Pre-computation manually triggered by user '" + getUser().getUsername() + "'");
  }

  /**
   * Returns whether a pre-computation job is currently queued or running for the given portfolio overview, or
   * whether the last one failed, plus the timestamp of the last completed calculation.
   */
  @GET
  @Path("{overviewId}/precompute-status")
  @Operation(summary = "Get portfolio overview pre-computation status",
      description =
          "Returns whether a pre-computation job is currently queued or running for the given portfolio " +
              "overview, or whether the last one failed, plus the timestamp of the last completed calculation.",
      tags = "Portfolio Overviews",
      responses = @ApiResponse(responseCode = "404", description = "No portfolio overview with given ID found."))
  @RequiresBasicPermission(scope = EBasicPermissionScope.PORTFOLIO_OVERVIEWS, entityPathParameter = "overviewId",
      permissions = EBasicPermission.VIEW)
  public PortfolioOverviewPrecomputeStatus getPortfolioOverviewPrecomputeStatus(
      @Parameter(description = "ID of the portfolio overview.") @PathParam("overviewId") UUID overviewId)
      throws StorageException {
    // Existence check only, so an unknown id yields a 404 rather than an empty status.
    getPortfolioOverview(overviewId);
    PortfolioOverviewCalculationStatus statusRecord =
        openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class).getStatus(overviewId);
    // Converts the stored record into the response type, including the scheduled mark set by
    // schedulePrecompute.
    return PortfolioOverviewPrecomputeStatus.from(statusRecord);
  }

  /**
   * Shared by create, edit and the manual trigger. It records the scheduled state first and then
   * queues the job, so a status request made right after scheduling already sees the job as
   * scheduled.
   */
  private void schedulePrecompute(UUID overviewId, String reason) throws StorageException {
    openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class)
        .markScheduled(overviewId);
    // The overview id is the job's only parameter, passed as a string. The trigger class receives
    // it through the descriptor and runs as a maintenance-project job.
    JobDescriptor descriptor = JobDescriptor.forMaintenanceProject()
        .withPrivilegedTrigger(PortfolioPrecomputeTrigger.class)
        .withSchedulingReason(reason)
        .withParameter(overviewId.toString())
        .build();
    ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), descriptor);
  }

  /**
   * A fresh orchestrator per request, bound to this request's index layer and parallel executor.
   */
  private PortfolioOverviewOrchestrator buildOrchestrator() throws StorageException {
    return PortfolioOverviewOrchestratorFactory.create(getIndexLayer(), getParallelTaskExecutor());
  }

  /**
   * Parses and resolves the config's entry query against the visible projects, using the parallel
   * executor.
   */
  private List<ResolvedPortfolioEntry> resolveEntries(PortfolioOverviewConfig config) throws StorageException {
    try {
      return new PortfolioEntryResolver(getIndexLayer(), getParallelTaskExecutor())
          .resolveFromProjects(config, getPortfolioVisibleProjects());
    } catch (QueryParsingException | QueryCompilationException e) {
      // Query syntax and compilation errors are client errors, so they become a 400 with the
      // original exception kept as the cause.
      throw invalidQueryException(e);
    }
  }

  /** Validates the entry query without resolving it; a malformed query is a client error. */
  private static void validateQuery(PortfolioOverviewConfig config) throws StorageException {
    // Only checks that the query parses and compiles. Nothing is resolved against projects, so it
    // works without project data.
    try {
      PortfolioEntryQuery.validate(config.getQuery());
    } catch (QueryParsingException | QueryCompilationException e) {
      throw invalidQueryException(e);
    }
  }

  /** Translates a malformed entry query into a client error response. */
  private static BadRequestException invalidQueryException(Exception cause) {
    // Returned rather than thrown so that callers can write "throw invalidQueryException(e)" and
    // the compiler sees that the branch ends.
    return new BadRequestException(PortfolioEntryQuery.invalidQueryMessage(cause.getMessage()), cause);
  }

  /**
   * Ensures visual ids are unique and that column ids and the cell ids of the visuals are all unique, as they share
   * one id space. Enforced at register/update time.
   */
  private static void validateVisualAndCellIds(PortfolioOverviewConfig config) {
    // For example, visuals with ids A, B, A give the duplicate set {A}, and the request fails with
    // a message listing A.
    Set<UUID> duplicateVisualIds = CollectionUtils.getDuplicates(
        CollectionUtils.map(config.getVisuals(), IPortfolioOverviewVisual::id));
    if (!duplicateVisualIds.isEmpty()) {
      throw new BadRequestException("Visual ids must be unique, but the portfolio overview uses these more than " +
          "once: " + StringUtils.concat(duplicateVisualIds, ", "));
    }
    // The cell id check runs only after the visual ids are unique. A config with both problems
    // therefore reports only the visual duplicates.
    Set<UUID> duplicateCellIds = CollectionUtils.getDuplicates(
        config.allCellIds());
    if (!duplicateCellIds.isEmpty()) {
      // Column ids and visual cell ids share one id space, so a column and a visual cell with the
      // same id also count as a duplicate here.
      throw new BadRequestException("Column ids and the cell ids of the visuals must all be unique, but the " +
          "portfolio overview computes these more than once: " + StringUtils.concat(duplicateCellIds, ", "));
    }
  }

  /**
   * Names of all threshold configurations the current user is allowed to reference: the built-in defaults plus the
   * persisted configurations visible to the user, filtered via
   * {@link PermissionFilterUtils#getVisibleMetricThresholdConfigurations}.
   */
  private List<String> loadVisibleThresholdProfileNames() throws StorageException {
    // The built-in default names come first and are always included, whatever the caller's
    // permissions. The list is copied into a new ArrayList so that the persisted names can be
    // appended.
    List<String> thresholdConfigurationNames = new ArrayList<>(
        MetricThresholdConfigurationDefaults.DEFAULT_THRESHOLD_CONFIGURATION_NAMES);
    MetricThresholdConfigurationIndex metricThresholdConfigurationIndex =
        openGlobalIndex(MetricThresholdConfigurationIndex.class);
    // The filter by the caller's permissions decides which persisted threshold configurations
    // contribute names.
    List<MetricThresholdConfiguration> visibleMetricThresholdConfigurations =
        PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(),
            metricThresholdConfigurationIndex);
    // Appended as-is without de-duplication, so a persisted name equal to a default name appears
    // twice.
    thresholdConfigurationNames.addAll(
        CollectionUtils.map(visibleMetricThresholdConfigurations,
            NamedConfigurableObjectBase::getName)
    );
    return thresholdConfigurationNames;
  }

  /**
   * Loads the visibility-filtered suggestion sets the autocompleter suggests values from, as lazy suppliers so
   * each is built only when the token's field actually needs it. The result set is re-established on every call,
   * so the autocompleter never caches state across requests.
   */
  private PortfolioQueryAutocompleter.VisibleSuggestions loadVisibleSuggestions() {
    // Method references and lambdas defer every load until the autocompleter calls get(). Each
    // get() re-runs the underlying query, and nothing is cached between calls.
    SupplierWithException<List<ProjectInfo>, StorageException> visibleProjects = this::getPortfolioVisibleProjects;
    // The entry-rows supplier calls visibleProjects.get() itself, so resolving rows also loads the
    // visible projects again. The threshold profile names come from
    // loadVisibleThresholdProfileNames with the same permission filtering.
    return new PortfolioQueryAutocompleter.VisibleSuggestions(visibleProjects,
        () -> new PortfolioEntryResolver(getIndexLayer(), getParallelTaskExecutor())
            .collectEntryRows(visibleProjects.get()),
        this::loadVisibleThresholdProfileNames);
  }
}
