package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;

/** The counts of different versions of our SAP components installed on the current instance. */
public class SapVersionCounts {

	/** The counts of different versions of the ABAP plugin. */
	@JsonProperty
	private final Map<String, Integer> abapVersions;

	/** The counts of different basis versions. */
	@JsonProperty
	private final Map<String, Integer> basisVersions;

	/** The counts of different versions of Melnevo-Connector. */
	@JsonProperty
	private final Map<String, Integer> connectorVersions;

	/**
	 * The counter sets are turned into maps when constructed, so later changes to a counter set do
	 * not show up in the serialized counts.
	 */
	public SapVersionCounts(CounterSet<String> abapVersions, CounterSet<String> basisVersions,
							CounterSet<String> connectorVersions) {
		this.abapVersions = abapVersions.toMap();
		this.basisVersions = basisVersions.toMap();
		this.connectorVersions = connectorVersions.toMap();
	}
}
