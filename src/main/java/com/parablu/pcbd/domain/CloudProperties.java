/*
 * Per-cloud settings: a mount path, an ADFS URL and flags for SSL authentication, brevity logging,
 * a global local-storage check and muxing.
 */
package com.parablu.pcbd.domain;

public class CloudProperties {

	private int cloudId;
	private String mntParacloudPath;
	private boolean sslAuthEnabled;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private boolean muxedEnabled;
	private String adfsUrl;

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	/**
	 * Uses the get prefix rather than is, unlike the other boolean getters here.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}
}
