package com.melnevo.index.external.input;

import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Corrects the locations of findings in Simulink models: a finding names its block by the block id (its qualified
 * name), and the model that really contains this block may be another file than the uploaded path.
 */
public class SimulinkFindingLocationAdjuster {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index of the Simulink models of the project. */
	private final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Constructor. */
	public SimulinkFindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
	}

	/** Corrects the locations of the findings in Simulink models in place and returns the findings. */
	public List<DetachedFinding> correctSimulinkLocations(List<DetachedFinding> findings) {
		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation location
					&& SimulinkUtils.isSimulinkModelPath(location.getUniformPath())) {
				finding.setLocation(correctSimulinkLocation(location, simulinkModelInfoIndex));
			}
		}
		return findings;
	}

	/**
	 * Returns the location of the block in the model that contains it. The location is kept if its model contains the
	 * block, or if no (or no readable) model contains it.
	 */
	public static ElementLocation correctSimulinkLocation(QualifiedNameLocation location,
			SimulinkModelInfoIndex simulinkModelInfoIndex) {
		List<String> modelPaths;
		try {
			modelPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(location.getQualifiedName());
		} catch (StorageException e) {
			LOGGER.warn("Could not look up the model of block {}; keeping location {}", location.getQualifiedName(),
					location, e);
			return location;
		}
		if (modelPaths.isEmpty() || modelPaths.contains(location.getUniformPath())) {
			return location;
		}
		String modelPath = modelPaths.getFirst();
		return new QualifiedNameLocation(location.getQualifiedName(), modelPath, modelPath, location.isAbbreviated());
	}
}
