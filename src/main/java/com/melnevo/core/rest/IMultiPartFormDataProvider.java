package com.melnevo.core.rest;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.util.Optional;

/** Gives access to the parameters of a request's form data (URL encoded or multipart). */
public interface IMultiPartFormDataProvider {

	/** Returns the value of the form parameter, if the request has form data with this parameter. */
	Optional<String> getParameter(String parameterName);

	/** Returns all form parameters. */
	MultivaluedMap<String, String> getFormParameters() throws IOException;
}
