package com.melnevo.core.license;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for Melnevo's Licensing system, for internal use only
 * 
 * giving access to groups of similar algorithms to generate/sign &amp; validate licenses.
 */
public final class LicenseUtil {

	private LicenseUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the {@link Signature} for signing and verifying.
	 */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		// Signing and verifying must use the same algorithm, so changing this name invalidates
		// every existing signature.
		return Signature.getInstance("SHA1withDSA");
	}

	/**
	 * Creates the {@link KeyFactory} for converting keys into byte arrays and vice
	 * versa.
	 */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		// Must match the key algorithm of the key pair generator below, or encoded keys cannot be
		// converted back.
		return KeyFactory.getInstance("DSA");
	}

	/**
	 * Gives access to the algorithm for creating a {@link SecureRandom} object, for
	 * generating the signature key pair.
	 */
	public static SecureRandom getSecureRandomAlgorithm() throws NoSuchAlgorithmException {
		return SecureRandom.getInstance("SHA1PRNG");
	}

	/**
	 * Gives access to the algorithm for creating a {@link KeyPairGenerator} object,
	 * for generating the signature key pair.
	 */
	public static KeyPairGenerator getKeyPairAlgorithm() throws NoSuchAlgorithmException {
		// Generated keys must stay compatible with the signature algorithm, which expects keys of
		// this type.
		return KeyPairGenerator.getInstance("DSA");
	}

}
