/*
 * Runs the extraction phases named by the step parameter on added or changed token elements,
 * writes one result entry per phase and file, and then drops the results of deleted elements.
 * Phase classes are resolved from the required phases of all registered checks. Their required
 * context parameters are merged to choose which elements are handled. Elements are processed in
 * parallel batches, and each batch shares one context that is reset and cleared around every
 * single phase run.
 */
package com.melnevo.index.check;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;

/**
 * Runs the {@link IGlobalExtractionPhase}s that the enabled checks require on the changed files and stores their
 * results in the {@link CheckPhaseResultIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CheckPhaseProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The class names of the phases to run. */
	@StepParameter("phase.name")
	private List<String> phaseNames = new ArrayList<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		List<IGlobalExtractionPhase<?, ?>> phases = instantiatePhases();
		// This is the union over all phases: if any phase asks for hidden elements, hidden
		// elements are handled for every phase of this step.
		EnumSet<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		phases.forEach(phase -> parameters.addAll(phase.getRequiredContextParameters()));

		List<String> paths = new ArrayList<>(determineTokenElementsToAnalyze(parameters));
		executeInParallelBatches(paths, batch -> processBatch(batch, phases));

		// Only the phases run in this step lose results; for example, deleting one file with two
		// phases removes two keys.
		List<String> deletedPaths = determineDeletedElements();
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			resultIndex.removeResults(phase.getClass().getName(), deletedPaths);
		}
	}

	/** Creates the phases named by the parameter, found among the phases of the registered checks. */
	private List<IGlobalExtractionPhase<?, ?>> instantiatePhases() {
		// Keyed by class name, so a phase required by several checks appears only once.
		Map<String, Class<?>> phaseClassesByName = new HashMap<>();
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			checkInfo.getRequiredPhases().forEach(phase -> phaseClassesByName.put(phase.getName(), phase));
		}
		List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();
		for (String phaseName : phaseNames) {
			Class<?> phaseClass = phaseClassesByName.get(phaseName);
			// An unknown name is logged and skipped so the other phases still run; a class that
			// fails to instantiate throws instead and aborts the step.
			if (phaseClass == null) {
				LOGGER.error("Unknown check phase '{}'. Skipping it.", phaseName);
				continue;
			}
			phases.add(CheckContext.instantiatePhase(phaseClass));
		}
		return phases;
	}

	/** Runs the phases on the elements of the paths and stores their results. */
	private void processBatch(List<String> paths, List<IGlobalExtractionPhase<?, ?>> phases)
			throws StorageException {
		// Null entries from the index are dropped, so those paths get no setResults call at all.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(paths).stream().filter(Objects::nonNull)
				.toList();
		try (TokenElementContextBase context = new TokenElementContextBase()) {
			for (TokenElementInfo element : elements) {
				for (IGlobalExtractionPhase<?, ?> phase : phases) {
					// Called even for an empty result, which removes the stored entry, so a file
					// the phase no longer matches keeps no stale values.
					resultIndex.setResults(phase.getClass().getName(), element.getUniformPath(),
							runPhase(phase, element, context));
				}
			}
		}
	}

	/** Returns the values the phase extracts from the element (none if it does not apply to the element). */
	private List<? extends IExtractedValue<?>> runPhase(IGlobalExtractionPhase<?, ?> phase, TokenElementInfo element,
			TokenElementContextBase context) {
		if (!phase.getLanguages().contains(element.getLanguage()) || element.isFilteredCompletely()
				|| !elementIsHandledByCheckFramework(element)) {
			return List.of();
		}
		try {
			// The element is set before preparation, which reads the context's current language.
			CheckContext.reset(context, element);
			prepareContext(context, phase.getRequiredContextParameters());
			if (!isClangReadyForChecks(phase.getRequiredContextParameters(), context, phase.getClass(), element)) {
				return List.of();
			}
			return phase.extract(context);
		} catch (Exception e) {
			// Any failure yields an empty list, so one failing file does not stop the batch,
			// though its earlier results are then removed.
			LOGGER.error("Error executing check phase '{}' on '{}'. Skipping phase.", phase.getClass().getName(),
					element.getUniformPath(), e);
			return List.of();
		} finally {
			// Runs after early returns and exceptions too, so the next run starts from a cleared
			// context.
			context.clear();
		}
	}
}
