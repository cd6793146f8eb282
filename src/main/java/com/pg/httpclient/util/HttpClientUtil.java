package com.pg.httpclient.util;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class HttpClientUtil {

	private HttpClientUtil() {
	}

	// the BluKrypt gateways answer with self-signed certificates, issued to the host they are called by
	public static HttpClient getSSlConnection() throws GeneralSecurityException {
		// Builds a new client on each call. It trusts a chain of one self-signed certificate
		// besides the default trust store, and DefaultHostnameVerifier still requires the
		// certificate name to match the host.
		return HttpClients.custom()
				.setSSLContext(SSLContexts.custom().loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE).build())
				.setSSLHostnameVerifier(new DefaultHostnameVerifier()).build();
	}
}
