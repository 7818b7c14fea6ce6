package org.solmerio.lib.simulink.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.ParameterizedElement;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the data sent to the UI to display elements of Simulink models and Stateflow charts. Each element
 * is described by its kind, qualified name, name and the parameters from the model file (which hold e.g. the
 * positions).
 */
public abstract class SimulinkUiDataBase {

	/** The kind of element, e.g. "SimulinkBlock" or "StateflowNode". */
	@JsonProperty("type")
	private final String type;

	/** The qualified name of the element within the model. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** The name of the element. */
	@JsonProperty("name")
	private final @Nullable String name;

	/** The parameters of the element. */
	@JsonProperty("parameters")
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Constructor. */
	protected SimulinkUiDataBase(String type, ParameterizedElement element, @Nullable String name) {
		this.type = type;
		this.qualifiedName = element.buildQualifiedName();
		this.name = name;
		for (String parameterName : element.getParameterNames()) {
			parameters.put(parameterName, element.getParameter(parameterName));
		}
	}

	/** Returns the kind of element. */
	public String getType() {
		return type;
	}

	/** Returns the qualified name of the element. */
	public String getQualifiedName() {
		return qualifiedName;
	}
}
