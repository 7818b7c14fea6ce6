package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** The root of a Simulink model or library: a block whose system is the top-level system of the model file. */
public class SimulinkModel extends SimulinkBlock {

	/** The block type reported for the model itself. */
	public static final String BLOCK_DIAGRAM_TYPE = "BlockDiagram";

	/** The path of the file the model was read from. */
	private final String uniformPath;

	/** The Stateflow machine of the model or {@code null} if it has no Stateflow charts. */
	private @Nullable StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the path of the file the model was read from. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the Stateflow machine of the model or {@code null}. */
	public @Nullable StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine of the model. */
	public void setStateflowMachine(@Nullable StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}

	/** Returns whether the model is a block library. */
	public boolean isLibrary() {
		return "library".equalsIgnoreCase(getParameter("BlockDiagramType"));
	}

	@Override
	public String getType() {
		return BLOCK_DIAGRAM_TYPE;
	}

	@Override
	public @Nullable SimulinkBlock getParent() {
		return null;
	}
}
