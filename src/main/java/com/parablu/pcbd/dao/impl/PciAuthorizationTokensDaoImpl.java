/*
 * Reads an access token from the pciAuthorizationTokens collection, loading the raw BSON Document
 * rather than a mapped domain class.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.PciAuthorizationTokensDao;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;

public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		// Only the first document with this cloudId is used.
		Document token = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Document.class,
				"pciAuthorizationTokens");
		// Null is returned both when no document exists and when it lacks accessToken; getString
		// throws ClassCastException if the field holds a non-string.
		return token == null ? null : token.getString("accessToken");
	}
}
