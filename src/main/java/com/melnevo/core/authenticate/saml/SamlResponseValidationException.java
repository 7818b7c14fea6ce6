package com.melnevo.core.authenticate.saml;

/** SKELETON core2 */
public class SamlResponseValidationException extends Exception {
}
