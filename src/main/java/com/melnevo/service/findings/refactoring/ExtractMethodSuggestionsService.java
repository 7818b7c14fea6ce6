/*
 * Serves extract-method suggestions for one tracked finding at an exact commit. The finding is
 * looked up by id, then obtainMethod rebuilds the control flow graphs of the file that holds it
 * and picks the graph of the enclosing method, along with the class attributes around the finding.
 * determineExtractMethodSuggestions then runs the candidate determiner on that method, trims the
 * result and adds the method's line span. One HistoryAccessOption is shared by the findings index
 * and the content index, so the finding's location and the file text come from the same commit.
 */
package com.melnevo.service.findings.refactoring;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

@Path("api/projects/{project}/findings/{findingId}/extract-method-suggestions")
public class ExtractMethodSuggestionsService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Operation(summary = "Get refactoring suggestions", description = "Returns extract method refactoring suggestions for a given finding as a sorted list (best-first) of refactoring suggestions for the method with the given finding.", responses = {
			@ApiResponse(responseCode = "204", description = "No suggestions could be determined.") })
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RefactoringSuggestions getRefactoringSuggestions(
			@Parameter(description = "The finding for which to suggest possible refactorings") @PathParam("findingId") String findingId,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// Exact resolution means the commit must hold this finding exactly; the same option is
		// passed on to obtainMethod so both lookups agree.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);

		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		TrackedFinding finding = findingsIndex.getFinding(findingId);
		// An unknown id ends as a 404 here, before any parsing, whereas analysis failures further
		// down are only logged.
		if (finding == null) {
			throw new NotFoundException("No finding with id '" + findingId + "' found");
		}

		// Analysis failures are logged and give null, which the response description maps to 204
		// with no suggestions.
		try {
			Method method = obtainMethod(historyAccessOption, finding);
			return determineExtractMethodSuggestions(method, finding);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds the determiner from the method and the optional focus line, keeps the first
	 * numberOfCandidates candidates and wraps each one. No candidates gives an empty suggestion
	 * list with the method span, not null.
	 */
	private static RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
		ExtractMethodCandidatesDeterminer determiner = new ExtractMethodCandidatesDeterminer(method,
				determineLineNumberForNestingDepthFindings(finding));

		List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();

		// Show about one candidate per ten method lines, at least three, but never more than available
		int appropriateNumberOfCandidates = (int) (method.getLength() * 0.1);
		// Example: a 45-line method gives 4.5, truncated to 4, max keeps 4, and with only two
		// candidates min yields 2; a 20-line method gives 2, raised to 3.
		int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates, 3);
		int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());

		List<RefactoringSuggestion> suggestions = new ArrayList<>();
		// Candidates are taken in the determiner's order, which the API reports as best-first.
		for (int i = 0; i < numberOfCandidates; i++) {
			ExtractMethodCandidate candidate = candidates.get(i);
			suggestions.add(new RefactoringSuggestion(candidate));
		}

		// The span reported is that of the whole method entity, not of the finding, so suggestions
		// can be shown within the full method.
		int methodStartLine = method.getEntity().getStartLine();
		int methodEndLine = method.getEntity().getEndLine();

		return new RefactoringSuggestions(suggestions, methodStartLine, methodEndLine);
	}

	/**
	 * Only nesting-depth findings pass a focus line; -1 means no line is given.
	 */
	private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
		if (finding.getTypeId().equals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID)) {
			return TrackedFindingUtils.getStartLine(finding);
		}
		return -1;
	}

	/**
	 * Resolves the method that encloses the finding, together with its control flow graph and the
	 * class attributes in scope. It throws SolmeRioException when no graph can be built, and it
	 * fails its assertion when the file is missing at this commit.
	 */
	private Method obtainMethod(HistoryAccessOption historyAccessOption, TrackedFinding finding)
			throws SolmeRioException {

		String uniformPath = finding.getLocation().getUniformPath();
		// The content index is opened for the finding's own path with the caller's history option,
		// so the file version matches the finding.
		TokenElementIndex tokenElementIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());
		TokenElementInfo tokenElement = tokenElementIndex.getTokenElement(uniformPath);
		CCSMAssert.isNotNull(tokenElement, "Expected token element to exist: " + uniformPath);

		List<ShallowEntity> shallowEntities = tokenElement.getRawShallowEntities();

		// The finding's line range drives the class lookup below, while the graph choice is left
		// to TrackedFindingUtils using the finding itself.
		int findingStartLine = TrackedFindingUtils.getStartLine(finding);
		int findingEndLine = TrackedFindingUtils.getEndLine(finding);

		// Class entities around the finding's lines supply the attributes treated as global
		// variables for the method.
		List<ShallowEntity> classEntities = ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine,
				findingEndLine);
		List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);

		List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);

		// The graph list is reversed before the method lookup, so when several graphs match, the
		// one found first comes from the end of the original order.
		Collections.reverse(graphs);
		ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);

		// Assumes the chosen graph holds at least one method entity; otherwise get(0) throws.
		ShallowEntity methodEntity = ShallowEntityTraversalUtils
				.listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD).get(0);

		return new Method(methodEntity, globalVariables, methodCfg);
	}

	/**
	 * Graphs are built from the shallow entities of the whole file, not only the finding's method;
	 * the method is picked from this list afterwards.
	 */
	private static List<ControlFlowGraph> getControlFlowGraphs(TokenElementInfo tokenElement,
			List<ShallowEntity> shallowEntities) throws SolmeRioException {
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(tokenElement.getLanguage(),
				tokenElement.getUniformPath(), shallowEntities, false);

		// An empty list becomes a SolmeRioException so the service answers with no suggestions.
		if (graphs.isEmpty()) {
			throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement "
					+ tokenElement.toString() + " and shallowEntities " + shallowEntities.toString());
		}

		return graphs;
	}
}
