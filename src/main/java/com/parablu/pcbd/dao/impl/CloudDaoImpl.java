/*
 * Reads a CloudProperties document from MongoDB through an injected MongoTemplate, matching the
 * cloudId field exactly.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.CloudProperties;

import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDaoImpl implements CloudDao {

	private MongoTemplate mongoTemplate;

	/**
	 * Must be called before any lookup, because the template is only assigned here; otherwise
	 * getCloudProperties throws NullPointerException.
	 */
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		// findOne returns only the first match, or null when no document has this cloudId.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), CloudProperties.class);
	}
}
