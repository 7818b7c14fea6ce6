package org.solmerio.lib.simulink.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Information resolved for the blocks of a model (e.g. data types of signals), stored as string values by block
 * and output port. Keys are built from the block id, so the information can be stored and applied to a model that
 * is parsed again later.
 */
public abstract class SimulinkResolvedInformation implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates the block id from the port index in keys. */
	private static final String PORT_SEPARATOR = "#";

	/** The resolved values by key. */
	private final TreeMap<String, String> resolvedInformation = new TreeMap<>();

	/** Returns the key for information about the block itself (used for blocks without output ports). */
	public static String getKey(SimulinkBlock block) {
		return block.getId();
	}

	/** Returns the key for information about an output port of the block. */
	public static String getKey(SimulinkBlock block, String portIndex) {
		return block.getId() + PORT_SEPARATOR + portIndex;
	}

	/** Returns the (modifiable) map of resolved values by key. */
	public Map<String, String> getResolvedInformation() {
		return resolvedInformation;
	}

	/** Returns the value resolved for the given output port of the block or {@code null}. */
	public @Nullable String getResolvedOutputInformationForBlock(SimulinkBlock block, String portIndex) {
		return resolvedInformation.get(getKey(block, portIndex));
	}

	/** Sets the value for the given output port of the block. */
	public void setResolvedOutputInformation(SimulinkBlock block, String portIndex, String value) {
		resolvedInformation.put(getKey(block, portIndex), value);
	}

	/** Sets the value for the block itself. */
	public void setResolvedInformation(SimulinkBlock block, String value) {
		resolvedInformation.put(getKey(block), value);
	}

	/** Returns the value for the block itself or {@code null}. */
	public @Nullable String getResolvedInformation(SimulinkBlock block) {
		return resolvedInformation.get(getKey(block));
	}

	/** Returns whether a value is known for the block itself. */
	public boolean contains(SimulinkBlock block) {
		return resolvedInformation.containsKey(getKey(block));
	}

	/** Returns whether a value is known for the given output port of the block. */
	public boolean contains(SimulinkBlock block, String portIndex) {
		return resolvedInformation.containsKey(getKey(block, portIndex));
	}

	/** Returns whether nothing was resolved. */
	public boolean isEmpty() {
		return resolvedInformation.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		resolvedInformation.forEach((key, value) -> builder.append(key).append(" -> ").append(value).append('\n'));
		return builder.toString();
	}
}
