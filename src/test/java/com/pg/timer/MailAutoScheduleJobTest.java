package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.OfficeBackupPolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.mongodb.core.query.Update;

import stubs.BluKryptStandIn;

class MailAutoScheduleJobTest {

	@TempDir
	Path work;
	BackupFixture fixture;
	BluKryptStandIn gateway = new BluKryptStandIn();
	boolean gatewayRunning;
	MailAutoScheduleJob job = new MailAutoScheduleJob();
	Path mail;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new BackupFixture(work);
		setPolicy("mailPrivacyGateways", List.of(new Document("gatewayName", gateway.start(0))));
		gatewayRunning = true;
		job.setMsService(fixture.msService);
		mail = fixture.userBackup.resolve("Mail");
	}

	@AfterEach
	void tearDown() {
		if (gatewayRunning) {
			gateway.stop();
		}
		fixture.stop();
	}

	private void setPolicy(String field, Object value) {
		fixture.mongoTemplate.updateFirst(query(where("policyName").is("Default")), new Update().set(field, value),
				OfficeBackupPolicy.class);
	}

	private void runBackup() {
		OfficeBackupPolicy policy = fixture.policy();
		job.processUser(fixture.user(), fixture.cloud(), policy, policy, false);
	}

	@Test
	void backsUpTheMessagesOfThePolicyMailFolders() throws Exception {
		runBackup();

		assertEquals(Files.readString(fixture.graphData.resolve(BackupFixture.USER + "/mail/Inbox/welcome.eml")),
				Files.readString(mail.resolve("Inbox/welcome.eml")));
		assertTrue(Files.exists(mail.resolve("Inbox/invoice.eml")));
		assertTrue(Files.exists(mail.resolve("Archive/offsite.eml")));
		assertEquals("COMPLETED", fixture.eventHubStatus("alice-exchange"));
		Map<String, String> deltaLinks = fixture.msService.getMailDeviceForUserName(1, BackupFixture.USER).getDeltaLinks();
		assertNotNull(deltaLinks.get("Inbox"));
		assertNotNull(deltaLinks.get("Archive"));
	}

	@Test
	void nextRunFetchesOnlyTheNewMessages() throws Exception {
		runBackup();
		fixture.msService.removeOldEventHub(1);
		fixture.deleteBackup();
		fixture.change("mail/Inbox/reminder.eml", "Subject: Reminder\r\n\r\nStand-up at ten.\r\n");

		runBackup();

		assertEquals("Subject: Reminder\r\n\r\nStand-up at ten.\r\n", Files.readString(mail.resolve("Inbox/reminder.eml")));
		assertFalse(Files.exists(mail.resolve("Inbox/welcome.eml")), "old message fetched again");
		assertFalse(Files.exists(mail.resolve("Archive")), "old message fetched again");
	}

	@Test
	void skipsExcludedFoldersAndWritesNothingWhenNoGatewayAnswers() throws Exception {
		setPolicy("mailExcludedFolders", List.of(new Document("folderPath", "Archive")));
		runBackup();
		assertTrue(Files.exists(mail.resolve("Inbox/welcome.eml")));
		assertFalse(Files.exists(mail.resolve("Archive")), "excluded folder");

		fixture.msService.removeOldEventHub(1);
		fixture.deleteBackup();
		gateway.stop();
		gatewayRunning = false;
		runBackup();
		assertFalse(Files.exists(mail));
		assertNull(fixture.eventHubStatus("alice-exchange"));
	}
}
