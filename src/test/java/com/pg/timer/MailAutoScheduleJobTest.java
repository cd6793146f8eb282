/*
 * Checks the Exchange mail backup job. Each test starts a BackupFixture and a local HTTPS
 * BluKryptStandIn gateway, and names that gateway as the policy's only mail privacy gateway. Most
 * tests call processUser directly and then read the .eml files written under the user's Mail
 * backup folder, the eventHub status and the stored delta links of each mail folder. One test
 * instead starts the whole program from applicationContext.xml and waits for a scheduled run.
 * Policy changes are written to Mongo with setPolicy before a run, so the next fixture.policy()
 * call reads them.
 */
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
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.query.Update;

import stubs.BluKryptStandIn;

class MailAutoScheduleJobTest {

	@TempDir
	Path work;
	BackupFixture fixture;
	/**
	 * start(0) binds a free port and returns "localhost:<port>". That name goes into the policy in
	 * setUp.
	 */
	BluKryptStandIn gateway = new BluKryptStandIn();
	String gatewayName;
	/**
	 * This records whether tearDown still has to stop the gateway, because one test stops it
	 * itself partway through.
	 */
	boolean gatewayRunning;
	MailAutoScheduleJob job = new MailAutoScheduleJob();
	Path mail;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new BackupFixture(work);
		gatewayName = gateway.start(0);
		setPolicy("mailPrivacyGateways", List.of(new Document("gatewayName", gatewayName)));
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

	/**
	 * Updates only the first policy document named "Default". The change takes effect when the
	 * next runBackup reads the policy again.
	 */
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

		// The backed-up message must match the source .eml byte for byte, not only exist.
		assertEquals(Files.readString(fixture.graphData.resolve(BackupFixture.USER + "/mail/Inbox/welcome.eml")),
				Files.readString(mail.resolve("Inbox/welcome.eml")));
		assertTrue(Files.exists(mail.resolve("Inbox/invoice.eml")));
		assertTrue(Files.exists(mail.resolve("Archive/offsite.eml")));
		assertEquals("COMPLETED", fixture.eventHubStatus("alice-exchange"));
		// Each backed-up mail folder gets its own delta link, keyed by the folder's name.
		Map<String, String> deltaLinks = fixture.msService.getMailDeviceForUserName(1, BackupFixture.USER).getDeltaLinks();
		assertNotNull(deltaLinks.get("Inbox"));
		assertNotNull(deltaLinks.get("Archive"));
	}

	@Test
	void nextRunFetchesOnlyTheNewMessages() throws Exception {
		runBackup();
		fixture.msService.removeOldEventHub(1);
		fixture.deleteBackup();
		// Adding reminder.eml and deleting invoice.eml makes the next delta of Inbox hold one new
		// message and one removed message.
		fixture.change("mail/Inbox/reminder.eml", "Subject: Reminder\r\n\r\nStand-up at ten.\r\n");
		Files.delete(fixture.graphData.resolve(BackupFixture.USER + "/mail/Inbox/invoice.eml"));

		runBackup();

		assertEquals("Subject: Reminder\r\n\r\nStand-up at ten.\r\n", Files.readString(mail.resolve("Inbox/reminder.eml")));
		assertFalse(Files.exists(mail.resolve("Inbox/welcome.eml")), "old message fetched again");
		// Archive had no changes, so the incremental run must not recreate it.
		assertFalse(Files.exists(mail.resolve("Archive")), "old message fetched again");
		assertEquals("COMPLETED", fixture.eventHubStatus("alice-exchange"), "a deleted message ends the run");
	}

	@Test
	void theProgramBacksUpEveryPolicyWhoseMailIsDueTheSameMinute() throws Exception {
		// two policies due next minute, a user each, and two policy threads that wait out the minute side by side
		while (LocalTime.now().getSecond() > 45) {
			Thread.sleep(1000);
		}
		// The day list 1 to 7 makes the schedule match every day of the week.
		setPolicy("mailSchedules", List.of(new Document("time", LocalTime.now().plusMinutes(1)
				.format(DateTimeFormatter.ofPattern("HH:mm"))).append("dayArray", List.of(1, 2, 3, 4, 5, 6, 7))));
		Document second = fixture.mongoTemplate.findOne(query(where("policyName").is("Default")), Document.class,
				"officeBackupPolicy");
		// Removing _id lets the insert store the copy as a new document named Second instead of
		// clashing with Default.
		second.remove("_id");
		fixture.mongoTemplate.insert(second.append("policyName", "Second"), "officeBackupPolicy");
		fixture.mongoTemplate.insert(new Document("userName", "bob@example.com").append("policyName", "Second")
				.append("active", true).append("exchangeBkpEnabled", true), "user");
		fixture.mongoTemplate.insert(new Document("deviceUUID", "bob-exchange").append("userName", "bob@example.com")
				.append("product", "Exchange"), "device");
		Path bobMessage = fixture.graphData.resolve("bob@example.com/mail/Inbox/hello.eml");
		Files.createDirectories(bobMessage.getParent());
		Files.writeString(bobMessage, "Subject: Hello\r\n\r\nHi Bob.\r\n");
		// Sets the cloud's threadSize to 2.
		fixture.mongoTemplate.updateFirst(query(where("cloudId").is(1)), new Update().set("threadSize", 2), "cloud");
		fixture.mongoTemplate.updateFirst(query(where("cloudId").is(1)),
				new Update().set("mntParacloudPath", work.resolve("mnt").toString()), "cloudProperties");
		// These properties are set before the context starts and are cleared in finally, so later
		// tests don't inherit them.
		System.setProperty("mongo.uri", fixture.uri);
		System.setProperty("graph.serviceRoot", fixture.graphServiceRoot);
		Path aliceBackup = mail.resolve("Inbox/welcome.eml");
		Path bobBackup = work.resolve("mnt/cloud1/bob@example.com/Mail/Inbox/hello.eml");
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			// Polls once a second, up to 120 times (about two minutes), until both backups exist.
			// Closing the context in try-with-resources then shuts the program down.
			for (int i = 0; i < 120 && !(Files.exists(aliceBackup) && Files.exists(bobBackup)); i++) {
				Thread.sleep(1000);
			}
			assertTrue(Files.exists(aliceBackup));
			assertTrue(Files.exists(bobBackup), "the second policy of the minute");
		} finally {
			System.clearProperty("mongo.uri");
			System.clearProperty("graph.serviceRoot");
		}
	}

	@Test
	void skipsExcludedFoldersAndWritesNothingWhenNoGatewayAnswers() throws Exception {
		// Excluding the folder path "Archive" must keep it out of the backup, while Inbox is still
		// backed up.
		setPolicy("mailExcludedFolders", List.of(new Document("folderPath", "Archive")));
		runBackup();
		assertTrue(Files.exists(mail.resolve("Inbox/welcome.eml")));
		assertFalse(Files.exists(mail.resolve("Archive")), "excluded folder");

		fixture.msService.removeOldEventHub(1);
		fixture.deleteBackup();
		// its certificate is issued to localhost
		setPolicy("mailPrivacyGateways", List.of(new Document("gatewayName", gatewayName.replace("localhost", "127.0.0.1"))));
		runBackup();
		assertNull(fixture.eventHubStatus("alice-exchange"), "gateway called by another name than its certificate's");

		gateway.stop();
		gatewayRunning = false;
		// With the gateway stopped, nothing answers, so no Mail folder is written and no record is
		// made.
		runBackup();
		assertFalse(Files.exists(mail));
		assertNull(fixture.eventHubStatus("alice-exchange"));
	}
}
