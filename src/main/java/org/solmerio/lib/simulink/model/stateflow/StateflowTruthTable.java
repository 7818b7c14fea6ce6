package org.solmerio.lib.simulink.model.stateflow;

/** A truth table function of a Stateflow chart. */
public class StateflowTruthTable extends StateflowState {

	/** Constructor. */
	public StateflowTruthTable(String id) {
		super(id);
	}
}
