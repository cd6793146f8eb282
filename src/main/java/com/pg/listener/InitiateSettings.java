/*
 * Loads runtime settings into the static fields of PCHelperConstant. The component name comes from
 * privacygateway.properties on the classpath and selects a Components record, whose string
 * property map is copied key by key. Before that copying, flags are applied from cloud property
 * record 1, or from in-memory defaults when that record is absent. A key missing from the map
 * leaves its constant untouched, and any exception stops the copying where it happened, leaving
 * earlier values set. componentSettingService must be injected through its setter before
 * initiateComponentProperty runs.
 */
package com.pg.listener;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class InitiateSettings {

	private static Logger logger = LoggerFactory
			.getLogger(InitiateSettings.class);

	/**
	 * Source of both database records and never created here. If initiateComponentProperty runs
	 * before setComponentSettingService, the first use throws a NullPointerException, which the
	 * catch block only logs.
	 */
	private ComponentSettingService componentSettingService;

	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(
			ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	/**
	 * Public entry point that always returns normally, because every error is caught and logged
	 * inside initiatePropertiesFromDB.
	 */
	public void initiateComponentProperty() {
		initiatePropertiesFromDB();
	}

	/**
	 * Steps run in a fixed order: read the file, fetch the component record and its map, fetch or
	 * default the cloud record, apply the cloud values, then apply each map key that is present.
	 * All steps share one try block, so a failure at any step skips every step after it.
	 */
	private void initiatePropertiesFromDB() {
		logger.debug("Inside InitiateSettings");
		Properties props = null;

		try {
			// Resolved against the classpath root. If the file is missing, loadProperties throws
			// and no constant is changed. A file without componentName passes null on to
			// getComponents.
			Resource resource = new ClassPathResource(
					"privacygateway.properties");
			props = PropertiesLoaderUtils.loadProperties(resource);

			// getting components details from db by passing component name
			Components components = componentSettingService.getComponents(
					props.getProperty("componentName"),
					1);
			// If no Components record comes back, this dereference throws and nothing below it
			// runs.
			logger.debug("getting components properties from db of"
					+ components.getComponentName());
			// Keys and values are plain strings, and each value is handed to its setter unparsed.
			// A null map makes the first containsKey throw, after the cloud values have already
			// been applied.
			Map<String, String> componentProperties = components
					.getComponentsProperties();

			// Record 1 is read on every call. Only a null result falls back to defaults; a stored
			// record is used exactly as returned.
			CloudPropertyElement cloudPropertyElement = componentSettingService
					.getCloudPropertyElement(1);
			if (cloudPropertyElement == null) {
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				// The defaults exist only in this in-memory element; nothing in this method writes
				// them back.
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
				logger.debug("Cloud property element vlaue adfsurl>>"+cloudPropertyElement.getAdfsUrl() );
			}

			// setting cloud properties to the java using constant
			PCHelperConstant.setBrevityLogging(cloudPropertyElement.isBrevityLogging());
			PCHelperConstant.setGlobalCheckForLocalStorage(cloudPropertyElement.isGlobalCheckForLocalStorage());
			PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement
					.getMntParacloudPath());
			// The SSL flag is stored as text, e.g. false becomes "false".
			PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
			logger.debug("Paracloud path----" + PCHelperConstant.getPropertyFileValueParacloudMountPoint());
			// These cloud values are set unconditionally and replace any previous values. The map
			// keys below, by contrast, change a constant only when the key is present.
			PCHelperConstant.setMuxedEnabled(cloudPropertyElement.isMuxedEnabled());
			// setting component properties to the java using constant
			if (componentProperties
					.containsKey("encryptionEnabled")) {
				// containsKey is also true for a key mapped to null, in which case null is passed
				// to the setter.
				PCHelperConstant
						.setPropertyFileValueEncryptionEnabled(componentProperties
								.get("encryptionEnabled"));
			}
			if (componentProperties.containsKey("ftpHost")) {
				PCHelperConstant
						.setSyncFtpHostProperty(componentProperties
								.get("ftpHost"));
			}
			if (componentProperties
					.containsKey("syncUploadPath")) {
				PCHelperConstant
						.setPropertyFileValueSyncUploadPath(componentProperties
								.get("syncUploadPath"));
			}
			if (componentProperties
					.containsKey("syncFtpEnabled")) {
				PCHelperConstant
						.setPropertyFileValueSyncFtpEnabled(componentProperties
								.get("syncFtpEnabled"));
			}
			if (componentProperties
					.containsKey("localStorageEnabled")) {
				PCHelperConstant
						.setPropertyFileValueLocalStorageEnabled(componentProperties
								.get("localStorageEnabled"));
			}
			if (componentProperties.containsKey("ftpUser")) {
				PCHelperConstant
						.setSyncFtpUserProperty(componentProperties
								.get("ftpUser"));
			}
			if (componentProperties.containsKey("ftpPwd")) {
				PCHelperConstant
						.setSyncFtpPwdProperty(componentProperties
								.get("ftpPwd"));
			}
			if (componentProperties
					.containsKey("odbFrequencyCallValue")) {
				PCHelperConstant.setODBCallFrequency(componentProperties
						.get("odbFrequencyCallValue"));
			}
			if (componentProperties.containsKey("queryLimit")) {
				PCHelperConstant.setQueryLimit(componentProperties
						.get("queryLimit"));
			}
			if (componentProperties
					.containsKey("proxyPassword")) {
				PCHelperConstant.setProxyPassword(componentProperties
						.get("proxyPassword"));
			}
			if (componentProperties
					.containsKey("paracloudUrl")) {
				PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties
						.get("paracloudUrl"));
			}
			if (componentProperties.containsKey("gatewayName")) {
				PCHelperConstant.setPropertyFileValueGatewayname(componentProperties
						.get("gatewayName"));
			}
			if (componentProperties
					.containsKey("odbUserAgentVal")) {
				PCHelperConstant.setODBDecorationValue(componentProperties
						.get("odbUserAgentVal"));
			}
			if (componentProperties
					.containsKey("odbRetryFolderVal")) {
				PCHelperConstant.setRetryOdbFolderValue(componentProperties
						.get("odbRetryFolderVal"));
			}
			
			// multiple-pgenv
			if (componentProperties
					.containsKey("bkpColQueryRequired")) {
				PCHelperConstant.setBackupCollectionQueryRequired(componentProperties
						.get("bkpColQueryRequired"));
			}
			
			if (componentProperties
					.containsKey("chunkColQueryRequired")) {
				PCHelperConstant.setChunkCollectionQueryRequired(componentProperties
						.get("chunkColQueryRequired"));
			}
			if (componentProperties
					.containsKey("chunkTotalBuckets")) {
				PCHelperConstant.setChunkTotalBuckets(componentProperties
						.get("chunkTotalBuckets"));
			}
			if (componentProperties
					.containsKey("updateGatewayWhenChunkNotFound")) {
				PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(componentProperties
						.get("updateGatewayWhenChunkNotFound"));
			}
			if (componentProperties
					.containsKey("deleteBkpTblWhenChnkNotFound")) {
				PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(componentProperties
						.get("deleteBkpTblWhenChnkNotFound"));
			}
			
			// The resulting limit is written to the debug log at the end of the method; that log
			// shows the earlier value when this key is absent.
			if (componentProperties
					.containsKey("noOfJobThreads")) {
				PCHelperConstant.setJobThreadLimit(componentProperties
						.get("noOfJobThreads"));
			}
			
			if (componentProperties
					.containsKey("chunkUpdateMaxRetry")) {
				PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties
						.get("chunkUpdateMaxRetry"));
			}
			
			// proxy server properties
			if (componentProperties
					.containsKey("proxyHost")) {
				PCHelperConstant.setProxyHost(componentProperties
						.get("proxyHost"));
			}
			if (componentProperties
					.containsKey("proxyPort")) {
				PCHelperConstant.setProxyPort(componentProperties
						.get("proxyPort"));
			}
			if (componentProperties
					.containsKey("proxyUserName")) {
				PCHelperConstant.setProxyUserName(componentProperties
						.get("proxyUserName"));
			}
			
			// OverLoaded property values being set
            if (componentProperties
                    .containsKey("pgOverloadLimit")) {
            	PCHelperConstant.setPGOverloadLimit(componentProperties
						.get("pgOverloadLimit"));
            }
            if (componentProperties
                    .containsKey("pgOverLoadInactivityPeriod")) {
                PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties
                        .get("pgOverLoadInactivityPeriod"));
            }
                    
            // The key is matched exactly as spelled here. If the stored map uses any other
            // spelling, the restore limit keeps its earlier value.
            if (componentProperties
                    .containsKey("resoreQueryLimit")) {
                PCHelperConstant.setRestoreQueryLimit(componentProperties
                        .get("resoreQueryLimit"));
            }
            
            if (componentProperties
                    .containsKey("stopJobsEnabled")) {
                PCHelperConstant.setJobsStopEnabled(componentProperties
                        .get("stopJobsEnabled"));
            }
            if (componentProperties
                    .containsKey("noOfThreads")) {
                PCHelperConstant.setThreadLimit(componentProperties
                        .get("noOfThreads"));
            }
            
            // This key and moveFileFromBkpToLocalInterval are read only by this class, not by
            // MSInitiateSettings. Each value is also written to the debug log before it is set.
            if (componentProperties
                    .containsKey("ODBDownloadPriorityTimeStamp")) {
            	logger.debug(".... ODBDownloadPriorityTimeStamp... "+componentProperties
                        .get("ODBDownloadPriorityTimeStamp"));
            	PCHelperConstant.setODBDownloadPriorityTimeStamp(componentProperties
                        .get("ODBDownloadPriorityTimeStamp"));
            }
            
            if (componentProperties
                    .containsKey("moveFileFromBkpToLocalInterval")) {
            	logger.debug(".... MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... "+componentProperties
                        .get("moveFileFromBkpToLocalInterval"));
            	PCHelperConstant.setMoveFileFromBkpToLocalInterval(componentProperties
                        .get("moveFileFromBkpToLocalInterval"));
            }
			 
			logger.debug("Job Thread Limit"+PCHelperConstant.getJobThreadLimit());
		} catch (Exception e) {
			// Only the exception's string form is logged, with no stack trace. The method returns
			// normally, and settings applied before the failure stay in effect.
			logger.error("  ********************EXCEPTION while trying to load "
					+ e);
		}
	}

	/**
	 * Fills a new element with defaults for four of the five cloud values this class applies:
	 * mount path, SSL off, brevity logging on and the global local-storage check off. Muxed gets
	 * no default here, so it is read from the element as constructed.
	 */
	private void setDefaultValuesToCloudPropertyElement(
			CloudPropertyElement cloudPropertyElement) {
		cloudPropertyElement.setMntParacloudPath("/mnt/");
		cloudPropertyElement.setSslAuthEnabled(false);  
		cloudPropertyElement.setBrevityLogging(true);
		cloudPropertyElement.setGlobalCheckForLocalStorage(false);
	}

}
