/*
 * Reads a Components document from MongoDB through an injected MongoTemplate, keyed on a component
 * name together with a cloud id.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.ComponentDao;
import com.parablu.pcbd.domain.Components;

import org.springframework.data.mongodb.core.MongoTemplate;

public class ComponentDaoImpl implements ComponentDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Components getComponents(String product, int cloudId) {
		// Both fields must match, so a component stored under another cloud is not returned; null
		// comes back when nothing matches.
		return mongoTemplate.findOne(query(where("componentName").is(product).and("cloudId").is(cloudId)),
				Components.class);
	}
}
