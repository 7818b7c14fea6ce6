package com.melnevo.service.autocomplete;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/**
 * The interface for an autocompletion service that is able to find matching
 * autocompletion alternatives for a given input string.
 */
public interface IAutocompletionService<T> {

	/**
	 * Returns the list of matching autocompletion alternatives.
	 *
	 * @param token        The substring pattern to match against these items.
	 * @param isRegex      If true, the token will be interpreted as a regular
	 *                     expression.
	 * @param limitResults Defines how many results should be requested.
	 * @return The list of names matching the given substring.
	 */
	@GET
	@Path("find")
	@ServiceType(EServiceType.WEB_UI)
	@Operation(summary = "Get autocompletion suggestions", description = "Gets autocompletion suggestions based on the input")
	Collection<T> findWithAutocompletion(@QueryParam("token") String token,
			@QueryParam("regex") boolean isRegex,
			@QueryParam("max_matches") @DefaultValue("50") int limitResults) throws StorageException;

}
