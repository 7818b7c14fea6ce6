package org.solmerio.lib.simulink.util;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Utility methods for Stateflow charts. */
public final class StateflowUtils {

	/** The value of the chart parameter "actionLanguage" for C. */
	private static final String ACTION_LANGUAGE_C = "2";

	private StateflowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Counts the states (exclusive and parallel, not functions or boxes) of all charts of the machine. */
	public static int countStates(StateflowMachine machine) {
		int count = 0;
		for (StateflowChart chart : machine.getCharts()) {
			count += countStates(chart);
		}
		return count;
	}

	private static int countStates(IStateflowNodeContainer<?> container) {
		int count = 0;
		for (StateflowNodeBase node : container.getNodes()) {
			if (node instanceof StateflowState state) {
				if ("OR_STATE".equals(state.getType()) || "AND_STATE".equals(state.getType())) {
					count++;
				}
				count += countStates(state);
			}
		}
		return count;
	}

	/** Returns the chart containing the state. */
	public static StateflowChart getChart(StateflowState state) {
		return state.accessChart();
	}

	/** Returns whether the chart uses C as action language (instead of MATLAB). */
	public static boolean hasActionLanguageC(StateflowChart chart) {
		return ACTION_LANGUAGE_C.equals(chart.accessChart().getParameter("actionLanguage"));
	}

	/**
	 * Returns the part of the state's label after the state name, which holds the state actions. The name ends at
	 * the first line break or slash.
	 */
	public static String extractStateActionsFromStateflowLabel(StateflowState state) {
		String label = state.getLabel();
		if (label == null) {
			return "";
		}
		int end = 0;
		while (end < label.length() && label.charAt(end) != '\n' && label.charAt(end) != '/') {
			end++;
		}
		if (end >= label.length()) {
			return "";
		}
		return label.substring(end + 1);
	}
}
