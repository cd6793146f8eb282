/*
 * Holds a single name, exposed through a getter with no setter.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}
}
