/*
 * Tests start-up against a seeded MongoDB. The first test builds the full Spring context, then
 * checks the loaded settings and the clean-up of event hubs. The second drives the settings loader
 * directly, with no cloudProperties collection, and checks the defaults. Each test starts a fresh
 * database in setUp and stops it in tearDown.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClients;
import com.parablu.pcbd.dao.impl.CloudDaoImpl;
import com.parablu.pcbd.dao.impl.ComponentDaoImpl;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.listener.MSInitiateSettings;
import com.pg.service.impl.ComponentSettingServiceImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import stubs.MongoStandIn;

class StartTest {

	MongoStandIn mongo = new MongoStandIn();
	String uri;
	MongoTemplate db;

	@BeforeEach
	void setUp() throws Exception {
		uri = mongo.start();
		// Each test gets the same seed data in database "parablu", and db works on that database
		// for inserts and checks.
		MongoStandIn.seed(uri, "parablu", Path.of("stubs/seed.json"));
		db = new MongoTemplate(MongoClients.create(uri), "parablu");
	}

	@AfterEach
	void tearDown() {
		mongo.stop();
	}

	@Test
	void startLoadsTheSettingsAndTheCleanUpDropsStaleEventHubs() throws Exception {
		long now = System.currentTimeMillis();
		// Two hubs are two hours old (7,200,000 ms) and one is one minute old (60,000 ms). One of
		// the old hubs has its action replaced with START_RESTORE, so age and action are what tell
		// the three apart.
		db.insert(List.of(eventHub("stale", now - 2 * 60 * 60 * 1000), eventHub("recent", now - 60 * 1000),
				eventHub("stale-restore", now - 2 * 60 * 60 * 1000).append("action", "START_RESTORE")), "eventHub");
		// Set before the context is built, so the value is in place while the context starts; it
		// is cleared in finally so it does not reach the next test.
		System.setProperty("mongo.uri", uri);
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			assertEquals("backup", PCHelperConstant.getPropertyFileValueParacloudMountPoint());
			assertEquals(1, PCHelperConstant.getThreadLimit());
			assertEquals(2, PCHelperConstant.getJobThreadLimit());

			// DeleteOldEventsJob fires five seconds after start
			for (int i = 0; i < 40 && db.getCollection("eventHub").countDocuments() == 3; i++) {
				// Polls every 500 ms, at most 40 times (about 20 seconds in all), and stops as
				// soon as the count is no longer 3.
				Thread.sleep(500);
			}
			// Only the old START_BACKUP hub is gone: the recent hub and the old START_RESTORE hub
			// remain.
			assertEquals(List.of("recent", "stale-restore"),
					db.getCollection("eventHub").distinct("actionToUserName", String.class).into(new ArrayList<>()));
		} finally {
			System.clearProperty("mongo.uri");
		}
	}

	@Test
	void settingsFallBackToTheDefaultsWhenTheCloudHasNoProperties() {
		// With the collection gone, initiateComponentProperty finds no stored properties and has
		// to fall back to its defaults.
		db.dropCollection("cloudProperties");
		CloudDaoImpl cloudDao = new CloudDaoImpl();
		cloudDao.setMongoTemplate(db);
		ComponentDaoImpl componentDao = new ComponentDaoImpl();
		componentDao.setMongoTemplate(db);
		ComponentSettingServiceImpl service = new ComponentSettingServiceImpl();
		service.setCloudDao(cloudDao);
		service.setComponentDao(componentDao);
		MSInitiateSettings settings = new MSInitiateSettings();
		settings.setComponentSettingService(service);

		settings.initiateComponentProperty();

		// PCHelperConstant is static and may still hold values from the other test, so these
		// checks pass only if initiateComponentProperty overwrites them.
		assertEquals("/mnt/", PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		assertEquals(1, PCHelperConstant.getThreadLimit());
	}

	/**
	 * Builds a START_BACKUP hub with odStatus STARTED. append on an existing key replaces its
	 * value, which is how the restore hub gets its action.
	 */
	private static Document eventHub(String userName, long lastUpdatedTime) {
		return new Document("action", "START_BACKUP").append("odStatus", "STARTED")
				.append("actionToUserName", userName).append("lastUpdatedTime", lastUpdatedTime);
	}
}
