/*
 * Looks up one cloud's properties record by its numeric cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.CloudProperties;

public interface CloudDao {
	CloudProperties getCloudProperties(int cloudId);
}
