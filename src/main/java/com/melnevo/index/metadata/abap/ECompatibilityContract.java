package com.melnevo.index.metadata.abap;

/** The compatibility contracts of released ABAP objects (SAP data type ARS_RELEASE_CONTRACT). */
public enum ECompatibilityContract {

	/** Extension (enhancement) of the object. */
	C0("C0"),

	/** Use in ABAP code of the same system (key user and cloud development). */
	C1("C1"),

	/** Use as remote API. */
	C2("C2"),

	/** Management of configuration content. */
	C3("C3"),

	/** Use in ABAP-managed database procedures. */
	C4("C4"),

	/** A contract that is not known. */
	UNKNOWN("");

	/** The id of the contract in the SAP system. */
	private final String id;

	ECompatibilityContract(String id) {
		this.id = id;
	}

	/** Returns the id of the contract in the SAP system. */
	public String getId() {
		return id;
	}

	/** Returns the contract with the given id, or {@link #UNKNOWN}. */
	public static ECompatibilityContract getCompatibilityContract(String id) {
		for (ECompatibilityContract contract : values()) {
			if (contract != UNKNOWN && contract.id.equalsIgnoreCase(id.strip())) {
				return contract;
			}
		}
		return UNKNOWN;
	}
}
