/*
 * Looks up the component record matching both a product name and a cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Components;

public interface ComponentDao {
	Components getComponents(String product, int cloudId);
}
