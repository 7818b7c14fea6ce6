package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utility methods for buses, whose types are defined in Simulink data dictionaries. */
public final class SimulinkBusUtils {

	/** The prefix of bus data types. */
	private static final String BUS_PREFIX = "Bus: ";

	private SimulinkBusUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Finds the bus element for a signal name within the bus. The name may be a dotted path into nested buses, e.g.
	 * "a.b" names element "b" of the bus that is the type of element "a".
	 */
	public static Optional<SimulinkBusElement> determineBusElement(String signalName, SimulinkBus bus,
			List<SimulinkDataDictionary> dictionaries) {
		String[] parts = signalName.trim().split("\\.");
		SimulinkBus currentBus = bus;
		SimulinkBusElement element = null;
		for (String part : parts) {
			if (currentBus == null) {
				return Optional.empty();
			}
			element = currentBus.getElement(part).orElse(null);
			if (element == null) {
				return Optional.empty();
			}
			currentBus = findBus(element.getDataType(), dictionaries).orElse(null);
		}
		return Optional.ofNullable(element);
	}

	/**
	 * Returns for each output signal of the bus selector the selected bus element (empty if it is not found); an
	 * empty list if the input bus type is not defined in the dictionaries.
	 */
	public static List<Optional<SimulinkBusElement>> determineAllBusElementsInOutputSignals(SimulinkBlock busSelector,
			String inputDataType, List<SimulinkDataDictionary> dictionaries) {
		Optional<SimulinkBus> bus = findBus(inputDataType, dictionaries);
		if (bus.isEmpty()) {
			return Collections.emptyList();
		}
		List<Optional<SimulinkBusElement>> result = new ArrayList<>();
		for (String signalName : getOutputSignalNames(busSelector)) {
			result.add(determineBusElement(signalName, bus.get(), dictionaries));
		}
		return result;
	}

	/** Returns the names of the signals a bus selector outputs (parameter "OutputSignals"). */
	public static List<String> getOutputSignalNames(SimulinkBlock busSelector) {
		String outputSignals = busSelector.getParameter("OutputSignals");
		if (StringUtils.isEmpty(outputSignals)) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		for (String signal : outputSignals.split(",")) {
			result.add(signal.trim());
		}
		return result;
	}

	/** Finds the bus for a data type of the form "Bus: Name" (or just "Name"). */
	private static Optional<SimulinkBus> findBus(String dataType, List<SimulinkDataDictionary> dictionaries) {
		String busName = StringUtils.stripPrefix(dataType.trim(), BUS_PREFIX).trim();
		return SimulinkUtils.findDataDictionaryEntry(dictionaries, busName, SimulinkBus.class);
	}
}
