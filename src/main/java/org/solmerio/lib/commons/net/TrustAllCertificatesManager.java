package org.solmerio.lib.commons.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** A trust manager that accepts every certificate, for connections whose certificates are not to be checked. */
public class TrustAllCertificatesManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client certificate is accepted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server certificate is accepted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
