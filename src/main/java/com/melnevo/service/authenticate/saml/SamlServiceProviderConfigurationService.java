/*
 * REST endpoints that build SAML service provider metadata XML from a SAML authentication option
 * and renew that option's certificate. Stored options are read from the global server option index
 * under a key built from the given name, and a lookup that finds no SAML option ends in a 404. The
 * GET endpoint needs no login, while both POST endpoints require administrative permission. The
 * edited-configuration endpoint works on an option sent in the request body and returns storage
 * and bad-request failures as a hint instead of an error.
 */
package com.melnevo.service.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlCertificateRefreshTrigger;
import com.melnevo.core.authenticate.saml.SamlUtils;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.authenticate.SsoAuthenticationServiceBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Services for generating SAML service provider configuration metadata.
 */
@Path("api/auth/saml/sp-configuration")
public class SamlServiceProviderConfigurationService extends SsoAuthenticationServiceBase {

	/**
	 * Returns the current SAML service provider configuration as XML meta data.
	 */
	@GET
	@Operation(summary = "Returns the configuration of the service provider that is stored at the named option.", description = "This is meant to simplify the configuration of the identity provider.", responses = {
			@ApiResponse(responseCode = "200", description = "Metadata XML", content = @Content(mediaType = "application/xml")),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found") })
	@RequiresNoLogin
	@Produces(MediaType.APPLICATION_XML)
	public Response getStoredServiceProviderConfiguration(@QueryParam("name") String name) {
		try {
			SamlAuthenticationOption samlAuthenticationOption = getSamlAuthenticationOption(name);
			List<String> hints = new ArrayList<>();
			String xml = SamlUtils.createServiceProviderConfiguration(samlAuthenticationOption,
					determineServiceLocationUrl(samlAuthenticationOption), hints);
			// The XML is sent as raw bytes with the XML media type; the hints gathered by the
			// metadata builder are not part of this response.
			return Response.ok(StringUtils.stringToBytes(xml), MediaType.APPLICATION_XML_TYPE).build();
		} catch (StorageException e) {
			// Storage failures become a 400, unlike a missing option, which surfaces as a 404 from
			// the lookup.
			throw new BadRequestException(e);
		}
	}

	/**
	 * Regenerates the SAML service provider certificate. Returns whether the certificate could be updated.
	 */
	@POST
	@Path("certificate/generate")
	@Operation(summary = "Generate Service Provider certificate", description = "Generates a new certificate for the service provider stored at the named option.", responses = {
			@ApiResponse(responseCode = "200", description = "Whether the certificate could be updated", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = boolean.class))),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found") })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public boolean regenerateStoredServiceProviderCertificate(@QueryParam("name") String name) {
		try {
			// Called only for its check: it throws a 404 before any renewal runs if no SAML option
			// is stored under this name.
			getSamlAuthenticationOption(name);
			// Renewal is addressed by name, not by the looked-up option, and its boolean result is
			// returned unchanged as the JSON body.
			return SamlCertificateRefreshTrigger.renewSamlCertificate(name, getIndexLayer(), true);
		} catch (StorageException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * Returns the stored option only when it is a SAML option; a missing entry (null fails the
	 * instanceof test) or an option of another type both end in a NotFoundException.
	 */
	private SamlAuthenticationOption getSamlAuthenticationOption(String name) throws StorageException {
		IOption option = openGlobalIndex(ServerOptionIndex.class)
				.getOption(buildSamlAuthenticationOptionKey(name));
		if (option instanceof SamlAuthenticationOption samlAuthenticationOption) {
			return samlAuthenticationOption;
		} else {
			throw new NotFoundException("No SAML configuration of this name found: " + name);
		}
	}

	/**
	 * For example, the name "corp" gives the key "server:corp", and a null name gives
	 * "server:null" through string concatenation.
	 */
	private static String buildSamlAuthenticationOptionKey(String name) {
		return "server:" + name;
	}

	/**
	 * Returns the SAML service provider configuration for the passed option as XML meta data, together with hints.
	 */
	@POST
	@Operation(summary = "Returns the configuration of the service provider that is passed to this service.", description = "This is meant to simplify the configuration of the identity provider.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public SamlServiceProviderConfiguration getEditedServiceProviderConfiguration(@QueryParam("name") String name,
			SamlAuthenticationOption option) {
		// Filled by the metadata builder and then handed to the result, so the hints it adds reach
		// the caller.
		List<String> hints = new ArrayList<>();
		try {
			IOption existingOption = openGlobalIndex(ServerOptionIndex.class)
					.getOption(buildSamlAuthenticationOptionKey(name));
			// With nothing stored under the name, the submitted option is used as sent; otherwise
			// it first takes in the stored option through integrateExistingOption.
			if (existingOption != null) {
				option.integrateExistingOption(existingOption);
			}
			return new SamlServiceProviderConfiguration(
					SamlUtils.createServiceProviderConfiguration(option, determineServiceLocationUrl(option), hints),
					hints);
		} catch (BadRequestException | StorageException e) {
			// The request still succeeds, with "<missing>" as the XML and the exception message as
			// the only hint; hints gathered before the failure are dropped, and other exceptions
			// propagate.
			return new SamlServiceProviderConfiguration("<missing>",
					Collections.singletonList("Failed to create metadata: " + e.getMessage()));
		}
	}

	/**
	 * @return The URL under which the SAML provider can be reached by the IdP.
	 */
	private String determineServiceLocationUrl(SamlAuthenticationOption option) {
		// The URL is built from the base URI of the current request, so the metadata depends on
		// the host and path through which the service was called.
		return option.getAcsUrl(serviceInfo.getRequestBaseUri());
	}

	/** The metadata XML of the SAML Service Provider (SP) and hints for configuring the SP at the IdP. */
	public static class SamlServiceProviderConfiguration {

		/** Hints on how the SP can be configured at the IdP. */
		@JsonProperty
		private final List<String> hints = new ArrayList<>();

		/** The metadata XML of the SAML Service Provider (SP). */
		@JsonProperty
		private final String metadataXml;

		/**
		 * The hints are copied into this object's own list, so later changes to the caller's list
		 * do not alter it.
		 */
		private SamlServiceProviderConfiguration(String metadataXml, List<String> hints) {
			this.metadataXml = metadataXml;
			this.hints.addAll(hints);
		}
	}

}
