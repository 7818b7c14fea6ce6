package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A block of a Simulink model. Blocks that contain a system (subsystems, the model itself) hold their sub-blocks,
 * the lines between them and their annotations.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** Orders port indexes: numbered ports by number, then the special ports by name. */
	private static final Comparator<String> PORT_INDEX_COMPARATOR = Comparator
			.comparing((String index) -> !isNumber(index))
			.thenComparing(index -> isNumber(index) ? Integer.parseInt(index) : 0).thenComparing(index -> index);

	/** The parent block or {@code null} for the model. */
	private @Nullable SimulinkBlock parent;

	/** The sub-blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The input ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new TreeMap<>(PORT_INDEX_COMPARATOR);

	/** The output ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new TreeMap<>(PORT_INDEX_COMPARATOR);

	/** The lines of the system of this block. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** The annotations of the system of this block. */
	private final List<SimulinkAnnotation> annotations = new ArrayList<>();

	@Override
	public @Nullable SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the block type, e.g. "SubSystem" or "Gain". */
	public @Nullable String getType() {
		return getParameter("BlockType");
	}

	/** Returns whether the block has the given type. */
	public boolean isOfType(String type) {
		return type.equals(getType());
	}

	/** Returns the source type of the block, which names the library block for masked or linked blocks. */
	public @Nullable String getSourceType() {
		String sourceType = getParameter("SourceType");
		if (sourceType == null) {
			return getParameter("MaskType");
		}
		return sourceType;
	}

	/** Returns whether the block has the given source type. */
	public boolean isOfSourceType(String sourceType) {
		return sourceType.equals(getSourceType());
	}

	/** Returns the path of the library block this block links to or {@code null}. */
	public @Nullable String getSourceBlockName() {
		return getParameter("SourceBlock");
	}

	/** Returns the library block this block links to or {@code null} if this is no library link. */
	public @Nullable ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = getSourceBlockName();
		if (sourceBlock == null) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock, String.valueOf(getModel().getName()));
	}

	/** Adds a sub-block; a sub-block of the same name is replaced. */
	public void addSubBlock(SimulinkBlock block) {
		block.parent = this;
		subBlocks.put(block.getName(), block);
	}

	/** Returns the sub-blocks. */
	public UnmodifiableCollection<SimulinkBlock> getSubBlocks() {
		return CollectionUtils.asUnmodifiable(subBlocks.values());
	}

	/** Returns the sub-block with the given name or {@code null}. */
	public @Nullable SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns whether this block contains sub-blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Adds an input port. */
	/* package */ void addInPort(SimulinkInPort port) {
		inPorts.put(port.getIndex(), port);
	}

	/** Adds an output port. */
	/* package */ void addOutPort(SimulinkOutPort port) {
		outPorts.put(port.getIndex(), port);
	}

	/** Returns the input ports in port order. */
	public UnmodifiableCollection<SimulinkInPort> getInPorts() {
		return CollectionUtils.asUnmodifiable(inPorts.values());
	}

	/** Returns the output ports in port order. */
	public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
		return CollectionUtils.asUnmodifiable(outPorts.values());
	}

	/** Returns the input port with the given index or {@code null}. */
	public @Nullable SimulinkInPort getInPort(@Nullable String index) {
		return inPorts.get(index);
	}

	/** Returns the output port with the given index or {@code null}. */
	public @Nullable SimulinkOutPort getOutPort(@Nullable String index) {
		return outPorts.get(index);
	}

	/** Returns the lines ending at the input ports of this block. */
	public UnmodifiableList<SimulinkLine> getInLines() {
		List<SimulinkLine> result = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				result.add(port.getLine());
			}
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/** Returns the lines starting at the output ports of this block. */
	public UnmodifiableList<SimulinkLine> getOutLines() {
		List<SimulinkLine> result = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			result.addAll(port.getLines());
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/** Adds a line to the system of this block. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Removes a line from the system of this block. */
	/* package */ void removeLine(SimulinkLine line) {
		lines.remove(line);
	}

	/** Returns the lines of the system of this block. */
	public UnmodifiableCollection<SimulinkLine> getContainedLines() {
		return CollectionUtils.asUnmodifiable(lines);
	}

	/**
	 * Returns the lines of the system of this block and of all systems below it.
	 *
	 * @param includeUnconnected
	 *            whether lines with an open end are included
	 * @param includeCommented
	 *            whether lines within and to commented-out blocks are included
	 */
	public List<SimulinkLine> getContainedLinesRecursively(boolean includeUnconnected, boolean includeCommented) {
		List<SimulinkLine> result = new ArrayList<>();
		collectLines(this, includeUnconnected, includeCommented, result);
		return result;
	}

	private static void collectLines(SimulinkBlock block, boolean includeUnconnected, boolean includeCommented,
			List<SimulinkLine> result) {
		for (SimulinkLine line : block.lines) {
			boolean connected = line.getSrcPort() != null && line.getDstPort() != null;
			if ((includeUnconnected || connected) && (includeCommented || !touchesCommentedBlock(line))) {
				result.add(line);
			}
		}
		for (SimulinkBlock subBlock : block.subBlocks.values()) {
			if (includeCommented || !subBlock.isCommented()) {
				collectLines(subBlock, includeUnconnected, includeCommented, result);
			}
		}
	}

	private static boolean touchesCommentedBlock(SimulinkLine line) {
		return (line.getSrcPort() != null && line.getSrcPort().getBlock().isCommented())
				|| (line.getDstPort() != null && line.getDstPort().getBlock().isCommented());
	}

	/** Returns whether the block is commented out (or commented through). */
	public boolean isCommented() {
		String commented = getParameter("Commented");
		return "on".equals(commented) || "through".equals(commented);
	}

	/** Adds an annotation to the system of this block. */
	/* package */ void addAnnotation(SimulinkAnnotation annotation) {
		annotations.add(annotation);
	}

	/** Returns the annotations of the system of this block. */
	public List<SimulinkAnnotation> getAnnotations() {
		return Collections.unmodifiableList(annotations);
	}



	private static boolean isNumber(String index) {
		return !index.isEmpty() && index.chars().allMatch(Character::isDigit) && index.length() < 10;
	}
}
