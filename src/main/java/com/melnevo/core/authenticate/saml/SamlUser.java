package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps the NameID and attributes of a SAML assertion together with the server option it came
 * from.
 */
public class SamlUser {

	private final String nameId;

	private final SamlAuthenticationOption samlServer;

	private final Map<String, List<String>> attributes;

	public SamlUser(String nameId, Map<String, List<String>> attributes, SamlAuthenticationOption samlServer) {
		this.nameId = nameId;
		this.samlServer = samlServer;
		this.attributes = attributes;
	}

	public SamlAuthenticationOption getSamlServer() {
		return samlServer;
	}

	public Optional<String> getFirstAttributeValue(String name) {
		return getAttributeValues(name).stream().findFirst();
	}

	/**
	 * Absent attributes yield an empty list rather than null.
	 */
	public List<String> getAttributeValues(String name) {
		return attributes.getOrDefault(name, Collections.emptyList());
	}

	/**
	 * Returns the melnevo user name of this saml user. If the samlServer of this user has no
	 * idAttribute set up, simply the nameId is returned, otherwise the first value of that attribute
	 * is returned.
	 *
	 * @throws BadRequestException if idAttribute is set via samlServer, but no value for the corresponding
	 *                             attribute key was present in the saml response.
	 */
	public String getMelnevoUserName() {
		String idAttribute = samlServer.idAttribute;
		// An empty or null idAttribute means the NameID itself is the user name, so no attribute
		// lookup happens.
		if (StringUtils.isEmpty(idAttribute)) {
			return nameId;
		}
		// Only the first value counts when the IdP sends several; a missing or empty attribute
		// list fails the request instead of falling back to the NameID.
		return getFirstAttributeValue(idAttribute).orElseThrow(() -> new BadRequestException(
				"SAML response did not contain a value for attribute '" + idAttribute + " for SAML user " + nameId));
	}
}
