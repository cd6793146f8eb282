/*
 * Implements the settings lookups by delegating to two DAOs, which must be set through the setters
 * before any lookup. Components are returned exactly as the component DAO gives them. Cloud
 * properties are copied into a separate element object, so callers never get the stored domain
 * object.
 */
package com.pg.service.impl;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.ComponentDao;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.Components;
import com.pg.service.ComponentSettingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class ComponentSettingServiceImpl implements ComponentSettingService {

	private static Logger logger = LoggerFactory.getLogger(ComponentSettingServiceImpl.class);

	private ComponentDao componentDao;
	private CloudDao cloudDao;
	

	public CloudDao getCloudDao() {
		return cloudDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public ComponentDao getComponentDao() {
		return componentDao;
	}

	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}
	
	@Override
	public Components getComponents(String product, int cloudId) {
       return componentDao.getComponents(product, cloudId);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		// Returns null when the DAO finds no properties for the cloud.
		CloudProperties cloudProperties=cloudDao.getCloudProperties(cloudId);
		CloudPropertyElement cloudPropertyElement=null;
		if(cloudProperties!=null)
		 {
			cloudPropertyElement=new CloudPropertyElement();
			// Spring BeanUtils copies each property that is readable on the source and writable on
			// the target with a matching name and compatible type. The copy is shallow and any
			// other target property keeps its default.
			BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
			
		 }
		return cloudPropertyElement;
	}

}
