package org.solmerio.lib.simulink.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utility methods for Simulink models. */
public final class SimulinkUtils {

	/** Prefixes of the names of the libraries shipped with MATLAB/Simulink. */
	private static final Set<String> BUILT_IN_LIBRARY_PREFIXES = Set.of("simulink", "sflib", "sf_", "dsp", "comm",
			"fixpt", "ee_lib", "fl_lib", "nesl", "powerlib", "aerolib", "hdlsllib", "sldv", "slrt", "eml_lib",
			"rtw", "simscape", "vnt", "sltest", "autosarlib", "sm_lib", "spsl", "sl_");

	private SimulinkUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the path is a Simulink model (.mdl or .slx). */
	public static boolean isSimulinkModelPath(String uniformPath) {
		String lowerCasePath = uniformPath.toLowerCase(Locale.ROOT);
		return lowerCasePath.endsWith(".mdl") || lowerCasePath.endsWith(".slx");
	}

	/** Returns whether the path is a Simulink data dictionary (.sldd). */
	public static boolean isSimulinkDataDictionary(String uniformPath) {
		return uniformPath.toLowerCase(Locale.ROOT).endsWith(".sldd");
	}

	/**
	 * Parses a model from the content of a model file.
	 *
	 * @param referencedModelProvider
	 *            provides other models by name (may return {@code null})
	 */
	public static SimulinkModel parseModelFromByteArray(byte[] content, String uniformPath,
			Function<String, SimulinkModel> referencedModelProvider)
			throws IOException, SimulinkModelBuildingException {
		try (SimulinkModelBuilder builder = new SimulinkModelBuilder(new ByteArrayInputStream(content),
				referencedModelProvider, uniformPath, null)) {
			return builder.buildModel(new ModelBuildingParameters().setGuessMdlEncoding(true));
		}
	}

	/** Returns the number of user-visible blocks below the block that are not commented out. */
	public static int getBlockCount(SimulinkBlock block) {
		return (int) listBlocksDepthFirst(block, false, false).stream().filter(SimulinkUtils::isUserVisible).count();
	}

	/** Returns all blocks below the given one (excluding it), depth first. */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		return listBlocksDepthFirst(block, false, true);
	}

	/**
	 * Returns the blocks below the given block, depth first, each block before its sub-blocks.
	 *
	 * @param includeRoot
	 *            whether the given block itself is the first element
	 * @param includeCommented
	 *            whether commented-out blocks (and their contents) are included
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block, boolean includeRoot,
			boolean includeCommented) {
		List<SimulinkBlock> result = new ArrayList<>();
		if (includeRoot) {
			result.add(block);
		}
		collectBlocks(block, includeCommented, result);
		return result;
	}

	private static void collectBlocks(SimulinkBlock block, boolean includeCommented, List<SimulinkBlock> result) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			if (includeCommented || !subBlock.isCommented()) {
				result.add(subBlock);
				collectBlocks(subBlock, includeCommented, result);
			}
		}
	}

	/** Returns the blocks of the given types as {@link #listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}. */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock block, Set<String> types,
			boolean includeRoot, boolean includeCommented) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock candidate : listBlocksDepthFirst(block, includeRoot, includeCommented)) {
			if (types.contains(candidate.getType())) {
				result.add(candidate);
			}
		}
		return result;
	}

	/** Returns whether the block is shown to users; the blocks generated inside Stateflow blocks are not. */
	public static boolean isUserVisible(SimulinkBlock block) {
		return !(block.getParent() instanceof StateflowBlock);
	}

	/** Returns whether the block is commented out. */
	public static boolean isCommentedBlock(SimulinkBlock block) {
		return block.isCommented();
	}

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns whether the block is a library link that was disabled (it keeps the library as ancestor). */
	public static boolean isDisabledLibraryLink(SimulinkBlock block) {
		return block.getParameter("AncestorBlock") != null && !block.isOfType("Reference");
	}

	/** Returns whether the block references a subsystem file (subsystem reference). */
	public static boolean isSubsystemReferenceBlock(SimulinkBlock block) {
		return block.isOfType("SubSystem") && block.getParameter("ReferencedSubsystem") != null;
	}

	/** Returns whether the block is a library link to a block of its own model. */
	public static boolean isInternalSubsystemReference(SimulinkBlock block) {
		String sourceBlock = block.getSourceBlockName();
		if (!block.isOfType("Reference") || sourceBlock == null) {
			return false;
		}
		return sourceBlock.startsWith("$bdroot/") || splitBlockPath(sourceBlock)[0].equals(block.getModel().getName());
	}

	/** Returns whether the block links to a library that is neither built in nor its own model. */
	public static boolean referencesCustomLibrary(SimulinkBlock block) {
		String sourceBlock = block.getSourceBlockName();
		if (!block.isOfType("Reference") || sourceBlock == null || isInternalSubsystemReference(block)) {
			return false;
		}
		String library = splitBlockPath(sourceBlock)[0];
		return BUILT_IN_LIBRARY_PREFIXES.stream().noneMatch(library::startsWith);
	}

	/** Returns all transitions of the chart, including those within states. */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart) {
		List<StateflowTransition> result = new ArrayList<>();
		collectTransitions(chart, result);
		return result;
	}

	private static void collectTransitions(IStateflowNodeContainer<?> container, List<StateflowTransition> result) {
		result.addAll(container.getTransitions());
		for (StateflowNodeBase node : container.getNodes()) {
			if (node instanceof IStateflowNodeContainer<?> childContainer) {
				collectTransitions(childContainer, result);
			}
		}
	}

	/** Returns the Inport blocks directly within the block, ordered by port number. */
	public static List<SimulinkBlock> getAllInportPortBlocks(SimulinkBlock block) {
		return getPortBlocks(block, "Inport");
	}

	/** Returns the Outport blocks directly within the block, ordered by port number. */
	public static List<SimulinkBlock> getAllOutportPortBlocks(SimulinkBlock block) {
		return getPortBlocks(block, "Outport");
	}

	private static List<SimulinkBlock> getPortBlocks(SimulinkBlock block, String type) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			if (subBlock.isOfType(type)) {
				result.add(subBlock);
			}
		}
		result.sort(Comparator.comparingInt(SimulinkUtils::getPortNumber));
		return result;
	}

	private static int getPortNumber(SimulinkBlock portBlock) {
		String port = portBlock.getParameter("Port");
		if (port == null || !port.trim().matches("\\d+")) {
			return 1;
		}
		return Integer.parseInt(port.trim());
	}

	/** Returns the input port of the parent subsystem that the given Inport block stands for or {@code null}. */
	public static @Nullable SimulinkInPort resolveInportOfSubsystemInportBlock(SimulinkBlock inportBlock) {
		SimulinkBlock parent = inportBlock.getParent();
		if (parent == null) {
			return null;
		}
		return parent.getInPort(Integer.toString(getPortNumber(inportBlock)));
	}

	/** Returns the output port of the parent subsystem that the given Outport block stands for or {@code null}. */
	public static @Nullable SimulinkOutPort resolveOutportOfSubsystemOutportBlock(SimulinkBlock outportBlock) {
		SimulinkBlock parent = outportBlock.getParent();
		if (parent == null) {
			return null;
		}
		return parent.getOutPort(Integer.toString(getPortNumber(outportBlock)));
	}

	/** Returns the output port the line entering the given port starts at or {@code null}. */
	public static @Nullable SimulinkOutPort getConnectedOutPort(@Nullable SimulinkInPort inPort) {
		if (inPort == null) {
			return null;
		}
		SimulinkLine line = inPort.getLine();
		if (line == null) {
			return null;
		}
		return line.getSrcPort();
	}

	/** Returns the block the line entering the given port comes from or {@code null}. */
	public static @Nullable SimulinkBlock getConnectedBlock(@Nullable SimulinkInPort inPort) {
		SimulinkOutPort outPort = getConnectedOutPort(inPort);
		if (outPort == null) {
			return null;
		}
		return outPort.getBlock();
	}

	/** Returns the first entry with the given name and class in the dictionaries. */
	public static <T extends ISimulinkDataDictionaryEntry> Optional<T> findDataDictionaryEntry(
			Collection<SimulinkDataDictionary> dictionaries, String name, Class<T> entryClass) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			Optional<T> entry = dictionary.getEntry(name, entryClass);
			if (entry.isPresent()) {
				return entry;
			}
		}
		return Optional.empty();
	}

	/** Splits a block path at single slashes; doubled slashes are part of names. */
	public static String[] splitBlockPath(String path) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char character = path.charAt(i);
			if (character == '/' && i + 1 < path.length() && path.charAt(i + 1) == '/') {
				current.append('/');
				i++;
			} else if (character == '/') {
				parts.add(current.toString());
				current.setLength(0);
			} else {
				current.append(character);
			}
		}
		parts.add(current.toString());
		return parts.toArray(String[]::new);
	}

	/** Removes the model name (the first part) from a block path. */
	public static String stripModelName(String path) {
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				if (i + 1 < path.length() && path.charAt(i + 1) == '/') {
					i++;
				} else {
					return path.substring(i + 1);
				}
			}
		}
		return "";
	}
}
