package eu.galriro.check.simulink.stateflow_data_typing;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Used to determine the data type of a variable in terms of Stateflow scoping */
public class StateflowVariableTypeExtractor {

	/**
	 * Data type value that sends a chart-level variable to the Simulink model around the chart for
	 * its type; matched exactly and case-sensitively.
	 */
	public static final String INHERIT_SAME_AS_SIMULINK = "Inherit: Same as Simulink";

	/**
	 * Not used by the code shown here.
	 */
	public static final String INHERIT_FROM_DEFINITION_IN_CHART = "Inherit: From definition in chart";

	private final SimulinkResolvedDataTypes resolvedTypesForModel;

	public StateflowVariableTypeExtractor(SimulinkResolvedDataTypes resolvedTypesForModel) {
		this.resolvedTypesForModel = resolvedTypesForModel;
	}

	/** Tries to get the variable's data type within the scope of the {@code node}. */
	public String determineType(String variableName, StateflowDeclContainerBase<?> node) {
		// Starts with an empty set of visited names, so each public call tracks its own type(...)
		// chain.
		return determineTypeRecursive(variableName, node, new HashSet<>());
	}

	private String determineTypeRecursive(String variableName, StateflowDeclContainerBase<?> node,
			Set<String> ignoreVarNames) {
		// Walks outward from the node through its parents, so the nearest declaration of the name
		// shadows outer ones. Returns null when no container up to the root declares it.
		while (node != null) {
			UnmodifiableSet<StateflowData> data = node.getData();
			if (data == null) {
				// A container without data declarations is skipped, not treated as a miss.
				node = (StateflowDeclContainerBase<?>) node.getParent();
				continue;
			}

			Optional<StateflowData> variableEntry = data.stream()
					.filter(dataEntry -> dataEntry.getName().equals(variableName)).findAny();

			if (variableEntry.isPresent()) {
				String type = variableEntry.get().getParameter("dataType");
				// Stateflow charts might refer to Simulink model
				if (type.equals(INHERIT_SAME_AS_SIMULINK) && node instanceof StateflowChart) {
					return determineTypeFromSimulink(variableName, variableEntry.get(), (StateflowChart) node);
				}

				// A type of the form "type(x)" copies the type of variable x; the lookup for x
				// restarts at this same node, not at the root.
				if (type.startsWith("type(") && type.endsWith(")")) {
					String referenceVarName = type.substring("type(".length(), type.length() - 1).trim();
					// A name already on the chain means a reference cycle, e.g. a is type(b) and b
					// is type(a); this ends it with "Unknown" instead of recursing forever.
					if (ignoreVarNames.contains(referenceVarName)) {
						return "Unknown";
					}
					// Copies the set so that sibling lookups do not see each other's chain; only
					// the current path counts for cycle detection.
					Set<String> ignoredVariables = new HashSet<>(ignoreVarNames);
					ignoredVariables.add(variableName);
					return determineTypeRecursive(referenceVarName, node, ignoredVariables);
				}

				// A fixed-point "fixdt..." type is turned into its underlying real type.
				if (type.startsWith("fixdt")) {
					// cannot return fixdt()
					return SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(type, true);
				}

				return type;
			}

			node = (StateflowDeclContainerBase<?>) node.getParent();
		}

		return null;
	}

	/** Handles {@code "Inherit: Same as Simulink"} data type */
	private String determineTypeFromSimulink(String variableName, StateflowData stateflowData, StateflowChart chart) {
		String scope = stateflowData.getParameter("scope");

		// The scope decides where in Simulink the type lives: data store memory, chart outport or
		// chart inport. Any other scope yields "Unknown".
		if (scope.equals("DATA_STORE_MEMORY_DATA")) {
			return determineTypeFromSimulinkDataStore(variableName, chart);
		}

		if (scope.equals("OUTPUT_DATA")) {
			String type = determineTypeFromSimulinkOutport(variableName, chart);
			// The outport lookup may return null; this maps it to "Unknown", while the inport path
			// passes its result through unchanged.
			if (type == null) {
				return "Unknown";
			}
			return type;
		}

		if (scope.equals("INPUT_DATA")) {
			return determineTypeFromSimulinkInport(variableName, chart);
		}

		return "Unknown";
	}

	/** Given a scoped data store variable, it determines it data type in the chart's Simulink model. */
	private static String determineTypeFromSimulinkDataStore(String variableName, StateflowChart chart) {
		// Searches from the block holding the chart outward, so the nearest DataStoreMemory with a
		// matching name wins.
		SimulinkBlock parent = chart.getStateflowBlock().getParent();

		while (parent != null) {
			for (SimulinkBlock block : CollectionUtils.filter(parent.getSubBlocks(),
					subBlock -> subBlock.getType().equals("DataStoreMemory"))) {
				// Calling equals on the variable name keeps a block without a DataStoreName from
				// causing a null dereference.
				if (!variableName.equals(block.getParameter("DataStoreName"))) {
					continue;
				}

				String type = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("OutDataTypeStr"));

				if (type != null) {
					return type;
				}

				// Stops at the first block with a matching name even when its type cannot be
				// normalized, so outer blocks are not tried.
				return "Unknown";
			}

			parent = parent.getParent();
		}

		return "Unknown";
	}

	/** Given a scoped input variable, it determines it data type in the chart's Simulink model. */
	private String determineTypeFromSimulinkInport(String variableName, StateflowChart chart) {
		List<SimulinkBlock> inportBlocks = SimulinkUtils.getAllInportPortBlocks(chart.getStateflowBlock());
		Optional<SimulinkBlock> variableInportBlock = inportBlocks.stream()
				.filter(block -> variableName.equals(block.getParameter("Name"))).findAny();

		if (variableInportBlock.isPresent()) {
			// Maps the inport block inside the chart subsystem to the port on the subsystem, whose
			// index is the key into the resolved types.
			SimulinkInPort chartSubsystemInport = SimulinkUtils
					.resolveInportOfSubsystemInportBlock(variableInportBlock.get());
			String portId = chartSubsystemInport.getIndex();
			return resolvedTypesForModel.getInputDataType(chart.getStateflowBlock(), portId);
		}

		return "Unknown";
	}

	/** Given a scoped output variable, it determines its data type in the chart's Simulink model. */
	private String determineTypeFromSimulinkOutport(String variableName, StateflowChart chart) {
		List<SimulinkBlock> outports = SimulinkUtils.getAllOutportPortBlocks(chart.getStateflowBlock());
		Optional<SimulinkBlock> variableOutportBlock = outports.stream()
				.filter(block -> variableName.equals(block.getParameter("Name"))).findAny();

		if (variableOutportBlock.isPresent()) {
			SimulinkOutPort chartSubsystemOutport = SimulinkUtils
					.resolveOutportOfSubsystemOutportBlock(variableOutportBlock.get());
			String portId = chartSubsystemOutport.getIndex();
			return resolvedTypesForModel.getResolvedOutputDataTypesForBlock(chart.getStateflowBlock(), portId);
		}

		return "Unknown";
	}

	/** Given a scoped variable, it determines its data type in the scope of the transition. */
	public String determineType(String variableName, StateflowTransition transition) {
		// A transition's variables are resolved in the innermost container holding both ends.
		IStateflowNodeContainer<?> parentContainer = determineParentContainer(transition);
		if (parentContainer == null) {
			return "Unknown";
		}

		if (parentContainer instanceof StateflowDeclContainerBase<?>) {
			return determineType(variableName, (StateflowDeclContainerBase<?>) parentContainer);
		}

		return "Unknown";
	}

	/**
	 * Identifies the closest common ancestor for the source and the destination.
	 *
	 * @param transition
	 *            the transition to analyze.
	 * @return the common ancestor or null, if source and destination are null or have no common ancestor.
	 */
	private static IStateflowNodeContainer<?> determineParentContainer(StateflowTransition transition) {
		StateflowNodeBase src = transition.getSrc();
		StateflowNodeBase dst = transition.getDst();

		// With one end missing, such as a default transition, the parent of the other end is used.
		if (src == null && dst == null) {
			return null;
		} else if (src == null) {
			return dst.getParent();
		} else if (dst == null) {
			return src.getParent();
		} else {
			return determineLeastCommonAncestors(src, dst);
		}
	}

	/**
	 * Identifies the least common ancestor for given objects.
	 *
	 * @return least common ancestor. Null, if there isn't any.
	 */
	private static IStateflowNodeContainer<?> determineLeastCommonAncestors(StateflowNodeBase src,
			StateflowNodeBase dst) {
		// Shortcut for siblings; this is a reference comparison, the common case.
		if (src.getParent() == dst.getParent()) {
			return src.getParent();
		} else {
			IStateflowNodeContainer<?> srcParent = src.getParent();

			Set<IStateflowNodeContainer<?>> srcAncestors = new HashSet<>();
			// Collects every container ancestor of the source. It stops at the first parent that
			// is not a node container, such as the Simulink block.
			while (srcParent != null) {
				srcAncestors.add(srcParent);

				if (srcParent.getParent() instanceof IStateflowNodeContainer) {
					srcParent = (IStateflowNodeContainer<?>) srcParent.getParent();
				} else {
					break;
				}
			}

			IStateflowNodeContainer<?> dstParent = dst.getParent();
			// The first ancestor of the destination that is also an ancestor of the source is the
			// nearest one.
			while (dstParent != null) {
				if (srcAncestors.contains(dstParent)) {
					return dstParent;
				}
				if (dstParent.getParent() instanceof IStateflowNodeContainer) {
					dstParent = (IStateflowNodeContainer<?>) dstParent.getParent();
				} else {
					break;
				}
			}

			return null;
		}
	}

}
