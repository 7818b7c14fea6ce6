/*
 * Serves the REST view of one element inside a Simulink model at a given commit. The single GET
 * handler resolves the requested path, loads and parses the model, then finds the sub-system,
 * chart or Stateflow node named in the query and turns it into UI data. For blocks it also gathers
 * signal labels, the opaque-library option and data types resolved for the usage context the
 * client passes. The handler assigns the shared history option field first, and the helper methods
 * read that field afterwards.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryContextDataTypeIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkQualifiedNameResolver;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.ui.StateflowTransitionUiData;

/** Displays Simulink models based on the data returned by {@link SimulinkBlockUIData}. */
@Path("api/projects/{project}/simulink/model/{uniformPath: .*}")
public class SimulinkModelService extends ApiBase {

	/** The prefix of all Simulink Block elements. */
	private static final String SIMULINK_BLOCK_PREFIX = "SimulinkBlock:";

	/**
	 * Commit-specific history access, assigned at the start of each request and read by loadModel
	 * and resolvePropagatedDataTypes; it must be set before either runs.
	 */
	private HistoryAccessOption historyAccessOption;

	/**
	 * Returns null when the sub-system name matches nothing in the model, or when the chart sits
	 * inside a MATLAB-function state or a truth table. It throws BadRequestException for unknown
	 * paths and unsupported element kinds, and InternalServerErrorException when a stored model
	 * cannot be parsed.
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(summary = "Get simulink model", description = "Returns the content for the specified view in a simulink model" +
			" (mdl and slx). The view can be the model itself, a subsystem, a Stateflow subchart, a Simulink Function node in Stateflow, ... .",
			tags = "Simulink", responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
					description = "The simulink model", content = @io.swagger.v3.oas.annotations.media.Content(schema = @io.swagger.v3.oas.annotations.media.Schema(
					implementation = SimulinkBlockData.class), mediaType = "application/json")))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(
		   maxAge = 1,
		   eTagContributors = {
				   AnalysisStateContributor.class,
				   RequestContributor.class,
				   SimulinkOpaqueLibrariesOptionContributor.class
		   }
	)
	public SimulinkUiDataBase getSimulinkModel(@PathParam("uniformPath") String uniformPath,
											   @QueryParam("sub-system")
											   @io.swagger.v3.oas.annotations.Parameter(description =
													   "Specifies the sub system (or sub chart) to be returned. If " +
															   "not set, the UI data for the model itself will be " +
															   "returned.")
											   @DefaultValue("")
											   String subSystem,
											   @QueryParam("usage-context-path")
											   @io.swagger.v3.oas.annotations.Parameter(description =
													   "Uniform path of the parent model that references the library " +
															   "being viewed. When set together with " +
															   "usage-context-block, the library's data types are " +
															   "resolved for that specific usage instead of the " +
															   "conflated cross-usage record.")
											   @DefaultValue("")
											   String usageContextPath,
											   @QueryParam("usage-context-block")
											   @io.swagger.v3.oas.annotations.Parameter(description =
													   "Id of the reference block in the parent model through which " +
															   "the library is viewed.")
											   @DefaultValue("")
											   String usageContextBlock,
											   @QueryParam("usage-context-signature")
											   @io.swagger.v3.oas.annotations.Parameter(description =
													   "Signature the parent model referencing the library is itself " +
															   "being viewed under (as returned in " +
															   "resolvedUsageSignature of the parent view). Threaded " +
															   "across descents so nested references into a shared " +
															   "intermediate library resolve to the correct per-usage " +
															   "record. Empty for a top-level or context-less view.")
											   @DefaultValue("")
											   String usageContextSignature,
											   @QueryParam("t")
											   @io.swagger.v3.oas.annotations.Parameter(description =
													   "Commit for which the data should be provided.")
											   UnresolvedCommitDescriptor commit)
			throws StorageException {

		// This must stay the first step, because every index opened below, including those opened
		// inside the helpers, reads this field.
		historyAccessOption = determineHistoryOptionExact(commit);
		// The sub-system parameter may carry the block element prefix, and the resolver is given
		// the name without it; an empty parameter selects the model itself.
		String subSystemQualifiedName = StringUtils.stripPrefix(subSystem, SIMULINK_BLOCK_PREFIX);

		// The client path may name an architecture element, so it is mapped to a single underlying
		// model path; only a unique match is accepted.
		Optional<String> resolvedPathOptional = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		String resolvedPath = resolvedPathOptional.orElseThrow(() -> new BadRequestException(
				"Unknown element: "
						+ uniformPath));
		// Any later lookups, such as signal labels and data types, are keyed by the resolved path
		// rather than the path from the request.
		SimulinkModel model = loadModel(resolvedPath);

		ParameterizedElement resolvedElement =
				SimulinkQualifiedNameResolver.findElementInModel(model, subSystemQualifiedName);
		// An unknown sub-system produces an empty response rather than an error.
		if (resolvedElement == null) {
			return null;
		}

		// Only block views need the model resolver, labels and data types; the Stateflow branches
		// below build their UI data from the element alone.
		if (resolvedElement instanceof SimulinkBlock resolvedBlock) {
			SimulinkModelResolver modelResolver =
					new SimulinkModelResolver(super.getProjectStorageSystem(), historyAccessOption);
			// Project options are opened with a null history option, unlike the commit-bound
			// indexes around it.
			ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
			SimulinkOpaqueLibrariesOption option = SimulinkOpaqueLibrariesOption.loadFromIndex(projectOptionIndex);
			SimulinkSignalLabelIndex signalLabelIndex =
					openProjectIndex(SimulinkSignalLabelIndex.class, historyAccessOption);
			SimulinkPropagatedSignalLabels propagatedSignalLabels =
					signalLabelIndex.getSignalLabels(resolvedPath);
			// The usage-context parameters select between per-usage and conflated data types; the
			// signature that was actually used travels back in the UI data so the client can send
			// it on the next descent.
			ResolvedDataTypesForView propagatedDataTypes =
					resolvePropagatedDataTypes(resolvedPath, usageContextPath, usageContextSignature, usageContextBlock);
			return new SimulinkBlockUIData(resolvedBlock, modelResolver, option.getOpaqueLibrariesPatternAsPredicate(),
					propagatedSignalLabels, propagatedDataTypes.dataTypes(), propagatedDataTypes.resolvedUsageSignature());
		} else if (resolvedElement instanceof StateflowNodeBase resolvedStateflowNode) {
			return new StateflowNodeUiData(resolvedStateflowNode);
		} else if (resolvedElement instanceof StateflowChart resolvedChart) {
			// Charts nested in MATLAB-function states or truth tables are skipped and produce an
			// empty response.
			if (elementUiNotImplemented(resolvedChart)) {
				return null;
			}
			return new SimulinkChartUiData(resolvedChart);
		} else {
			throw new BadRequestException(
					"Could not resolve path to a Stateflow or Simulink element. Found a " + resolvedElement.getClass() +
							", which can't be converted to UI display data.");
		}
	}

	/**
	 * Emits the propagated data types the view paints block labels from. When {@code usageContextPath} and
	 * {@code usageContextBlock} are set (the user entered this library through a named reference), the per-usage record
	 * under the signature the caller provided is looked up — falling back to the root-context signature for the first
	 * level of descent. Otherwise it falls back to the model's conflated cross-usage record, with a root-context
	 * signature reported back so the caller can keep threading for further descents.
	 */
	private ResolvedDataTypesForView resolvePropagatedDataTypes(String modelPath, String usageContextPath,
	                                                            String usageContextSignature, String usageContextBlock) throws StorageException {
		// Both the parent path and the reference block are required for a per-usage lookup; a
		// signature without them is ignored, and the conflated record is used.
		if (!StringUtils.isEmpty(usageContextPath) && !StringUtils.isEmpty(usageContextBlock)) {
			SimulinkLibraryContextDataTypeIndex libraryContextDataTypeIndex =
					openProjectIndex(SimulinkLibraryContextDataTypeIndex.class, historyAccessOption);
			// At the first descent from a top-level model the client has no signature yet, so the
			// root-context signature stands in for the parent's own context.
			String containingSignature = StringUtils.isEmpty(usageContextSignature)
					? SimulinkPropagationUtils.ROOT_CONTEXT_SIGNATURE : usageContextSignature;
			// The signature hash identifies the parent model, the context it is viewed under and
			// the reference block.
			String signatureHash =
					libraryContextDataTypeIndex.getSignature(usageContextPath, containingSignature, usageContextBlock);
			if (signatureHash != null) {
				SimulinkResolvedDataTypes perUsageDataTypes =
						libraryContextDataTypeIndex.getRecord(modelPath, signatureHash);
				// If the signature or its record is missing, control falls through to the
				// conflated record rather than failing.
				if (perUsageDataTypes != null) {
					return new ResolvedDataTypesForView(perUsageDataTypes, signatureHash);
				}
			}
		}
		SimulinkResolvedDataTypes conflated =
				openProjectIndex(SimulinkOutputDataTypeIndex.class, historyAccessOption).getResolvedDataTypes(modelPath);
		// Reporting the root-context signature for the conflated case lets the client keep passing
		// a signature to later descents.
		return new ResolvedDataTypesForView(conflated, SimulinkPropagationUtils.ROOT_CONTEXT_SIGNATURE);
	}

	/**
	 * Pairs the propagated data types emitted by the resolver with the signature under which they were looked up. The
	 * signature is echoed back to the client (as {@code resolvedUsageSignature} on the UI data) so the caller can thread
	 * it into the next descent.
	 */
	private record ResolvedDataTypesForView(SimulinkResolvedDataTypes dataTypes, String resolvedUsageSignature) {
	}

	/**
	 * Returns false for a top-level chart with no parent, and true only when the parent is a
	 * MATLAB-function state or a truth table.
	 */
	private static boolean elementUiNotImplemented(StateflowChart resolvedElement) {
		if (resolvedElement.getParent() == null) {
			return false;
		}

		if (resolvedElement.getParent() instanceof StateflowState &&
				((StateflowState) resolvedElement.getParent()).isMatlabFunction()) {
			return true;
		}

		return resolvedElement.getParent() instanceof StateflowTruthTable;

	}

	/**
	 * Uses the request's history option field, so it relies on getSimulinkModel having assigned
	 * that field first.
	 */
	private SimulinkModel loadModel(String uniformPath) throws StorageException {
		BinaryElementIndex index = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		Optional<SimulinkModel> model = new LazyModelLoader(index).getModelByUniformPath(uniformPath);

		if (model.isEmpty()) {
			// Stored content with no parsed model means a parse failure, which is reported as a
			// server error; no content at all means the path is unknown, which is a client error.
			if (index.getContent(uniformPath) != null) {
				throw new InternalServerErrorException("Model cannot be parsed: " + uniformPath);
			} else {
				throw new BadRequestException("Unknown element: " + uniformPath);
			}
		}

		return model.get();
	}

	/** Just an alias used for documentation purposes. */
	@io.swagger.v3.oas.annotations.media.Schema(oneOf = {
			SimulinkChartUiData.class,
			StateflowTransitionUiData.class,
			StateflowNodeUiData.class,
			SimulinkBlockUIData.class
	})
	public interface SimulinkBlockData {
	}

}
