/*
 * One component's settings for a cloud, held as a string-to-string property map keyed by property
 * name.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

public class Components {

	private int cloudId;
	private String componentName;
	private Map<String, String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}
}
