package org.solmerio.lib.simulink.builder;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/** An entry of a Simulink data dictionary, e.g. a bus, a parameter or an alias type. */
public interface ISimulinkDataDictionaryEntry extends Serializable {

	/** Returns the name of the entry. */
	String getName();

	/** Returns the class of the entry as written in the dictionary, e.g. "Simulink.Bus". */
	String getEntryType();

	/** Returns the value of a property of the entry or {@code null}. */
	@Nullable
	String getProperty(String name);
}
