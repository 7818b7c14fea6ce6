package com.melnevo.core.authenticate.saml;

import java.util.List;
import java.util.Map;

/** A user authenticated by a (signature-checked) SAML response, together with the details of the response. */
public class SamlAuthenticationResult extends SamlUser {

	private final SamlResponseDetails responseDetails;

	/** Constructor. */
	public SamlAuthenticationResult(String nameId, Map<String, List<String>> attributes,
			SamlAuthenticationOption samlServer, SamlResponseDetails responseDetails) {
		super(nameId, attributes, samlServer);
		this.responseDetails = responseDetails;
	}

	/** Returns the authenticated user. */
	public SamlUser user() {
		return this;
	}

	/** Returns the details of the response, to be validated against the request. */
	public SamlResponseDetails responseDetails() {
		return responseDetails;
	}
}
