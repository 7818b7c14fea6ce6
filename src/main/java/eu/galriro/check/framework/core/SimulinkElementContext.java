package eu.galriro.check.framework.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Context for a Simulink Element, i.e. SLX or MDL models and SLDD dictionaries. */
public class SimulinkElementContext {

	/** Simulink data dictionaries that are referenced for the associated SLX or MDL model file. */
	List<SimulinkDataDictionary> referencedSimulinkDataDictionaries = new ArrayList<>();

	/** Simulink model for the current model file. */
	SimulinkModel simulinkModel;

	/** Simulink data dictionary for SLDD file. */
	SimulinkDataDictionary simulinkDataDictionary;

	/** Resolved Simulink data types for the current model. */
	SimulinkResolvedDataTypes simulinkDataTypes;

	/** Resolved Simulink dimensions for the current model. */
	SimulinkResolvedDimensions simulinkDimensions;

	/** Resolved Simulink signal labels for the current model. */
	SimulinkPropagatedSignalLabels simulinkSignalLabels;

	/** Returns the simulink model for the model file if any. */
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		// Empty when the element is not a model file or the model was not loaded; the fields are
		// package-private and filled in by code in this package.
		return Optional.ofNullable(simulinkModel);
	}

	/** Returns the simulink data dictionary for the SLDD file (if any). */
	public Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile() {
		// Set only for SLDD files, so a model file normally yields empty here.
		return Optional.ofNullable(simulinkDataDictionary);
	}

	/**
	 * Returns the data types for the signals of a Simulink model (if any).
	 */
	public Optional<SimulinkResolvedDataTypes> getSimulinkOutputDataTypesForModelFile() {
		return Optional.ofNullable(simulinkDataTypes);
	}

	/**
	 * Returns the resolved dimensions for the signals of a Simulink model (if any).
	 */
	public Optional<SimulinkResolvedDimensions> getSimulinkSignalTypeDimensionsForModelFile() {
		return Optional.ofNullable(simulinkDimensions);
	}

	/**
	 * Returns the propagated signal labels for the signals of a Simulink model (if any).
	 */
	public Optional<SimulinkPropagatedSignalLabels> getPropagatedSimulinkSignalLabelsForFile() {
		// Like the other resolved data, this may be absent even when a model is present.
		return Optional.ofNullable(simulinkSignalLabels);
	}
}
