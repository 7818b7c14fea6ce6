/*
 * Creates and renews the SAML service provider key pair and self-signed certificate kept in each
 * SAML option. The trigger's execute lists every SAML option id and passes each to
 * renewSamlCertificate without force. That method resolves the id, asks needsRenewal whether the
 * stored certificate is missing, unreadable or near expiry, and then generates an RSA key pair and
 * certificate. It writes both as PEM into the option's fields and stores the option again under
 * its original name and selector.
 */
package com.melnevo.core.authenticate.saml;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.jspecify.annotations.Nullable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates the certificates (self-signed, with private key) with which Melnevo acts as SAML service provider, and renews
 * them before they expire. As trigger it renews the certificates of all SAML options that expire within
 * {@link #RENEWAL_PERIOD} (or are missing).
 */
public class SamlCertificateRefreshTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The validity of created certificates. */
	private static final Duration VALIDITY = Duration.ofDays(3 * 365);

	/** Certificates expiring within this period are renewed. */
	private static final Duration RENEWAL_PERIOD = Duration.ofDays(30);

	@Override
	public void execute() throws Exception {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		for (String name : ServerOptionRegistry
				.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionId(), optionIndex).keySet()) {
			// Without force, only options whose certificate is missing, unreadable or expiring
			// within the renewal period get a new one.
			renewSamlCertificate(name, indexLayer, false);
		}
	}

	/**
	 * Creates a new service provider certificate for the SAML option of the given name if forced, if it has none or if
	 * it expires soon. Returns whether the certificate was renewed.
	 */
	public static boolean renewSamlCertificate(String name, IndexLayer indexLayer, boolean force)
			throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Map<String, IOption> options = ServerOptionRegistry
				.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionId(), optionIndex);
		// A bare name also matches a longer id, so "corp" matches the id "x/corp". If several ids
		// end the same way, the first one in the key set's iteration order is used.
		String optionId = options.keySet().stream()
				.filter(id -> id.equals(name) || id.endsWith("/" + name)).findFirst().orElse(null);
		// The pattern match also rejects an entry under this id that is not a SAML option.
		if (optionId == null || !(options.get(optionId) instanceof SamlAuthenticationOption option)) {
			LOGGER.warn("No SAML option named {} exists", name);
			return false;
		}
		// Forcing skips the expiry check, so an admin can replace a still valid certificate.
		if (!force && !needsRenewal(option)) {
			return false;
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(3072, new SecureRandom());
			KeyPair keyPair = generator.generateKeyPair();
			Instant now = Instant.now();
			X500Name subject = new X500Name("CN=Melnevo SAML Service Provider");
			// Issuer and subject are the same name, which makes the certificate self-signed. The
			// random 64-bit serial is non-negative. Validity starts one day in the past, so a
			// verifier whose clock lags slightly still accepts it, and it ends three years from
			// now.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
					new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
					Date.from(now.plus(VALIDITY)), subject, keyPair.getPublic());
			X509CertificateHolder holder = builder
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
			option.serviceProviderCertificate = toPem(holder);
			option.serviceProviderPrivateKey = toPem(keyPair.getPrivate());
		} catch (GeneralSecurityException | OperatorCreationException | java.io.IOException e) {
			// All key, signing and PEM errors surface to callers as the single checked
			// StorageException.
			throw new StorageException("Creating the SAML service provider certificate failed: " + e.getMessage(), e);
		}
		// Splitting the id gives back the name and selector it was read with, so putOption
		// overwrites that same entry.
		Pair<String, @Nullable String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionId);
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, nameAndSelector.getFirst(),
				nameAndSelector.getSecond(), option, optionIndex);
		LOGGER.info("Created a new SAML service provider certificate for {}", name);
		return true;
	}

	/** Whether the option has no certificate or one that expires soon. */
	private static boolean needsRenewal(SamlAuthenticationOption option) {
		if (StringUtils.isEmpty(option.serviceProviderCertificate)
				|| StringUtils.isEmpty(option.serviceProviderPrivateKey)) {
			return true;
		}
		try {
			// The MIME decoder tolerates the line breaks that remain in the PEM body once its
			// header and footer are stripped.
			byte[] der = Base64.getMimeDecoder().decode(SamlUtils.stripPem(option.serviceProviderCertificate));
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			// With a 30-day period, a certificate ending in 20 days is renewed, and one ending in
			// 40 days is kept.
			return certificate.getNotAfter().toInstant().isBefore(Instant.now().plus(RENEWAL_PERIOD));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A certificate that cannot be decoded or parsed is treated as needing renewal, so it
			// gets replaced.
			return true;
		}
	}

	/** Returns the object in PEM. */
	private static String toPem(Object object) throws java.io.IOException {
		StringWriter writer = new StringWriter();
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
			pemWriter.writeObject(object);
		}
		// The PEM writer is closed by the try block first, which flushes its output into the
		// StringWriter before it is read.
		return writer.toString();
	}
}
