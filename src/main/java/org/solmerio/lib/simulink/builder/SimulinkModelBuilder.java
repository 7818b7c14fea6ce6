package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.model.SimulinkAnnotation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds a {@link SimulinkModel} from a model file: either the text format (.mdl) or the ZIP package format (.slx)
 * with its XML parts. Both formats are first read into a tree of sections with parameters, from which the blocks,
 * lines, annotations and the Stateflow charts are built.
 */
public class SimulinkModelBuilder implements Closeable {

	/** Matches port references of the form "SID#out:1" or "SID#in:2" or "SID#trigger". */
	private static final Pattern SID_PORT_PATTERN = Pattern.compile("(.+)#(?:(?:in|out):)?(.+)");

	/** The names of the special ports at the positions of the "Ports" parameter after input and output ports. */
	private static final String[] SPECIAL_PORTS = { "enable", "trigger", "state", "LConn", "RConn", "ifaction",
			"Reset" };

	/** The kinds of Stateflow objects. */
	private static final Set<String> STATEFLOW_KINDS = Set.of("machine", "chart", "state", "transition", "junction",
			"data", "instance", "event");

	/** The stream to read the model from. */
	private final InputStream inputStream;

	/** Provides other models (e.g. libraries) by their name; may return {@code null}. */
	private final @Nullable Function<String, SimulinkModel> referencedModelProvider;

	/** The path of the model file. */
	private final String uniformPath;

	/** The encoding of MDL files or {@code null} to use UTF-8 or the guessed one. */
	private final @Nullable Charset encoding;

	/** The model being built. */
	private SimulinkModel model;

	/** The blocks of the model by SID. */
	private final Map<String, SimulinkBlock> blocksBySid = new HashMap<>();

	/** The default parameters by block type. */
	private final Map<String, Map<String, String>> blockDefaults = new HashMap<>();

	/** The paths (below the model) of the blocks that show Stateflow charts. */
	private final Set<String> chartBlockPaths = new HashSet<>();

	/** The charts that are linked to their block. */
	private final Set<StateflowChart> linkedCharts = new HashSet<>();

	/** The parameters used for building. */
	private ModelBuildingParameters parameters = new ModelBuildingParameters();

	/**
	 * Constructor.
	 *
	 * @param referencedModelProvider
	 *            provides other models by name, used to learn the ports of blocks linked to libraries.
	 * @param encoding
	 *            the encoding of MDL files; {@code null} for the default.
	 */
	public SimulinkModelBuilder(InputStream inputStream,
			@Nullable Function<String, SimulinkModel> referencedModelProvider, String uniformPath,
			@Nullable Charset encoding) {
		this.inputStream = inputStream;
		this.referencedModelProvider = referencedModelProvider;
		this.uniformPath = uniformPath;
		this.encoding = encoding;
	}

	/** Reads and builds the model. */
	public SimulinkModel buildModel(ModelBuildingParameters buildingParameters)
			throws IOException, SimulinkModelBuildingException {
		this.parameters = buildingParameters;
		byte[] content = inputStream.readAllBytes();
		Section root;
		if (isZip(content)) {
			root = readSlx(content);
		} else {
			root = new MdlReader(decodeMdl(content)).read();
		}
		Section modelSection = root.getChild("Model");
		if (modelSection == null) {
			modelSection = root.getChild("Library");
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No model found in " + uniformPath);
		}
		model = new SimulinkModel(uniformPath);
		modelSection.params.forEach(model::setParameter);
		model.setParameter("Name", getModelName(modelSection));
		if ("Library".equals(modelSection.name)) {
			model.setParameter("BlockDiagramType", "library");
		}
		for (Section defaults : root.findAll("BlockParameterDefaults")) {
			for (Section block : defaults.getChildren("Block")) {
				blockDefaults.computeIfAbsent(block.params.get("BlockType"), type -> new LinkedHashMap<>())
						.putAll(block.params);
			}
		}
		Section stateflow = root.getChild("Stateflow");
		List<StateflowObject> stateflowObjects = new ArrayList<>();
		if (stateflow != null) {
			collectStateflowObjects(stateflow, null, null, stateflowObjects);
			for (StateflowObject object : stateflowObjects) {
				if ("instance".equals(object.kind) || "chart".equals(object.kind)) {
					chartBlockPaths.add(stripModelName(object.params.get("name")));
				}
			}
		}
		Section system = modelSection.getChild("System");
		if (system != null) {
			buildSystem(model, system);
		}
		if (!stateflowObjects.isEmpty()) {
			buildStateflow(stateflowObjects);
		}
		return model;
	}

	/** Returns the model name, which is the file name without extension (as in Simulink). */
	private String getModelName(Section modelSection) {
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			return fileName.substring(0, dot);
		}
		String name = modelSection.params.get("Name");
		if (name != null) {
			return name;
		}
		return fileName;
	}

	/** Returns whether the content is a ZIP package. */
	public static boolean isZip(byte[] content) {
		return content.length > 3 && content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4;
	}

	private String decodeMdl(byte[] content) {
		if (encoding != null) {
			return new String(content, encoding);
		}
		if (!parameters.isGuessMdlEncoding()) {
			return new String(content, StandardCharsets.UTF_8);
		}
		String head = new String(content, 0, Math.min(content.length, 65536), StandardCharsets.ISO_8859_1);
		Matcher matcher = Pattern.compile("SavedCharacterEncoding\\s+\"([^\"]+)\"").matcher(head);
		if (matcher.find()) {
			try {
				return new String(content, Charset.forName(matcher.group(1)));
			} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
				// fall back to guessing below
			}
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
		} catch (CharacterCodingException e) {
			return new String(content, Charset.forName("windows-1252"));
		}
	}

	/** Reads the XML parts of an SLX package into one section tree. */
	private Section readSlx(byte[] content) throws IOException, SimulinkModelBuildingException {
		Map<String, byte[]> parts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().endsWith(".xml")) {
					parts.put(entry.getName().replaceFirst("^/", ""), zip.readAllBytes());
				}
			}
		}
		byte[] blockDiagram = parts.get("simulink/blockdiagram.xml");
		if (blockDiagram == null) {
			throw new SimulinkModelBuildingException("No block diagram found in " + uniformPath);
		}
		Section root = new Section("root");
		Section information = readXml(blockDiagram);
		root.children.addAll(information.name.equals("ModelInformation") ? information.children : List.of(information));
		Section modelSection = root.getChild("Model");
		if (modelSection == null) {
			modelSection = root.getChild("Library");
		}
		if (modelSection != null) {
			Section system = modelSection.getChild("System");
			if ((system == null || system.params.containsKey("Ref")) && parts.containsKey("simulink/systems/system_root.xml")) {
				modelSection.children.remove(system);
				modelSection.children.add(readXml(parts.get("simulink/systems/system_root.xml")));
			}
			resolveSystemReferences(modelSection, parts);
		}
		for (String part : new String[] { "simulink/bddefaults.xml", "simulink/stateflow.xml" }) {
			if (parts.containsKey(part)) {
				root.children.add(readXml(parts.get(part)));
			}
		}
		return root;
	}

	/** Replaces systems given by reference ({@code <System Ref="system_5"/>}) with the referenced parts. */
	private void resolveSystemReferences(Section section, Map<String, byte[]> parts)
			throws IOException, SimulinkModelBuildingException {
		for (int i = 0; i < section.children.size(); i++) {
			Section child = section.children.get(i);
			String reference = child.params.get("Ref");
			if ("System".equals(child.name) && reference != null) {
				byte[] part = parts.get("simulink/systems/" + reference + ".xml");
				if (part != null) {
					child = readXml(part);
					section.children.set(i, child);
				}
			}
			resolveSystemReferences(child, parts);
		}
	}

	private Section readXml(byte[] xml) throws IOException, SimulinkModelBuildingException {
		try {
			return toSection(XMLUtils.parse(new InputSource(new ByteArrayInputStream(xml))).getDocumentElement());
		} catch (SAXException e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Converts an XML element: attributes and {@code <P Name="...">} children become parameters. */
	private static Section toSection(Element element) {
		Section section = new Section(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			section.params.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if ("P".equals(child.getTagName()) && child.hasAttribute("Name")) {
				section.params.put(child.getAttribute("Name"), child.getTextContent());
			} else {
				section.children.add(toSection(child));
			}
		}
		return section;
	}

	/** Builds the blocks, annotations and lines of a system into the given block. */
	private void buildSystem(SimulinkBlock parent, Section system) {
		for (Section blockSection : system.getChildren("Block")) {
			buildBlock(parent, blockSection);
		}
		for (Section annotationSection : system.getChildren("Annotation")) {
			SimulinkAnnotation annotation = new SimulinkAnnotation(parent);
			annotationSection.params.forEach(annotation::setParameter);
		}
		for (Section lineSection : system.getChildren("Line")) {
			buildLine(parent, lineSection);
		}
	}

	private void buildBlock(SimulinkBlock parent, Section section) {
		String type = section.params.get("BlockType");
		String name = section.params.get("Name");
		String path = parent == model ? escape(name) : SimulinkUtils.stripModelName(parent.getId()) + "/" + escape(name);
		String sfBlockType = section.params.get("SFBlockType");
		boolean isChart = chartBlockPaths.contains(path) || (sfBlockType != null && !"NONE".equals(sfBlockType));
		SimulinkBlock block = isChart ? new StateflowBlock() : new SimulinkBlock();
		Map<String, String> defaults = blockDefaults.get(type);
		if (defaults != null) {
			defaults.forEach(block::setParameter);
		}
		section.params.forEach(block::setParameter);
		parent.addSubBlock(block);
		String sid = section.params.get("SID");
		if (sid != null) {
			blocksBySid.put(sid, block);
		}
		createPorts(block, section.params.get("Ports"));
		if ("Inport".equals(type) && block.getOutPorts().isEmpty()) {
			new SimulinkOutPort(block, "1");
		} else if ("Outport".equals(type) && block.getInPorts().isEmpty()) {
			new SimulinkInPort(block, "1");
		}
		for (Section port : section.getChildren("Port")) {
			SimulinkOutPort outPort = getOrCreateOutPort(block, port.params.getOrDefault("PortNumber", "1"));
			port.params.forEach(outPort::setParameter);
		}
		Section system = section.getChild("System");
		if (system != null) {
			buildSystem(block, system);
			createPortsForInnerPortBlocks(block, block);
		}
		if (section.params.get("Ports") == null && (block.isOfType("Reference") || block.isOfType("ModelReference"))) {
			createPortsFromReferencedModel(block);
		}
	}

	/** Creates ports as given in the "Ports" parameter, e.g. "[2, 1]" for two input and one output port. */
	private static void createPorts(SimulinkBlock block, @Nullable String ports) {
		if (ports == null) {
			return;
		}
		String[] counts = ports.replaceAll("[\\[\\]\\s]", "").split("[,;]");
		for (int position = 0; position < counts.length; position++) {
			if (!counts[position].matches("\\d+")) {
				continue;
			}
			int count = Integer.parseInt(counts[position]);
			for (int i = 1; i <= count; i++) {
				if (position == 0) {
					getOrCreateInPort(block, Integer.toString(i));
				} else if (position == 1) {
					getOrCreateOutPort(block, Integer.toString(i));
				} else if (position - 2 < SPECIAL_PORTS.length) {
					String specialPort = SPECIAL_PORTS[position - 2];
					if ("state".equals(specialPort)) {
						getOrCreateOutPort(block, specialPort);
					} else {
						getOrCreateInPort(block, specialPort);
					}
				}
			}
		}
	}

	/** Creates the ports of the block that the port blocks in the system of the given block stand for. */
	private static void createPortsForInnerPortBlocks(SimulinkBlock block, SimulinkBlock system) {
		for (SimulinkBlock subBlock : system.getSubBlocks()) {
			String port = subBlock.getParameter("Port");
			if (subBlock.isOfType("Inport")) {
				getOrCreateInPort(block, port == null ? "1" : port);
			} else if (subBlock.isOfType("Outport")) {
				getOrCreateOutPort(block, port == null ? "1" : port);
			} else if (subBlock.isOfType("EnablePort")) {
				getOrCreateInPort(block, "enable");
			} else if (subBlock.isOfType("TriggerPort")) {
				getOrCreateInPort(block, "trigger");
			} else if (subBlock.isOfType("ActionPort")) {
				getOrCreateInPort(block, "ifaction");
			}
		}
	}

	/** Creates the ports of a library link or model reference from the referenced block. */
	private void createPortsFromReferencedModel(SimulinkBlock block) {
		if (referencedModelProvider == null) {
			return;
		}
		String reference = block.isOfType("Reference") ? block.getSourceBlockName()
				: block.getParameter("ModelNameDialog");
		if (reference == null) {
			reference = block.getParameter("ModelName");
		}
		if (reference == null) {
			return;
		}
		String[] parts = SimulinkUtils.splitBlockPath(reference);
		String modelName = parts[0].replaceFirst("\\.(slx|mdl)$", "");
		if (modelName.equals(model.getName()) || modelName.startsWith("$bdroot")) {
			return;
		}
		SimulinkBlock referenced = referencedModelProvider.apply(modelName);
		for (int i = 1; i < parts.length && referenced != null && block.isOfType("Reference"); i++) {
			referenced = referenced.getSubBlock(parts[i]);
		}
		if (referenced != null) {
			createPortsForInnerPortBlocks(block, referenced);
		}
	}

	private static SimulinkInPort getOrCreateInPort(SimulinkBlock block, String index) {
		SimulinkInPort port = block.getInPort(index);
		if (port == null) {
			port = new SimulinkInPort(block, index);
		}
		return port;
	}

	private static SimulinkOutPort getOrCreateOutPort(SimulinkBlock block, String index) {
		SimulinkOutPort port = block.getOutPort(index);
		if (port == null) {
			port = new SimulinkOutPort(block, index);
		}
		return port;
	}

	/** Builds a line with all its branches; one line is created per destination. */
	private void buildLine(SimulinkBlock container, Section lineSection) {
		SimulinkOutPort srcPort = null;
		String[] src = resolvePortReference(container, lineSection.params.get("Src"),
				lineSection.params.get("SrcBlock"), lineSection.params.get("SrcPort"));
		if (src != null) {
			srcPort = getOrCreateOutPort(findBlock(container, src[0]), src[1]);
		}
		List<SimulinkInPort> dstPorts = new ArrayList<>();
		boolean hasOpenEnd = collectDestinations(container, lineSection, dstPorts);
		if (srcPort == null && !parameters.isPreserveUnconnectedLines()) {
			return;
		}
		for (SimulinkInPort dstPort : dstPorts) {
			createLine(container, srcPort, dstPort, lineSection.params);
		}
		if ((hasOpenEnd || dstPorts.isEmpty()) && parameters.isPreserveUnconnectedLines()) {
			createLine(container, srcPort, null, lineSection.params);
		}
	}

	private static void createLine(SimulinkBlock container, @Nullable SimulinkOutPort srcPort,
			@Nullable SimulinkInPort dstPort, Map<String, String> lineParameters) {
		SimulinkLine line = new SimulinkLine(container, srcPort, dstPort);
		lineParameters.forEach(line::setParameter);
	}

	/** Collects the destinations of a line or branch; returns whether a branch ends unconnected. */
	private boolean collectDestinations(SimulinkBlock container, Section section, List<SimulinkInPort> dstPorts) {
		boolean openEnd = false;
		String[] dst = resolvePortReference(container, section.params.get("Dst"), section.params.get("DstBlock"),
				section.params.get("DstPort"));
		List<Section> branches = section.getChildren("Branch");
		if (dst != null) {
			dstPorts.add(getOrCreateInPort(findBlock(container, dst[0]), dst[1]));
		} else if (branches.isEmpty()) {
			openEnd = true;
		}
		for (Section branch : branches) {
			openEnd |= collectDestinations(container, branch, dstPorts);
		}
		return openEnd;
	}

	/**
	 * Resolves a port reference given either as "SID#in:1" or by block name and port; returns the block key
	 * (prefixed with "#" for SIDs) and the port index, or {@code null} if the block is unknown.
	 */
	private String @Nullable [] resolvePortReference(SimulinkBlock container, @Nullable String sidReference,
			@Nullable String blockName, @Nullable String port) {
		if (sidReference != null) {
			Matcher matcher = SID_PORT_PATTERN.matcher(sidReference.trim());
			if (matcher.matches() && blocksBySid.containsKey(matcher.group(1))) {
				return new String[] { "#" + matcher.group(1), matcher.group(2) };
			}
			return null;
		}
		if (blockName == null || container.getSubBlock(blockName) == null) {
			return null;
		}
		return new String[] { blockName, port == null ? "1" : port.trim() };
	}

	private SimulinkBlock findBlock(SimulinkBlock container, String key) {
		if (key.startsWith("#")) {
			return blocksBySid.get(key.substring(1));
		}
		return container.getSubBlock(key);
	}

	/** Collects the Stateflow objects of the MDL (flat) or XML (nested) representation. */
	private static void collectStateflowObjects(Section section, @Nullable StateflowObject parent,
			@Nullable String chartKey, List<StateflowObject> objects) {
		for (Section child : section.children) {
			if (!STATEFLOW_KINDS.contains(child.name)) {
				if ("Children".equals(child.name)) {
					collectStateflowObjects(child, parent, chartKey, objects);
				}
				continue;
			}
			StateflowObject object = new StateflowObject(child.name);
			flattenParameters(child, "", object.params);
			String id = child.params.get("id");
			String ssid = child.params.get("SSID");
			object.displayId = ssid != null ? ssid : id;
			object.key = id != null ? id : chartKey + ":" + ssid;
			String newChartKey = "chart".equals(child.name) ? object.key : chartKey;
			object.parentKey = determineParentKey(child, parent);
			object.srcKey = determineEndKey(child.getChild("src"), newChartKey);
			object.dstKey = determineEndKey(child.getChild("dst"), newChartKey);
			objects.add(object);
			collectStateflowObjects(child, object, newChartKey, objects);
		}
	}

	private static @Nullable String determineParentKey(Section section, @Nullable StateflowObject parent) {
		if (parent != null) {
			return parent.key;
		}
		String treeNode = section.params.get("treeNode");
		if (treeNode == null) {
			treeNode = section.params.get("linkNode");
		}
		if (treeNode != null) {
			String[] parts = treeNode.replaceAll("[\\[\\]]", " ").trim().split("[\\s,]+");
			return parts[0];
		}
		if ("chart".equals(section.name)) {
			return section.params.get("machine");
		}
		return null;
	}

	private static @Nullable String determineEndKey(@Nullable Section end, @Nullable String chartKey) {
		if (end == null) {
			return null;
		}
		if (end.params.containsKey("SSID")) {
			return chartKey + ":" + end.params.get("SSID");
		}
		return end.params.get("id");
	}

	/** Copies the parameters of a section and its nested non-object sections, prefixed with the section names. */
	private static void flattenParameters(Section section, String prefix, Map<String, String> result) {
		section.params.forEach((key, value) -> result.put(prefix + key, value));
		for (Section child : section.children) {
			if (!STATEFLOW_KINDS.contains(child.name) && !"Children".equals(child.name)) {
				flattenParameters(child, prefix + child.name + ".", result);
			}
		}
	}

	/** Builds the Stateflow machine with charts, nodes, transitions and data and links charts to blocks. */
	private void buildStateflow(List<StateflowObject> objects) {
		Map<String, Object> elements = new HashMap<>();
		StateflowMachine machine = null;
		for (StateflowObject object : objects) {
			Object element = switch (object.kind) {
			case "machine" -> machine == null ? machine = new StateflowMachine(object.displayId, model) : machine;
			case "chart" -> new StateflowChart(object.displayId);
			case "state" -> object.params.keySet().stream().anyMatch(key -> key.startsWith("truthTable."))
					? new StateflowTruthTable(object.displayId) : new StateflowState(object.displayId);
			case "junction" -> new StateflowNodeBase(object.displayId);
			case "data" -> new StateflowData(object.displayId);
			default -> null;
			};
			if (element instanceof org.solmerio.lib.simulink.model.ParameterizedElement parameterized) {
				object.params.forEach(parameterized::setParameter);
				elements.put(object.key, element);
			}
		}
		if (machine == null) {
			machine = new StateflowMachine("machine", model);
		}
		for (StateflowObject object : objects) {
			Object element = elements.get(object.key);
			Object parent = elements.get(object.parentKey);
			if (element instanceof StateflowChart chart) {
				machine.addChart(chart);
			} else if (element instanceof StateflowNodeBase node) {
				addNode(parent, node);
			} else if (element instanceof StateflowData data && parent instanceof StateflowDeclContainerBase<?> container) {
				container.addData(data);
			} else if ("transition".equals(object.kind)) {
				StateflowTransition transition = new StateflowTransition(object.displayId,
						asNode(elements.get(object.srcKey)), asNode(elements.get(object.dstKey)));
				object.params.forEach(transition::setParameter);
				if (parent instanceof StateflowChart chart) {
					chart.addTransition(transition);
				} else if (parent instanceof StateflowState state) {
					state.addTransition(transition);
				}
			} else if ("instance".equals(object.kind) && elements.get(object.params.get("chart")) instanceof StateflowChart chart) {
				linkChart(chart, object.params.get("name"));
			}
		}
		for (StateflowChart chart : machine.getCharts()) {
			if (!linkedCharts.contains(chart)) {
				linkChart(chart, chart.getName());
			}
		}
	}

	private static void addNode(@Nullable Object parent, StateflowNodeBase node) {
		if (parent instanceof StateflowChart chart) {
			chart.addNode(node);
		} else if (parent instanceof StateflowState state) {
			state.addNode(node);
		}
	}

	private static @Nullable StateflowNodeBase asNode(@Nullable Object element) {
		if (element instanceof StateflowNodeBase node) {
			return node;
		}
		return null;
	}

	/** Links the chart with the Stateflow block at the given path (starting with the model name). */
	private void linkChart(StateflowChart chart, @Nullable String blockPath) {
		if (blockPath == null) {
			return;
		}
		SimulinkBlock block = model;
		String[] parts = SimulinkUtils.splitBlockPath(blockPath);
		for (int i = 1; i < parts.length && block != null; i++) {
			block = block.getSubBlock(parts[i]);
		}
		if (block instanceof StateflowBlock stateflowBlock && stateflowBlock.getChart() == null) {
			stateflowBlock.setChart(chart);
			linkedCharts.add(chart);
		}
	}

	private static String stripModelName(@Nullable String path) {
		if (path == null) {
			return "";
		}
		return SimulinkUtils.stripModelName(path);
	}

	private static String escape(@Nullable String name) {
		return String.valueOf(name).replace("/", "//");
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	/** A section of the model file: a name, parameters and child sections. */
	private static final class Section {

		/** The name of the section. */
		private final String name;

		/** The parameters. */
		private final Map<String, String> params = new LinkedHashMap<>();

		/** The child sections. */
		private final List<Section> children = new ArrayList<>();

		private Section(String name) {
			this.name = name;
		}

		private @Nullable Section getChild(String childName) {
			return children.stream().filter(child -> child.name.equals(childName)).findFirst().orElse(null);
		}

		private List<Section> getChildren(String childName) {
			return children.stream().filter(child -> child.name.equals(childName)).toList();
		}

		/** Returns all sections with the given name below this one. */
		private List<Section> findAll(String sectionName) {
			List<Section> result = new ArrayList<>();
			for (Section child : children) {
				if (child.name.equals(sectionName)) {
					result.add(child);
				}
				result.addAll(child.findAll(sectionName));
			}
			return result;
		}
	}

	/** A Stateflow object as read from the file, before the model elements are built. */
	private static final class StateflowObject {

		/** The kind, e.g. "state". */
		private final String kind;

		/** The unique key of the object in the file. */
		private String key;

		/** The id shown for the object (its SSID if given). */
		private String displayId;

		/** The key of the parent object. */
		private @Nullable String parentKey;

		/** The key of the source of a transition. */
		private @Nullable String srcKey;

		/** The key of the destination of a transition. */
		private @Nullable String dstKey;

		/** The (flattened) parameters. */
		private final Map<String, String> params = new LinkedHashMap<>();

		private StateflowObject(String kind) {
			this.kind = kind;
		}
	}

	/** Reads the text format: nested {@code Name { ... }} sections with one parameter per line. */
	private static final class MdlReader {

		/** The lines of the file. */
		private final String[] lines;

		/** The index of the next line to read. */
		private int index;

		private MdlReader(String content) {
			this.lines = content.split("\r?\n");
		}

		private Section read() {
			Section root = new Section("root");
			Deque<Section> stack = new ArrayDeque<>();
			stack.push(root);
			while (index < lines.length) {
				String line = lines[index++].trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.equals("}")) {
					if (stack.size() > 1) {
						stack.pop();
					}
				} else if (line.endsWith("{")) {
					Section section = new Section(line.substring(0, line.length() - 1).trim());
					stack.peek().children.add(section);
					stack.push(section);
				} else {
					String[] keyAndValue = line.split("\\s+", 2);
					String value = keyAndValue.length > 1 ? keyAndValue[1] : "";
					if (value.startsWith("\"")) {
						StringBuilder builder = new StringBuilder(unquote(value));
						while (index < lines.length && lines[index].trim().startsWith("\"")) {
							builder.append(unquote(lines[index++].trim()));
						}
						value = builder.toString();
					}
					stack.peek().params.put(keyAndValue[0], value);
				}
			}
			return root;
		}

		/** Removes the quotes of a string literal and resolves its escapes. */
		private static String unquote(String literal) {
			StringBuilder builder = new StringBuilder();
			int end = literal.length() > 1 && literal.endsWith("\"") ? literal.length() - 1 : literal.length();
			for (int i = 1; i < end; i++) {
				char character = literal.charAt(i);
				if (character == '\\' && i + 1 < end) {
					char next = literal.charAt(++i);
					builder.append(switch (next) {
					case 'n' -> '\n';
					case 't' -> '\t';
					case 'r' -> '\r';
					default -> next;
					});
				} else {
					builder.append(character);
				}
			}
			return builder.toString();
		}
	}
}
