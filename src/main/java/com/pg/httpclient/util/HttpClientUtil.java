package com.pg.httpclient.util;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class HttpClientUtil {

	private HttpClientUtil() {
	}

	// the BluKrypt gateways answer with self-signed certificates
	public static HttpClient getSSlConnection() throws GeneralSecurityException {
		return HttpClients.custom()
				.setSSLContext(SSLContexts.custom().loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE).build())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
	}
}
