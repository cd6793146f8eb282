/*
 * Process-wide settings kept in static fields, written by static setters and read back through a
 * few static getters, so every class in the JVM sees the same values once they are set. Values are
 * stored exactly as handed in, except the two thread limits, which are trimmed and parsed to int.
 * The nested enums supply, through toString, the action and status strings used in event hub
 * documents. Because the state is static, it outlives any one Spring context and carries from one
 * test to the next unless a setter overwrites it.
 */
package com.pg.helper.constant;

public class PCHelperConstant {

	/**
	 * Renaming a constant changes the string its toString yields, so stored records carrying the
	 * old name would no longer match.
	 */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	/**
	 * MSServiceImpl matches START_BACKUP.toString() against the stored action field, so these
	 * names must equal the action strings in the database.
	 */
	public enum EVENTHUB_ACTION {
		START_BACKUP, FULL_BACKUP
	}

	/**
	 * Each String setting stays null until its setter runs and is kept exactly as given, so
	 * surrounding spaces are not removed and nothing is parsed.
	 */
	private static String backupCollectionQueryRequired;
	/**
	 * The boolean settings read false until their setters run.
	 */
	private static boolean brevityLogging;
	private static String chunkCollectionQueryRequired;
	private static String chunkTotalBuckets;
	private static String componentName;
	private static boolean globalCheckForLocalStorage;
	/**
	 * Stays 0 until setJobThreadLimit succeeds; only the parsed int is kept, not the original
	 * text.
	 */
	private static int jobThreadLimit;
	private static String jobsStopEnabled;
	private static String maxRetryForChunkUpdate;
	private static String moveFileFromBkpToLocalInterval;
	private static boolean muxedEnabled;
	/**
	 * The three ODB values are held as text; nothing here converts the frequency or the timestamp
	 * into numbers.
	 */
	private static String oDBCallFrequency;
	private static String oDBDecorationValue;
	private static String oDBDownloadPriorityTimeStamp;
	private static String pGOverLoadInactivityPeriod;
	private static String pGOverloadLimit;
	private static String propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static String propertyFileValueEncryptionEnabled;
	private static String propertyFileValueGatewayname;
	private static String propertyFileValueLocalStorageEnabled;
	private static String propertyFileValueParacloudMountPoint;
	private static String propertyFileValueParacloudUrl;
	private static String propertyFileValueSslAuthEnabled;
	private static String propertyFileValueSyncFtpEnabled;
	private static String propertyFileValueSyncUploadPath;
	private static String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	/**
	 * The proxy port is kept as text like the host, user name and password; nothing here turns it
	 * into a number.
	 */
	private static String proxyHost;
	private static String proxyPassword;
	private static String proxyPort;
	private static String proxyUserName;
	private static String queryLimit;
	private static String restoreQueryLimit;
	private static String retryOdbFolderValue;
	private static String syncFtpHostProperty;
	private static String syncFtpPwdProperty;
	private static String syncFtpUserProperty;
	/**
	 * Stays 0 until setThreadLimit succeeds.
	 */
	private static int threadLimit;

	/**
	 * Every setter overwrites one shared static value for the whole process; the last call wins.
	 */
	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		PCHelperConstant.chunkCollectionQueryRequired = chunkCollectionQueryRequired;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = chunkTotalBuckets;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	/**
	 * Trims before parsing, so " 2 " gives 2. A null argument throws NullPointerException, and
	 * text such as "2.5" or "" throws NumberFormatException. In both cases the previous limit is
	 * kept, because the field is assigned only after parsing succeeds.
	 */
	public static void setJobThreadLimit(String jobThreadLimit) {
		PCHelperConstant.jobThreadLimit = Integer.parseInt(jobThreadLimit.trim());
	}

	public static int getJobThreadLimit() {
		return jobThreadLimit;
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		PCHelperConstant.maxRetryForChunkUpdate = maxRetryForChunkUpdate;
	}

	public static void setMoveFileFromBkpToLocalInterval(String moveFileFromBkpToLocalInterval) {
		PCHelperConstant.moveFileFromBkpToLocalInterval = moveFileFromBkpToLocalInterval;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static void setODBCallFrequency(String oDBCallFrequency) {
		PCHelperConstant.oDBCallFrequency = oDBCallFrequency;
	}

	public static void setODBDecorationValue(String oDBDecorationValue) {
		PCHelperConstant.oDBDecorationValue = oDBDecorationValue;
	}

	public static void setODBDownloadPriorityTimeStamp(String oDBDownloadPriorityTimeStamp) {
		PCHelperConstant.oDBDownloadPriorityTimeStamp = oDBDownloadPriorityTimeStamp;
	}

	public static void setPGOverLoadInactivityPeriod(String pGOverLoadInactivityPeriod) {
		PCHelperConstant.pGOverLoadInactivityPeriod = pGOverLoadInactivityPeriod;
	}

	public static void setPGOverloadLimit(String pGOverloadLimit) {
		PCHelperConstant.pGOverloadLimit = pGOverloadLimit;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String propertyFileValueDeleteBkptblWhenChunksNotFound) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = propertyFileValueDeleteBkptblWhenChunksNotFound;
	}

	public static void setPropertyFileValueEncryptionEnabled(String propertyFileValueEncryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = propertyFileValueEncryptionEnabled;
	}

	public static void setPropertyFileValueGatewayname(String propertyFileValueGatewayname) {
		PCHelperConstant.propertyFileValueGatewayname = propertyFileValueGatewayname;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String propertyFileValueLocalStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = propertyFileValueLocalStorageEnabled;
	}

	/**
	 * The mount point is the root under which MSServiceImpl places backup files, as
	 * mountPoint/cloudName/userName/product, so it should be set before any backup runs.
	 */
	public static void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	/**
	 * MSServiceImpl.getBackupFolder reads this on each call rather than caching it, so a later set
	 * takes effect for the next user processed.
	 */
	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	public static void setPropertyFileValueParacloudUrl(String propertyFileValueParacloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String propertyFileValueSyncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = propertyFileValueSyncFtpEnabled;
	}

	public static void setPropertyFileValueSyncUploadPath(String propertyFileValueSyncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = propertyFileValueSyncUploadPath;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv = propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	public static void setProxyPort(String proxyPort) {
		PCHelperConstant.proxyPort = proxyPort;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		PCHelperConstant.retryOdbFolderValue = retryOdbFolderValue;
	}

	/**
	 * The sync FTP host, user and password are held as plain strings, like the other values, and
	 * are never checked against each other.
	 */
	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	/**
	 * Parses the same way as setJobThreadLimit: trimmed, then Integer.parseInt. A bad value throws
	 * and leaves the old limit in place.
	 */
	public static void setThreadLimit(String threadLimit) {
		PCHelperConstant.threadLimit = Integer.parseInt(threadLimit.trim());
	}

	public static int getThreadLimit() {
		return threadLimit;
	}
}
