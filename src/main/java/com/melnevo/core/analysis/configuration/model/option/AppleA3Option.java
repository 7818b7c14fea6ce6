package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.io.Serializable;

/**
 * Names the server option holding the Apple A3 (single sign-on) settings a connector authenticates with.
 *
 * @param name the name of the server option, empty if none is chosen
 */
public record AppleA3Option(String name) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return name;
	}
}
