/*
 * Holds a gateway name, exposed through a getter with no setter.
 */
package com.parablu.pcbd.domain;

public class PrivacyGateway {

	private String gatewayName;

	public String getGatewayName() {
		return gatewayName;
	}
}
