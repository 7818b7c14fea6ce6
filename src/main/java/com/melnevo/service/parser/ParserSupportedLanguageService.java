/*
 * Answers a GET on a language named in the URL path with true when that language is in the shallow
 * parser factory's supported set and false otherwise. The endpoint needs no permission and reads
 * no project data.
 */
package com.melnevo.service.parser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

/** API Service that checks if Melnevo has a shallow parser available for the given language. */
@Path("api/parser/{language}")
public class ParserSupportedLanguageService extends ApiBase {

	/**
	 * @return whether the given language has a shallow parser
	 */
	@GET
	@Operation(summary = "Is shallow parser supported", description = "Returns whether the given language has a shallow parser.", tags = "Source Code", responses = {
			@ApiResponse(responseCode = "400", description = "Param language must be a language known to melnevo (included in our ELanguages).") })
	@RequiresNoPermission
	public boolean isSupported(
			@Parameter(description = "The name of the language that we want to check for parser support") @PathParam(
					"language") ELanguage language) {
		// The set is checked again on every request. A language that ELanguage knows but that has
		// no registered parser gives false, not an error.
		return ShallowParserFactory.getSupportedLanguages().contains(language);
	}

}
