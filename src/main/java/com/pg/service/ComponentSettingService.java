/*
 * Declares lookups for a product's component settings and for a cloud's properties, both keyed by
 * cloud id.
 */
package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;

public interface ComponentSettingService {
	Components getComponents(String product, int cloudId);
    public CloudPropertyElement getCloudPropertyElement(int cloudId);

}
