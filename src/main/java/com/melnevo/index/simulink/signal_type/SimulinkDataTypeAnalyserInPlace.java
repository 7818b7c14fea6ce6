package com.melnevo.index.simulink.signal_type;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.google.common.collect.Multimap;

/**
 * Sets the data types that the blocks of a model declare themselves (e.g. "uint8"), before the
 * inherited types are resolved from the signal flow.
 */
public class SimulinkDataTypeAnalyserInPlace {

	/** The resolved types to fill. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** The type links by block. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/** Constructor. */
	public SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		this.resolvedDataTypes = resolvedDataTypes;
		this.typeLinks = typeLinks;
	}

	/** Sets the declared types of all blocks of the model. */
	public void resolveDataTypes(SimulinkModel model, List<SimulinkDataDictionary> dictionaries) {
		SimulinkDataTypeUpdater updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks, dictionaries);
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, true)) {
			updater.updateInformation(block, getDeclaredDataType(block));
		}
	}

	/**
	 * Returns the type the block declares: fixed point types are reduced to their built-in equivalent or "fixdt",
	 * enumerations to "enum". Inherited types and bus types (which are resolved along the signal flow) yield
	 * {@code null}.
	 */
	private static @Nullable String getDeclaredDataType(SimulinkBlock block) {
		String declared = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		if (declared == null || declared.startsWith("Bus")) {
			return null;
		}
		return SimulinkDataTypeUtils.normalizeDataType(declared);
	}
}
