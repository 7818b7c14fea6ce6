package com.melnevo.service.admin.sap;

import java.io.Serial;

import jakarta.ws.rs.NotFoundException;

/** Thrown (as 404) if no project visible to the user is configured for an SAP system ID. */
public class SapSystemIdNotFoundException extends NotFoundException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SapSystemIdNotFoundException(String sapSystemId) {
		super("No project found for SAP system ID " + sapSystemId + ".");
	}
}
