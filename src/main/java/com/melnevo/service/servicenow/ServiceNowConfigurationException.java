package com.melnevo.service.servicenow;

import java.io.Serial;

import jakarta.ws.rs.BadRequestException;

/** Thrown (as 400) if the ServiceNow export settings of a project are invalid. */
public class ServiceNowConfigurationException extends BadRequestException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNowConfigurationException(String message) {
		super(message);
	}
}
