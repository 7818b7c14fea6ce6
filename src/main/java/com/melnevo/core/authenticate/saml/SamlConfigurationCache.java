package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.MarshalException;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads SAML responses of the configured identity providers: finds the identity provider by issuer, checks the XML
 * signature with its certificates (caching the parsed metadata) and extracts the user and the response details.
 */
public final class SamlConfigurationCache {

	private static final String PROTOCOL_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:protocol";

	private static final String ASSERTION_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:assertion";

	private static final String SUCCESS_STATUS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	private static final SamlConfigurationCache INSTANCE = new SamlConfigurationCache();

	/** The parsed metadata of identity providers by their metadata XML. */
	private final Map<String, IdentityProvider> identityProviders = new ConcurrentHashMap<>();

	private SamlConfigurationCache() {
		// singleton
	}

	/** Returns the single instance. */
	public static SamlConfigurationCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads the (Base64 encoded) SAML response of one of the identity providers of the options.
	 *
	 * @throws BadRequestException
	 *             if the response is invalid, not signed by the identity provider or not successful.
	 */
	public SamlAuthenticationResult getUserFromResponse(String samlResponseBase64,
			List<SamlAuthenticationOption> options) {
		Document document;
		try {
			String xml = new String(Base64.getMimeDecoder().decode(samlResponseBase64.strip()),
					StandardCharsets.UTF_8);
			document = SamlUtils.parseXml(xml);
		} catch (IllegalArgumentException | IOException e) {
			throw new BadRequestException("Invalid SAML response: " + e.getMessage(), e);
		}
		Element response = document.getDocumentElement();
		if (!PROTOCOL_NAMESPACE.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
			throw new BadRequestException("The SAML message is no response.");
		}
		markIdAttributes(response);
		checkStatus(response);
		String issuer = findIssuer(response);
		SamlAuthenticationOption option = findOption(issuer, options);
		IdentityProvider identityProvider = getIdentityProvider(option);
		Element assertion = findSignedAssertion(response, identityProvider);
		return createResult(response, assertion, option);
	}

	/** Checks that the response reports success. */
	private static void checkStatus(Element response) {
		Element statusCode = firstDescendant(response, PROTOCOL_NAMESPACE, "StatusCode");
		if (statusCode == null || !SUCCESS_STATUS.equals(statusCode.getAttribute("Value"))) {
			throw new BadRequestException("The identity provider reported a failed login"
					+ (statusCode == null ? "" : " (" + statusCode.getAttribute("Value") + ")"));
		}
	}

	/** Returns the issuer of the response or its assertion. */
	private static @Nullable String findIssuer(Element response) {
		Element issuer = firstDescendant(response, ASSERTION_NAMESPACE, "Issuer");
		return issuer == null ? null : issuer.getTextContent().strip();
	}

	/** Returns the option of the identity provider that issued the response. */
	private SamlAuthenticationOption findOption(@Nullable String issuer, List<SamlAuthenticationOption> options) {
		if (options.isEmpty()) {
			throw new BadRequestException("No SAML identity provider is configured.");
		}
		for (SamlAuthenticationOption option : options) {
			if (issuer != null && issuer.equals(getIdentityProvider(option).entityId())) {
				return option;
			}
		}
		if (options.size() == 1 && issuer == null) {
			return options.get(0);
		}
		throw new BadRequestException("The SAML response was issued by an unknown identity provider: " + issuer);
	}

	/** Returns the parsed metadata of the option's identity provider. */
	private IdentityProvider getIdentityProvider(SamlAuthenticationOption option) {
		return identityProviders.computeIfAbsent(option.identityProviderMetadata, metadata -> {
			try {
				return new IdentityProvider(SamlUtils.getIdentityProviderEntityId(option),
						SamlUtils.getSigningCertificates(option));
			} catch (IOException e) {
				throw new BadRequestException("Invalid identity provider metadata: " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Returns the assertion covered by a valid signature of the identity provider: either the signed response's
	 * assertion or a signed assertion.
	 */
	private static Element findSignedAssertion(Element response, IdentityProvider identityProvider) {
		List<Element> assertions = children(response, ASSERTION_NAMESPACE, "Assertion");
		if (assertions.size() != 1) {
			throw new BadRequestException("The SAML response must contain exactly one (unencrypted) assertion.");
		}
		Element assertion = assertions.get(0);
		boolean responseSigned = isValidlySigned(response, identityProvider);
		boolean assertionSigned = isValidlySigned(assertion, identityProvider);
		if (!responseSigned && !assertionSigned) {
			throw new BadRequestException("The SAML response is not signed by the identity provider.");
		}
		return assertion;
	}

	/** Whether the element has a direct child signature that is valid and references the element itself. */
	private static boolean isValidlySigned(Element element, IdentityProvider identityProvider) {
		List<Element> signatures = children(element, XMLSignature.XMLNS, "Signature");
		if (signatures.size() != 1 || identityProvider.certificates().isEmpty()) {
			return false;
		}
		String id = element.getAttribute("ID");
		for (X509Certificate certificate : identityProvider.certificates()) {
			try {
				DOMValidateContext context = new DOMValidateContext(
						KeySelector.singletonKeySelector(certificate.getPublicKey()), signatures.get(0));
				context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				if (signature.validate(context) && signature.getSignedInfo().getReferences().stream()
						.anyMatch(reference -> ("#" + id).equals(reference.getURI()))) {
					return true;
				}
			} catch (MarshalException | XMLSignatureException e) {
				// try the next certificate
			}
		}
		return false;
	}

	/** Creates the result from the assertion. */
	private static SamlAuthenticationResult createResult(Element response, Element assertion,
			SamlAuthenticationOption option) {
		Element nameId = firstDescendant(assertion, ASSERTION_NAMESPACE, "NameID");
		if (nameId == null || StringUtils.isEmpty(nameId.getTextContent().strip())) {
			throw new BadRequestException("The SAML assertion has no NameID.");
		}
		Map<String, List<String>> attributes = new LinkedHashMap<>();
		for (Element attribute : descendants(assertion, ASSERTION_NAMESPACE, "Attribute")) {
			List<String> values = new ArrayList<>();
			for (Element value : descendants(attribute, ASSERTION_NAMESPACE, "AttributeValue")) {
				values.add(value.getTextContent().strip());
			}
			attributes.computeIfAbsent(attribute.getAttribute("Name"), name -> new ArrayList<>()).addAll(values);
		}
		Element conditions = firstDescendant(assertion, ASSERTION_NAMESPACE, "Conditions");
		Element confirmationData = firstDescendant(assertion, ASSERTION_NAMESPACE, "SubjectConfirmationData");
		List<String> audiences = new ArrayList<>();
		for (Element audience : descendants(assertion, ASSERTION_NAMESPACE, "Audience")) {
			audiences.add(audience.getTextContent().strip());
		}
		String inResponseTo = emptyToNull(response.getAttribute("InResponseTo"));
		if (inResponseTo == null && confirmationData != null) {
			inResponseTo = emptyToNull(confirmationData.getAttribute("InResponseTo"));
		}
		SamlResponseDetails details = new SamlResponseDetails(inResponseTo,
				emptyToNull(response.getAttribute("Destination")),
				confirmationData == null ? null : emptyToNull(confirmationData.getAttribute("Recipient")), audiences,
				parseTime(conditions, "NotBefore"), parseTime(conditions, "NotOnOrAfter"),
				parseTime(confirmationData, "NotOnOrAfter"));
		return new SamlAuthenticationResult(nameId.getTextContent().strip(), attributes, option, details);
	}

	/** Registers the ID attributes, so that signature references can be resolved. */
	private static void markIdAttributes(Element element) {
		if (element.hasAttribute("ID")) {
			element.setIdAttribute("ID", true);
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element child) {
				markIdAttributes(child);
			}
		}
	}

	/** Returns the direct children with the name. */
	private static List<Element> children(Element parent, String namespace, String localName) {
		List<Element> result = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element element && namespace.equals(element.getNamespaceURI())
					&& localName.equals(element.getLocalName())) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns all descendants with the name. */
	private static List<Element> descendants(Element parent, String namespace, String localName) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** Returns the first descendant with the name, or null. */
	private static @Nullable Element firstDescendant(Element parent, String namespace, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/** Parses the time attribute of the element, if present. */
	private static @Nullable Instant parseTime(@Nullable Element element, String attribute) {
		if (element == null || !element.hasAttribute(attribute)) {
			return null;
		}
		try {
			return Instant.parse(element.getAttribute(attribute));
		} catch (RuntimeException e) {
			throw new BadRequestException("Invalid time in the SAML response: " + element.getAttribute(attribute));
		}
	}

	/** Returns null for empty strings. */
	private static @Nullable String emptyToNull(String value) {
		return StringUtils.isEmpty(value) ? null : value;
	}

	/** The parsed metadata of an identity provider. */
	private record IdentityProvider(String entityId, List<X509Certificate> certificates) {
	}
}
