/*
 * Fetches the stored access token string for a given cloud id.
 */
package com.parablu.pcbd.dao;

public interface PciAuthorizationTokensDao {
	String getAccessTokenForODBBackup(int cloudId);
}
