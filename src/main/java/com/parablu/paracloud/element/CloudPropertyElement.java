/*
 * Mutable bean holding one set of cloud-level settings: a mount path, an SSL authentication flag,
 * three feature flags (brevity logging, global local-storage check, muxed) and a URL. It does no
 * validation. The booleans read false and the strings null until their setters run. The SSL flag
 * is read through getSslAuthEnabled, while the other booleans use is-prefixed getters.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

	private String mntParacloudPath;
	private boolean sslAuthEnabled;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private boolean muxedEnabled;
	private String adfsUrl;

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}
}
