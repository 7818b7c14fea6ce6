package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the processors that store the uploaded external analysis results, one per kind of import info. The
 * processors for findings, line coverage, test executions, testwise coverage and execution units are always present;
 * the analysis step registers further ones. The processors are step parameter objects, so their indexes are injected
 * with those of the step.
 */
public class ExternalAnalysisResultProcessorManager {

	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor = new ExternalAnalysisResultFindingsProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor = new ExternalAnalysisResultLineCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionProcessor = new ExternalAnalysisResultTestExecutionProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor testwiseCoverageProcessor = new ExternalAnalysisResultMultiFileRangeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultExecutionUnitProcessor executionUnitProcessor = new ExternalAnalysisResultExecutionUnitProcessor();

	/** The processors by the class of the import infos whose results they store, in registration order. */
	private final Map<Class<?>, ExternalAnalysisResultProcessorBase<?>> processorsByImportClass = new LinkedHashMap<>();

	/** Constructor. */
	public ExternalAnalysisResultProcessorManager() {
		register(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, testwiseCoverageProcessor);
		register(ExternalAnalysisImportInfoExecutionUnit.class, executionUnitProcessor);
	}

	/** Registers the processor for the results of the given import info class (replacing a former one). */
	public void register(Class<? extends ExternalAnalysisImportInfo<?>> importClass,
			ExternalAnalysisResultProcessorBase<?> processor) {
		processorsByImportClass.put(importClass, processor);
	}

	/** Returns all registered processors. */
	public Collection<ExternalAnalysisResultProcessorBase<?>> getAllProcessors() {
		return new ArrayList<>(processorsByImportClass.values());
	}

	/**
	 * Returns the processor for the results of the given import info class.
	 *
	 * @throws IllegalArgumentException if none is registered
	 */
	public ExternalAnalysisResultProcessorBase<?> getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo<?>> importClass) {
		ExternalAnalysisResultProcessorBase<?> processor = processorsByImportClass.get(importClass);
		if (processor == null) {
			throw new IllegalArgumentException("No processor registered for " + importClass.getSimpleName());
		}
		return processor;
	}

	/** Persists the results extracted by all processors and resets them. */
	public void persistAll(CommitDescriptor commit) throws StorageException {
		for (ExternalAnalysisResultProcessorBase<?> processor : processorsByImportClass.values()) {
			processor.persist(commit);
			processor.reset();
		}
	}
}
