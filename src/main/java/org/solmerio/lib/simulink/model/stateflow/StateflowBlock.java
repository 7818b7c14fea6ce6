package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** The Simulink block of a Stateflow chart. Its sub-blocks are the generated blocks that connect the chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart shown by the block. */
	private @Nullable StateflowChart chart;

	/** Returns the chart of the block. */
	public @Nullable StateflowChart getChart() {
		return chart;
	}

	/** Sets the chart of the block and the block of the chart. */
	public void setChart(StateflowChart chart) {
		this.chart = chart;
		chart.setStateflowBlock(this);
	}
}
