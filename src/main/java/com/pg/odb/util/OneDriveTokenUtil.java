/*
 * Holds one eagerly created instance that callers reach through getInstance, so its DAO reference
 * and update flag are shared by every caller. The DAO has to be supplied through
 * setPciAuthorizationTokensDao before getAccessTokenForODBBackup is used, because that method just
 * hands the cloud id to the DAO.
 */
package com.pg.odb.util;

import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.pg.element.PciAuthorizationTokenElement;

import org.apache.log4j.Logger;

public class OneDriveTokenUtil {

	private static final int MAX_FILE_COUNT = 4000;

	/**
	 * Built when the class loads, so getInstance always returns this same object.
	 */
	private static OneDriveTokenUtil singleton = new OneDriveTokenUtil();

	private static Logger logger = Logger.getLogger(OneDriveTokenUtil.class);

	private boolean isUpdateCalled = false;

	public boolean isUpdateCalled() {
		return isUpdateCalled;
	}

	public void setUpdateCalled(boolean isUpdateCalled) {
		this.isUpdateCalled = isUpdateCalled;
	}

	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	/**
	 * Private, so the only instance is the static one above.
	 */
	private OneDriveTokenUtil() {
		
	}

	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	public static OneDriveTokenUtil getInstance() {
		return singleton;
	}

	private synchronized void updateOdbCount(boolean isSync, String userName, int count,
			String emailId, PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName) {

	}
	/**
	 * Throws NullPointerException if the DAO setter has not been called yet; otherwise returns
	 * whatever the DAO yields for the cloud id.
	 */
	public String getAccessTokenForODBBackup(int cloudId) {
		return pciAuthorizationTokensDao.getAccessTokenForODBBackup(cloudId);
	}
}
